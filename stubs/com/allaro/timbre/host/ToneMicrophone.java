/*
 * Stand-in for the phone's microphone. Robolectric's AudioRecord reads silence; this source fills
 * each read with a sine of a given frequency and amplitude at 44100 Hz, the first rate the
 * detector tries, its phase running on from read to read.
 */
package com.allaro.timbre.host;

import org.robolectric.shadows.ShadowAudioRecord;

public class ToneMicrophone implements ShadowAudioRecord.AudioRecordSource {
	private static final int SAMPLE_RATE = 44100;

	private final double step;
	private final double amplitude;
	private double phase = 0D;

	public ToneMicrophone(double frequency, double amplitude) {
		this.step = 2D * Math.PI * frequency / SAMPLE_RATE;
		this.amplitude = amplitude;
	}

	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
			boolean isBlocking) {
		for (int i = 0; i < sizeInShorts; i++) {
			audioData[offsetInShorts + i] = (short) Math.round(amplitude * Math.sin(phase));
			phase = (phase + step) % (2D * Math.PI);
		}
		return sizeInShorts;
	}
}
