package com.allaro.timbre;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Owns the RenderThread, whose life follows the surface. A new thread is made in surfaceCreated,
 * and it is joined and dropped in surfaceDestroyed.
 */
public class GraphicsView extends SurfaceView implements SurfaceHolder.Callback {
	
	// reference to our render thread.
	private RenderThread thread;
	
	// screen orientation, 0 is portrait, 1 is landscape.
	int orientation = 0;
	// flag to indicate that a resize is pending
	boolean resizePending = false;
	boolean threadReady = false;
	boolean visible = false;
	Context context;
	// total amount of memory available to this app.
	private final double maxMemoryMb;
	// holds screen width and height if needed.
	private int surfaceWidth;
	private int surfaceHeight;

	public GraphicsView(Context context, AttributeSet attrs) {
		// call down to ctor.
		super(context, attrs);
		this.context = context; 
		// register ourselves as the surface handler.
		// this handles all callbacks (symmetrical).
		getHolder().addCallback(this);
		// maximum heap size in megabytes.
		maxMemoryMb	= Runtime.getRuntime().maxMemory() * Math.pow(2.0D, -20.0D);
		// set some invalid width and height.
		surfaceWidth = -1;
		// -1 never equals a real size, so the first surfaceChanged after create or destroy is
		// never skipped.
		surfaceHeight = -1;
		// make focusable.
		setFocusable(true);
	} 

    /**
     * Returns null before surfaceCreated and after surfaceDestroyed.
     */
    public RenderThread getThread()
    {
    	return thread;
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// just ignore if anything didn't really change.
		if ((width == surfaceWidth) && (height == surfaceHeight))
			return;
		// store new width and height.
		surfaceWidth = width;
		// A square surface counts as portrait (0) in the next line.
		surfaceHeight = height;
		// determine screen orientation
		orientation = ((width <= height) ? 0 : 1);
		// Runs on every real size change, whether or not a resize is marked below. This needs
		// surfaceCreated to have set thread.
		thread.loadBitmaps(surfaceWidth, surfaceHeight);
		// tell thread to resize buffers, etc if it running, which is if the 
		// surface has been created but hasn't been destroyed again.
		if (threadReady && visible) {
			// mark the resize as pending.
			resizePending = true;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// start thread. (only if not already running.)
		thread = new RenderThread(this, holder);
		// Every new surface gets a new thread object, because a Java thread can be started only
		// once.
		if (thread.getState() == Thread.State.NEW)
			thread.start();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// reset width/height
		surfaceWidth = -1;
		surfaceHeight = -1;
		// clear resize flag
		resizePending = false;
		// indicate stopping of the render loop.
		thread.stopRendering();
		// stopRendering only asks the loop to end. join waits for it to finish before the bitmaps
		// are released.
		boolean retry = true;
		while (retry) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				// try again.
				continue;
			}
			// make sure we wipe all references to bitmaps.
			thread.releaseBitmaps();
			// dispose of our thread.
			thread = null;
			// one time is enough.
			retry = false;
		}
	}	
}
