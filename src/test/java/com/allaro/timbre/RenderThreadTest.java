package com.allaro.timbre;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.allaro.timbre.host.DisplaySurface;
import com.allaro.timbre.host.StartTuner;
import com.allaro.timbre.state.PitchState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Job 3: the tuner face drawn on the surface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderThreadTest {

	/** Shows a new tuner hearing the tone on a surface of the given size; returns its last frame. */
	private static Bitmap draw(double frequency, int width, int height) throws InterruptedException {
		// PitchState is static: no reading left waiting, and the needle starts at rest.
		PitchState state = MainScreen.getSharedState();
		state.setActive(false);
		state.setCents(0D);
		ActivityController<MainScreen> tuner = StartTuner.launch(frequency, 8000D);
		DisplaySurface surface = new DisplaySurface(width, height);
		GraphicsView view = StartTuner.show(tuner.get(), surface, width, height);
		StartTuner.pass(2000);
		RenderThread renderer = view.getThread();
		view.surfaceDestroyed(surface);
		assertFalse(renderer.isAlive());
		assertNull(view.getThread());
		tuner.pause();
		return surface.getFrame();
	}

	@Test
	public void screenIsGreenInTuneAndBlackFarOff() throws Exception {
		// (150, 10) lies in the 480x800 screen area, beside the note.
		int inTune = draw(440D, 480, 800).getPixel(150, 10);
		assertTrue(Color.green(inTune) > 150 && Color.red(inTune) < 100);
		int farOff = draw(452D, 480, 800).getPixel(150, 10);
		assertTrue(Color.red(farOff) + Color.green(farOff) + Color.blue(farOff) < 30);
	}

	@Test
	public void surfaceDestroyedOnAnInterruptedThreadStillStopsTheRenderer() throws Exception {
		MainScreen.getSharedState().setActive(false);
		ActivityController<MainScreen> tuner = StartTuner.launch(440D, 8000D);
		DisplaySurface surface = new DisplaySurface(480, 800);
		GraphicsView view = StartTuner.show(tuner.get(), surface, 480, 800);
		StartTuner.pass(100);
		RenderThread renderer = view.getThread();
		// join throws at once on an interrupted thread; the view waits again.
		Thread.currentThread().interrupt();
		view.surfaceDestroyed(surface);
		assertFalse(renderer.isAlive());
		assertNull(view.getThread());
		tuner.pause();
	}

	@Test
	public void landscapeSizeDrawsTheLandscapeSet() throws Exception {
		// (406, 41) is the middle of the top logo, which only the landscape set has.
		int logo = draw(440D, 800, 480).getPixel(406, 41);
		assertTrue(Color.red(logo) > 200 && Color.green(logo) > 130 && Color.blue(logo) < 60);
	}
}
