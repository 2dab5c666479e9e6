package com.allaro.timbre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.allaro.timbre.host.StartTuner;
import com.allaro.timbre.state.PitchState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 2: microphone frames become note, octave and cents in the shared PitchState. */
@RunWith(RobolectricTestRunner.class)
public class PitchDetectorThreadTest {

	/** Plays a tone to a new tuner for a second of app time and returns what it published, if anything. */
	private static PitchState hear(double frequency, double amplitude) throws InterruptedException {
		// PitchState is static: clear the flag that an earlier publish left set.
		PitchState state = MainScreen.getSharedState();
		state.setActive(false);
		ActivityController<MainScreen> tuner = StartTuner.launch(frequency, amplitude);
		StartTuner.pass(1000);
		tuner.pause();
		return state;
	}

	@Test
	public void hearsA440AsNoteAOctaveFour() throws Exception {
		PitchState state = hear(440D, 8000D);
		assertTrue(state.getActive());
		assertEquals(440D, state.getFrequency(), 0.5D);
		assertEquals(0, state.getNoteIndex());
		assertEquals(4, state.getOctave());
		assertEquals(0D, state.getCents(), 1D);
	}

	@Test
	public void toneBetweenNotesLandsOnTheNearerOne() throws Exception {
		// 452 Hz is 47 cents above A4 and 53 below A#4.
		PitchState state = hear(452D, 8000D);
		assertEquals(0, state.getNoteIndex());
		assertEquals(46.6D, state.getCents(), 1D);
		// 460 Hz is 77 cents above A4 and 23 below A#4.
		state = hear(460D, 8000D);
		assertEquals(1, state.getNoteIndex());
		assertEquals(4, state.getOctave());
		assertEquals(-23D, state.getCents(), 1D);
	}

	@Test
	public void quietFramesAndTonesOutsideTheTablePublishNothing() throws Exception {
		// mean level 2/pi * 1000 = 637, below 1000.
		assertFalse(hear(440D, 1000D).getActive());
		// above entry 83, B6 = 1975.5 Hz.
		assertFalse(hear(2500D, 8000D).getActive());
	}
}
