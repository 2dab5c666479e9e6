/*
 * Stand-in for the phone's display surface. Robolectric's SurfaceView holder never hands out a
 * canvas, so this holder gives a Canvas on its own ARGB bitmap of the surface's size, and hands
 * that frame back to whoever wants to look at it. Nothing else of a real surface is kept.
 */
package com.allaro.timbre.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public class DisplaySurface implements SurfaceHolder {
	private final Bitmap frame;

	public DisplaySurface(int width, int height) {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			// no memory for a surface this large: it can't be locked, as on a phone.
		}
		frame = bitmap;
	}

	/**
	 * Returns a copy of the frame as drawn so far, or null when the surface has no memory. The
	 * renderer draws under this holder's lock, so the copy never holds half a frame.
	 */
	public synchronized Bitmap getFrame() {
		return (frame == null) ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return (frame == null) ? null : new Canvas(frame);
	}

	@Override
	public Canvas lockCanvas() {
		return lockCanvas(null);
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
	}

	// The app calls none of the members below.

	@Override
	public Rect getSurfaceFrame() {
		return null;
	}

	@Override
	public Surface getSurface() {
		return null;
	}

	@Override
	public void addCallback(Callback callback) {
	}

	@Override
	public void removeCallback(Callback callback) {
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setType(int type) {
	}

	@Override
	public void setFixedSize(int width, int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(int format) {
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}
}
