/*
 * Runs MainScreen under Robolectric and checks its threads and error alerts: a GraphicsView and a
 * live detector until pause, recorder release only after an interrupted read returns, and alerts
 * whose button finishes the activity when no sample rate works or the surface is too large. The
 * main looper is idled by hand so that dialogs and clicks run.
 */
package com.allaro.timbre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.allaro.timbre.host.DisplaySurface;
import com.allaro.timbre.host.StartTuner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/** Jobs 1, 4 and 5: opening the tuner, and the two alerts that close it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

	/** A microphone that supports no sample rate. */
	@Implements(AudioRecord.class)
	public static class NoRateAudioRecord {
		/**
		 * Answering ERROR_BAD_VALUE to every minimum-buffer-size query makes each sample rate look
		 * unsupported.
		 */
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channelCount, int format) {
			return AudioRecord.ERROR_BAD_VALUE;
		}
	}

	/** The live detector thread, or null. */
	private static PitchDetectorThread detector() {
		// Scans every thread in the JVM, not only this activity's; each test pauses its tuner at
		// the end so no detector outlives it.
		return (PitchDetectorThread) Thread.getAllStackTraces().keySet().stream()
				.filter(t -> (t instanceof PitchDetectorThread) && t.isAlive()).findFirst().orElse(null);
	}

	private static boolean detectorAlive() {
		return detector() != null;
	}

	/** Checks that the showing alert has the given title and message, and that its button closes the app. */
	private static void assertAlertCloses(MainScreen activity, int title, int message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(activity.getString(title), shadowOf(alert).getTitle().toString());
		assertEquals(activity.getString(message), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click handler runs on the main looper, so the looper is idled before checking that
		// the activity is finishing.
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
	public void stopDuringAReadReleasesTheRecorderOnlyAfterIt() throws Exception {
		CountDownLatch reading = new CountDownLatch(1), stopped = new CountDownLatch(1);
		AtomicInteger stateAfterStop = new AtomicInteger();
		AudioRecord recorders[] = new AudioRecord[1];
		// Captures the recorder and returns a source whose read signals that it has begun and then
		// blocks until stop has been requested, so the stop lands in the middle of a read.
		ShadowAudioRecord.setSourceProvider(recorder -> {
			recorders[0] = recorder;
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
					reading.countDown();
					try {
						// The wait is bounded so a failing test can't leave this read blocked; an
						// interrupt just ends the wait.
						stopped.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
					// Taken after stop was requested while the detector thread is still inside
					// this read.
					stateAfterStop.set(recorder.getRecordingState());
					return size;
				}
			};
		});
		// Built directly rather than through StartTuner.launch, which would install a
		// ToneMicrophone source.
		ActivityController<MainScreen> tuner = Robolectric.buildActivity(MainScreen.class).setup();
		// the detector reads once more than 100 ms of app time have passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(reading.await(5, TimeUnit.SECONDS));
		PitchDetectorThread detector = detector();
		detector.requestStop();
		stopped.countDown();
		detector.join(5000);
		// RECORDING here means the recorder was not stopped while the read was still running.
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, stateAfterStop.get());
		// Once the thread has ended, the recorder has been released.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorders[0].getState());
		tuner.pause();
	}

	@Test
	@Config(shadows = NoRateAudioRecord.class)
	public void noMicrophoneShowsAlertWhoseExitClosesTheApp() throws Exception {
		ActivityController<MainScreen> tuner = StartTuner.launch(440D, 8000D);
		// Gives the detector app time to try the microphone and give up.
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
		// At 40000 by 66000 ARGB pixels the frame needs about 10.6 GB; when DisplaySurface gets no
		// bitmap its lockCanvas returns null, and the renderer is expected to end and raise the
		// out-of-memory alert.
		GraphicsView view = StartTuner.show(tuner.get(), new DisplaySurface(40000, 66000), 40000, 66000);
		RenderThread renderer = view.getThread();
		StartTuner.pass(100);
		renderer.join(5000);
		assertFalse(renderer.isAlive());
		assertAlertCloses(tuner.get(), R.string.out_of_memory_error_title, R.string.out_of_memory_error_msg);
		tuner.pause();
	}
}
