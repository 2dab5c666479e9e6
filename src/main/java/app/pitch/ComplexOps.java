package app.pitch;

import app.signal.ComplexArray;

/**
 * A common methods class for complex math operations.
 * 
 */
public class ComplexOps {
	/**
	 * Resizes the given ComplexArray. The new size does not have to be the same
	 * size as the original array.
	 * 
	 * @param arr
	 *            The ComplexArray object to resize
	 * @param size
	 *            The new size of the array
	 * @return The newly resized ComplexArray instance
	 */
	public static ComplexArray resize(ComplexArray arr, int size) {
		// The old arrays are held before allocate replaces them, and load then copies them and
		// zero-fills the rest. arr itself is changed, and size must not be below its current
		// length.
		double[] tmpReal = arr.getReal();
		double[] tmpImag = arr.getImag();
		arr.allocate(size);
		arr.load(tmpReal, tmpImag);
		return arr;
	}

	/**
	 * Permute the given complex array.
	 * 
	 * @param arr
	 *            The array to permute.
	 * @param index
	 *            The permutation array. Array index starts at numbering 0.
	 * @return The permuted array
	 */
	public static ComplexArray permute(ComplexArray arr, int[] index) {

		// make temporary arrays to speed up computation
		double[] real = arr.getReal();
		double[] imag = arr.getImag();

		// gather writes into new arrays, so the source is never overwritten while it is read.
		// index must cover arr's size.
		real = MathUtil.gather(real, index);
		imag = MathUtil.gather(imag, index);

		for (int i = 0; i < arr.getSize(); i++)
			arr.set(real[i], imag[i], i);
		return arr;
	}
}
