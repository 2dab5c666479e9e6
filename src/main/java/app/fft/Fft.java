package app.fft;

import app.pitch.ComplexOps;
import app.pitch.MathUtil;
import app.signal.ComplexArray;
import app.signal.Signal;

/**
 * An abstract discrete Fourier transform class. All discrete Fourier transform
 * solvers must extend from this class.
 */
public abstract class Fft {
	/**
	 * The forward twiddle factors
	 */
	protected ComplexArray forwardTwiddle;
	/**
	 * The inverse twiddle factors. Ie, the conjugate of the forward twiddle
	 * factors.
	 */
	protected ComplexArray inverseTwiddle;
	/**
	 * The size of the problem.
	 */
	protected int size;

	/**
	 * Creates a Fourier transform object of the smallest size.
	 */
	public Fft() {
		// setSize can be overridden, so a subclass version runs here before that subclass's
		// constructor body. Overrides must rely only on fields that setSize itself sets.
		size = 2;
		setSize(size);
	}

	/**
	 * @return The twiddle factor array for the forward Fourier transform
	 */
	private ComplexArray computeForwardTwiddles() {
		// Forward factors are e^(-2πi·k/size). For size 4 they are 1, -i, -1, i.
		for (int i = 0; i < size; i++)
			forwardTwiddle.setPolar(1, -2 * Math.PI * i / size, i);
		return forwardTwiddle;
	}

	/**
	 * @return The twiddle factor array for the inverse Fourier transform
	 */
	private ComplexArray computeInverseTwiddles() {
		// These use the same angles with the sign flipped, which gives the conjugates of the
		// forward factors.
		for (int i = 0; i < size; i++)
			inverseTwiddle.setPolar(1, 2 * Math.PI * i / size, i);
		return inverseTwiddle;
	}

	/**
	 * This method describes the butterfly computational unit used in the
	 * Fourier transform.
	 * 
	 * @param input
	 *            The raw input (input data)
	 * @param twiddle
	 *            The twiddle factors to use
	 * @return The Fourier transformed signal
	 */
	protected abstract ComplexArray butterfly(ComplexArray input,
			ComplexArray twiddle);

	/**
	 * Returns the Fourier transform of the input data.
	 * 
	 * @param input
	 *            The raw input (input data)
	 * @return The Fourier transformed signal
	 */
	public abstract ComplexArray transform(Signal input);

	/**
	 * This method sets the size of the Fourier problem and recomputes the
	 * twiddle factors.
	 * 
	 * @param newSize
	 *            The new problem size
	 */
	protected void setSize(int newSize) {
		size = newSize;
		forwardTwiddle = new ComplexArray(size);
		inverseTwiddle = new ComplexArray(size);
		// Both compute methods fill the arrays allocated just above in place, so allocation must
		// come first.
		forwardTwiddle = computeForwardTwiddles();
		inverseTwiddle = computeInverseTwiddles();
	}

	public abstract double[] powerSpectrum(Signal input, String range);

	/**
	 * This method resize an input array. If the new size does not match the
	 * current size of the Fourier problem, the problem is updated.
	 * 
	 * @param input
	 *            The raw input (input data)
	 * @return The resized arrays
	 */
	protected ComplexArray resize(ComplexArray input) {
		// resize input to current size (including any imaginary part)
		int inputSize = input.getSize();
		// A length that differs from size is rounded up to a power of two, and the twiddles are
		// rebuilt only when that changes size. For example, size 8 with length 5 pads to 8 without
		// recomputing. The passed array itself is resized.
		if (size != inputSize) {
			int pow2Size = MathUtil.nextPowerOfTwo(inputSize);
			if (size != pow2Size)
				setSize(pow2Size);
			input = ComplexOps.resize(input, size);
		}
		return input;
	}
}
