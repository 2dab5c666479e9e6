package app.fft;

import app.pitch.ComplexOps;
import app.pitch.MathUtil;
import app.pitch.SignalUtil;
import app.signal.ComplexArray;
import app.signal.Signal;

/**
 * A radix-2 discrete Fourier transform class.
 */
public class RadixTwoFft extends Fft {
	/**
	 * The current Fourier problem bit reversal sort order.
	 */
	protected int[] bitReverse;

	/**
	 * Computes the forward Fourier transform of an input array. The input array
	 * is assumed to contain only real signals.
	 * 
	 * @param input
	 *            The raw input (input data)
	 * @return The Fourier transformed signal
	 */
	public ComplexArray forward(ComplexArray input) {
		// Resizing may change size, the twiddles and bitReverse, and butterfly reads all of them,
		// so it must come first.
		input = resize(input);
		return butterfly(input, forwardTwiddle);
	}

	/**
	 * This method is an iterative radix-2 implementation of the Fourier
	 * transformation.
	 * 
	 * @param x
	 *            The raw input (input data)
	 * @return The Fourier transformed signal
	 */
	@Override
	protected ComplexArray butterfly(ComplexArray x, ComplexArray twiddle) {
		// copied into new arrays
		ComplexArray inOrder = new ComplexArray(size);
		// inOut holds the previous pass while results go to inOrder, so no pass reads a value it
		// has already overwritten.
		ComplexArray inOut = new ComplexArray(size);
		ComplexArray temp = new ComplexArray(1);
		inOrder.load(x.getReal(), x.getImag());

		// Bit-reversed input order lets the passes below produce output in natural order.
		inOrder = ComplexOps.permute(inOrder, bitReverse);

		inOut.load(inOrder.getReal(), inOrder.getImag());
		// Each pass has m groups of n points, and twiddleStep = size/n strides the table. Size 8
		// runs (m,n,step) = (4,2,4), (2,4,2), (1,8,1).
		int m = size / 2;
		int n = size / m;
		int twiddleStep = size / 2;
		int j = 1;

		int i;
		while (m >= 1) {

			for (j = 1; j <= m; j++) {
				int startEnd = n * (j - 1);
				int startIdx = startEnd;
				int endIdx = startIdx + n / 2;

				// Operations on the first half of points
				for (i = startIdx; i < endIdx; i++) {
					// The top half gives a + w·b, where b sits n/2 after a. The twiddle index
					// (i-startEnd)·twiddleStep stays below size/2.
					int pt2 = i + n / 2;
					temp.copyFrom(0, inOut, pt2);
					temp.multiply(0, twiddle, (i - startEnd) * twiddleStep);
					temp.add(0, inOut, i);
					inOrder.copyFrom(i, temp, 0);
				}

				// Operations on the second half of points
				startIdx = startEnd + n / 2;
				endIdx = startIdx - n / 2 + n;
				for (i = startIdx; i < endIdx; i++) {
					// The bottom half gives a - w·b, reusing the partner's twiddle index.
					int pt2 = i - n / 2;
					temp.copyFrom(0, inOut, i);
					temp.multiply(0, twiddle, (i - n / 2 - startEnd)
							* twiddleStep);
					temp.negate(0);
					temp.add(0, inOut, pt2);
					inOrder.copyFrom(i, temp, 0);
				}
			}

			// Set up for next pass...
			inOut.load(inOrder.getReal(), inOrder.getImag());

			// A single group holding all size points is the finished transform.
			if (m == 1)
				return inOrder;
			m /= 2;
			n = size / m;
			twiddleStep /= 2;
		}
		return inOrder;
	}

	@Override
	public ComplexArray transform(Signal input) {
		return forward(SignalUtil.toComplex(input));
	}

	@Override
	protected void setSize(int newSize) {
		super.setSize(newSize);
		bitReverse = new int[size];

		for (int i = 0; i < size; i++)
			bitReverse[i] = i;

		// Size 8 gives [0,4,2,6,1,5,3,7].
		bitReverse = MathUtil.bitReversal(bitReverse);
	}

	public double[] powerSpectrum(ComplexArray input, String range) {
		ComplexArray ca = forward(input);
		int nFreqs = 0;

		// These are squared magnitudes. "half" gives size/2 bins, "full" gives size bins, and any
		// other value gives an empty array. Here size is the value after forward's resizing.
		if (range.equals("half"))
			nFreqs = size / 2;
		else if (range.equals("full"))
			nFreqs = size;
		else
			nFreqs = 0;

		double[] spectrum = new double[nFreqs];

		for (int i = 0; i < spectrum.length; i++)
			spectrum[i] = Math.pow(ca.realAt(i), 2) + Math.pow(ca.imagAt(i), 2);

		return spectrum;
	}

	@Override
	public double[] powerSpectrum(Signal input, String range) {
		return powerSpectrum(SignalUtil.toComplex(input), range);
	}

	/**
	 * Computes the inverse Fourier transform of an input array. The input array
	 * is assumed to contain only real signals.
	 * 
	 * @param input
	 *            The raw input (input data)
	 * @return The inverse Fourier transformed signal
	 */
	public ComplexArray inverse(ComplexArray input) {
		input = resize(input);

		// Dividing by size afterwards makes inverse(forward(x)) return x.
		ComplexArray x = butterfly(input, inverseTwiddle);

		// scale
		x.scale(1.0 / size);
		return x;
	}
}
