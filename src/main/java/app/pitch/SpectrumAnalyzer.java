package app.pitch;

import app.fft.Fft;
import app.fft.FftFactory;
import app.signal.Signal;

public class SpectrumAnalyzer {
	private FftFactory ff;
	private Fft fft;

	public SpectrumAnalyzer() {
		ff = new FftFactory();
		fft = ff.create("FFT_RADIX_2");
	}

	public double[] autocorrelation(Signal input) {
		double[] lags = new double[input.getLength()];

		Signal spectrum = new Signal();
		// Padding to twice the power of two keeps the circular autocorrelation from wrapping into
		// lags below the input length. For example, 300 samples are padded to 1024.
		int size = MathUtil.nextPowerOfTwo(input.getLength());

		// autocorrelation via the transform of the power spectrum
		Signal padded = SignalUtil.zeroPadded(input, 2 * size);
		spectrum.setSamples(fft.powerSpectrum(padded, "full"));
		// The power spectrum is real, so the real part of its forward transform equals that of the
		// inverse times its length. Dividing by the length yields the autocorrelation by lag.
		double[] allLags = MathUtil.scale(fft.transform(spectrum).getReal(), 1.0 / spectrum.getLength());

		for (int i = 0; i < lags.length; i++)
			lags[i] = allLags[i];

		return lags;
	}

}
