package com.allaro.timbre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.ViewGroup;

import com.allaro.timbre.host.DisplaySurface;
import com.allaro.timbre.host.StartTuner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1, 4 and 5: opening the tuner, and the two alerts that close it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

	/** A microphone that supports no sample rate. */
	@Implements(AudioRecord.class)
	public static class NoRateAudioRecord {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channelCount, int format) {
			return AudioRecord.ERROR_BAD_VALUE;
		}
	}

	private static boolean detectorAlive() {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> (t instanceof PitchDetectorThread) && t.isAlive());
	}

	/** Checks that the showing alert has the given title and message, and that its button closes the app. */
	private static void assertAlertCloses(MainScreen activity, int title, int message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(activity.getString(title), shadowOf(alert).getTitle().toString());
		assertEquals(activity.getString(message), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void opensWithGraphicsViewAndDetectorThatStopsOnPause() {
		ActivityController<MainScreen> tuner = StartTuner.launch(440D, 8000D);
		ViewGroup content = tuner.get().findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof GraphicsView);
		assertTrue(detectorAlive());
		tuner.pause();
		assertFalse(detectorAlive());
	}

	@Test
	@Config(shadows = NoRateAudioRecord.class)
	public void noMicrophoneShowsAlertWhoseExitClosesTheApp() throws Exception {
		ActivityController<MainScreen> tuner = StartTuner.launch(440D, 8000D);
		StartTuner.pass(300);
		assertFalse(detectorAlive());
		assertEquals(tuner.get().getString(R.string.button_exit),
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertAlertCloses(tuner.get(), R.string.mic_init_error_title, R.string.mic_init_error_msg);
		tuner.pause();
	}

	@Test
	public void surfaceTooLargeShowsAlertWhoseButtonClosesTheApp() throws Exception {
		ActivityController<MainScreen> tuner = StartTuner.launch(440D, 8000D);
		GraphicsView view = StartTuner.show(tuner.get(), new DisplaySurface(40000, 66000), 40000, 66000);
		RenderThread renderer = view.getThread();
		StartTuner.pass(100);
		renderer.join(5000);
		assertFalse(renderer.isAlive());
		assertAlertCloses(tuner.get(), R.string.out_of_memory_error_title, R.string.out_of_memory_error_msg);
		tuner.pause();
	}
}
