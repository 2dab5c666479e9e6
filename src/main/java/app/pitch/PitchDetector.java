/*
 * Estimates the pitch of one signal frame. detect builds a normalized autocorrelation (the
 * SpectrumAnalyzer autocorrelation divided by the energy term from difference), findPeak picks a
 * lag, a parabola through its neighbours refines it to a fractional lag, and fs divided by that
 * lag gives a frequency. smooth then blends the frequency with the last one, so previousPitch and
 * ringCount carry over between calls and one instance should follow one stream.
 */
package app.pitch;

import app.signal.Signal;

public class PitchDetector {
	private SpectrumAnalyzer sa;
	private double previousPitch;
	private int ringCount;

	public PitchDetector() {
		sa = new SpectrumAnalyzer();
		previousPitch = -1;
		ringCount = 0;
	}

	private int findPeak(double[] data) {
		final double OVERALL_THRESHOLD = 0.4;
		final double LOCAL_THRESHOLD = 0.9;
		final double RANGE_FACTOR = 1.5;
		final double MULTIPLE_RATIO = 0.02;
		final double STRAY_FACTOR = 1.7;
		final double MAX_FACTOR = 2.3;

		int n = data.length;
		int min = 0;
		int peak = 0;

		// Part 1: find the first value below the overall threshold (0 if none)
		while (min < n) {
			if (data[min] < OVERALL_THRESHOLD) {
				break;
			}
			min++;
		}
		if (min == n) {
			min = 0;
		}
		peak = min;

		// Part 2: find first indication of possible peak
		for (int i = min; i < n; i++) {
			if (data[i] > LOCAL_THRESHOLD) {
				peak = i;
				break;
			}
		}
		min = peak;

		// Part 3: find global maximum of possible peak range
		for (int i = min; i < n; i++) {
			// Stops at 1.5 times the start; with min 0 the loop breaks at once.
			if (i >= RANGE_FACTOR * min) {
				break;
			}
			if (data[i] > data[peak]) {
				peak = i;
			}
		}

		// Part 4: check octave error
		if (peak < n / 2) {
			min = (int) (STRAY_FACTOR * peak);
			int max = (int) (MAX_FACTOR * peak);
			boolean addPeak = false;
			int multiple = 0;
			for (int i = min; i < n; i++) {
				if (i >= max) {
					break;
				}
				if (data[i] - data[peak] > MULTIPLE_RATIO) {
					multiple = i;
					addPeak = true;
				}
			}
			if (addPeak) {
				peak = multiple;
			}
		}

		return peak;
	}

	/**
	 * Entry 0 is the total energy; each later lag drops one leading and one trailing sample,
	 * giving half the energy of both overlapping parts.
	 */
	private double[] difference(Signal input) {
		int n = input.getLength();
		double[] diffSpectrum = new double[n];
		double[] signal = input.getSamples();
		for (int j = 0; j < input.getLength(); j++)
			diffSpectrum[0] += 2 * signal[j] * signal[j];
		for (int j = 1; j < input.getLength(); j++)
			diffSpectrum[j] = diffSpectrum[j - 1]
					- Math.pow(signal[j - 1], 2)
					- Math.pow(signal[input.getLength() - j], 2);

		return MathUtil.scale(diffSpectrum, 0.5);
	}

	/**
	 * Within 1 of the last pitch the value is blended; otherwise the old pitch is kept until a
	 * third jump in a row is accepted.
	 */
	public double smooth(double inputFrequency, double alpha) {
		double output = previousPitch;
		if (inputFrequency < previousPitch + 1
				&& inputFrequency > previousPitch - 1) {
			output = alpha * inputFrequency + (1 - alpha) * output;
			ringCount = 0;
			previousPitch = output;
		} else if (++ringCount > 2) {
			ringCount = 0;
			previousPitch = inputFrequency;
			output = inputFrequency;
		}

		return output;
	}

	public double detect(Signal input, double fs, double alpha) {
		double[] ncc = normalizedAutocorrelation(input);
		int peak = findPeak(ncc);
		// A parabolic fit needs a neighbour on each side of the peak.
		if (peak == 0 || peak == ncc.length - 1) {
			return -1;
		} else {
			double peakLoc = MathUtil.parabolicPeak(ncc[peak - 1], ncc[peak],
					ncc[peak + 1], peak);
			double frequency = fs / peakLoc;
			double smoothedFrequency = smooth(frequency, alpha);
			return smoothedFrequency;
		}
	}

	public double[] normalizedAutocorrelation(Signal input) {
		double[] autocorrelation = sa.autocorrelation(input);
		double[] diff = difference(input);
		return MathUtil.divide(autocorrelation, diff);
	}

}
