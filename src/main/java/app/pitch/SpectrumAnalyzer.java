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

	public double[] realFft(Signal input) {
		double[] magFrame = new double[input.getLength()];

		Signal outSig = new Signal();
		// Padding to twice the power of two keeps the circular autocorrelation from wrapping into
		// lags below the input length. For example, 300 samples are padded to 1024.
		int size = MathUtil.nextPowerOfTwo(input.getLength());

		// autocorrelation via the inverse transform of the power spectrum
		Signal proc1 = SignalUtil.zeroPadded(input, 2 * size);
		outSig.setSamples(fft.magnitudeSpectrum(proc1, "full"));
		// transform is the inverse here, so this yields the autocorrelation by lag.
		double[] audSpect = fft.transform(outSig).getReal();

		for (int i = 0; i < magFrame.length; i++)
			magFrame[i] = audSpect[i];

		return magFrame;
	}

}
