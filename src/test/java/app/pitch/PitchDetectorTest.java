/*
 * Checks autocorrelation and the state a PitchDetector keeps between calls: a new pitch is
 * reported only once it repeats, small moves are eased in, and a peak at lag 0 or at the last lag
 * gives -1. JUnit builds a new test instance, and so a new detector, for each test.
 */
package app.pitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.signal.Signal;

import org.junit.Test;

public class PitchDetectorTest {

	private static Signal signal(double... samples) {
		Signal signal = new Signal();
		signal.setSamples(samples);
		return signal;
	}

	/**
	 * 1024 samples at 44100 Hz hold about 10.2 cycles of 440 Hz, at amplitude 8000.
	 */
	private static Signal sine(double frequency) {
		double samples[] = new double[1024];
		for (int i = 0; i < samples.length; i++)
			samples[i] = 8000 * Math.sin(2 * Math.PI * frequency * i / 44100);
		return signal(samples);
	}

	private final PitchDetector detector = new PitchDetector();

	@Test
	public void autocorrelationIsTheSumOfProductsByLag() {
		// lags 0, 1, 2 of 1, 2, 3: 1+4+9, 1*2+2*3, 1*3.
		assertArrayEquals(new double[] { 14, 8, 3 }, new SpectrumAnalyzer().autocorrelation(signal(1, 2, 3)), 1e-9);
	}

	@Test
	public void detectFindsASineOnceSmoothingAcceptsIt() {
		// A new detector gives -1 for its first two readings; the third, the same pitch again, is
		// accepted.
		assertEquals(-1D, detector.detect(sine(440), 44100, 0.1), 0D);
		assertEquals(-1D, detector.detect(sine(440), 44100, 0.1), 0D);
		assertEquals(440D, detector.detect(sine(440), 44100, 0.1), 0.3D);
	}

	@Test
	public void smoothKeepsTheOldPitchThroughTwoJumpsAndTakesTheThird() {
		detector.smooth(220, 0.1);
		detector.smooth(220, 0.1);
		assertEquals(220D, detector.smooth(220, 0.1), 0D);
		// within one hertz: a tenth of the way towards the new value.
		assertEquals(220.05D, detector.smooth(220.5, 0.1), 1e-9);
		assertEquals(220.05D, detector.smooth(300, 0.1), 1e-9);
		assertEquals(220.05D, detector.smooth(300, 0.1), 1e-9);
		assertEquals(300D, detector.smooth(300, 0.1), 0D);
	}

	@Test
	public void peakAtEitherEndGivesMinusOne() {
		// Three equal readings first, so that a -1 below comes from where the peak lies and not
		// from smoothing.
		for (int i = 0; i < 3; i++)
			detector.detect(sine(440), 44100, 0.1);
		// a constant peaks at lag 0; a frame whose only match is its first and last sample, at the last lag.
		assertEquals(-1D, detector.detect(signal(1, 1, 1, 1, 1, 1, 1, 1), 44100, 0.1), 0D);
		assertEquals(-1D, detector.detect(signal(1, 0, 0, 0, 0, 0, 0, 1), 44100, 0.1), 0D);
	}
}
