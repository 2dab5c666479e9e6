/*
 * The start. Robolectric is the phone here, and this class does the phone's part and no more: it
 * feeds the microphone with a tone (ToneMicrophone), launches MainScreen, hands its GraphicsView a
 * display surface (DisplaySurface), lets app time pass while both threads run, and prints what the
 * tuner shows.
 *
 *   mvn -q test -Dtest=StartTuner -Dtone=440 -Dsize=480x800
 */
package com.allaro.timbre.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.ViewGroup;

import com.allaro.timbre.GraphicsView;
import com.allaro.timbre.MainScreen;
import com.allaro.timbre.state.PitchState;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTuner {
	/** Clock step: just over the renderer's 12.5 ms frame interval, so each step can draw a frame. */
	static final long STEP_MS = 13;
	static final String NOTES[] = { "A", "A#", "B", "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#" };

	@Test
	public void start() throws Exception {
		String size[] = System.getProperty("size", "480x800").split("x");
		int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
		ActivityController<MainScreen> tuner = launch(Double.parseDouble(System.getProperty("tone", "440")), 8000D);
		DisplaySurface surface = new DisplaySurface(width, height);
		GraphicsView view = show(tuner.get(), surface, width, height);
		pass(4000);

		PitchState state = MainScreen.getSharedState();
		System.out.printf("frequency: %.1f Hz%n", state.getFrequency());
		int note = state.getNoteIndex();
		System.out.println("note: " + note + ((note >= 0) ? " (" + NOTES[note] + ")" : ""));
		System.out.println("octave: " + state.getOctave());
		System.out.printf("cents: %.1f%n", state.getCents());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if ((alert != null) && alert.isShowing())
			System.out.println("alert: " + shadowOf(alert).getTitle());
		Bitmap frame = surface.getFrame();
		if (frame != null) {
			try (OutputStream out = new FileOutputStream("target/screen.png")) {
				frame.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("frame: target/screen.png");
		}

		view.surfaceDestroyed(surface);
		tuner.pause();
	}

	/**
	 * Feeds the microphone a tone of the given frequency (Hz) and amplitude (16-bit scale), then
	 * launches MainScreen, whose detector starts on resume.
	 */
	public static ActivityController<MainScreen> launch(double frequency, double amplitude) {
		ShadowAudioRecord.setSource(new ToneMicrophone(frequency, amplitude));
		return Robolectric.buildActivity(MainScreen.class).setup();
	}

	/** Hands the activity's GraphicsView the surface, created and then sized, as the phone does. */
	public static GraphicsView show(MainScreen activity, DisplaySurface surface, int width, int height) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		GraphicsView view = (GraphicsView) content.getChildAt(0);
		view.surfaceCreated(surface);
		view.surfaceChanged(surface, PixelFormat.RGBA_8888, width, height);
		return view;
	}

	/** Lets the given app time pass in clock steps, giving both threads real time at each step. */
	public static void pass(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += STEP_MS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
			Thread.sleep(2);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
