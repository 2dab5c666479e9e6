package com.allaro.timbre.tuning;

/**
 * Equal-tempered note frequencies in Hz, ascending, twelve entries an octave. Entry 0 is C0,
 * entry 57 is A4 = 440 Hz, and entry i lies in octave i / 12, for octaves 0 to 10.
 */
public final class FrequencyTable
{
	// note frequencies, C0 to B10.
	public final static double frequencies[]
	   = new double[12 * 11];

	static {
		for (int i = 0; i < frequencies.length; i++)
			frequencies[i] = 440D * Math.pow(2D, (i - 57) / 12D);
	}
}
