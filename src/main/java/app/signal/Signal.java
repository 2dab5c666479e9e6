/*
 * Holds audio samples as doubles together with their count and a gain of 1.0 by default;
 * setSamples always updates length with the array.
 */
package app.signal;

import app.pitch.MathUtil;

/**
 * A simple class for abstraction for audio signals.
 */
public class Signal {
	private double[] samples;
	private int length;
	private double gain;

	public Signal() {
		samples = null;
		length = 0;
		gain = 1.0;
	}

	public double getGain() {
		return gain;
	}

	public void setGain(double newGain) {
		gain = newGain;
	}

	/**
	 * The given array is kept, not copied, so later changes to it show here.
	 */
	public void setSamples(double[] input) {
		samples = input;
		length = samples.length;
	}

	public void setSamples(short[] input) {
		samples = MathUtil.toDoubles(input);
		length = samples.length;
	}

	public double[] getSamples() {
		return samples;
	}

	public int getLength() {
		return length;
	}
}
