package app.pitch;

/**
 * 
 * A common methods class for mathematical operator.
 * 
 * 
 */
public class MathUtil {

	public static double parabolicPeak(double y0, double y1, double y2,
			double du) {
		// This is the vertex of the parabola through (du-1,y0), (du,y1), (du+1,y2). For y = 0.8,
		// 1.0, 0.9 it gives du + 0.167. Collinear points divide by zero.
		return (0.5 * (y2 - y0)) / (2 * y1 - y0 - y2) + du;
	}

	public static int nextPowerOfTwo(final double size) {
		// 300 gives 512, 512 stays 512, and 0 gives 0.
		return (int) Math.pow(2, Math.ceil(Math.log(size) / Math.log(2)));
	}

	public static int nextPowerOfTwo(final int size) {
		return nextPowerOfTwo((double) size);
	}

	/**
	 * Scales a double array by a scalar
	 * 
	 * @param input
	 *            The original double array
	 * @param scale
	 *            The scaling value
	 * @return The scaled double array
	 */
	public static double[] scale(double[] input, double scale) {

		double[] scaledArray = new double[input.length];

		for (int i = 0; i < input.length; i++)
			scaledArray[i] = input[i] * scale;

		return scaledArray;

	}

	public static double[] divide(double[] num, double[] denom) {
		double[] result = new double[num.length];

		// denom must be at least as long as num. Zero denominators give Infinity or NaN.
		for (int i = 0; i < num.length; i++)
			result[i] = num[i] / denom[i];

		return result;
	}

	/**
	 * A MATLAB style gather operator.
	 */
	public static double[] gather(double[] input, int[] index) {

		double[] output = new double[input.length];
		// Every value in index must lie within input.
		for (int i = 0; i < input.length; i++)
			output[i] = input[index[i]];

		return output;
	}

	/**
	 * Converts an array of short values to and array of double values. Primary
	 * use is to convert audio input signals to double values for subsequent
	 * processing.
	 * 
	 * @param input
	 *            The original short integer array
	 * @return The double array
	 */
	public static double[] toDoubles(short[] input) {

		int n = input.length;
		double[] output = new double[n];

		for (int i = 0; i < n; i++)
			output[i] = input[i];

		return output;
	}

	/**
	 * Finds the reversed bit value of each index. This is used for setting up a
	 * Fourier transform.
	 * 
	 * @param indices
	 *            The array indices to modify to bit reversal values.
	 * @return The bit reversed array.
	 */
	public static int[] bitReversal(int[] indices) {

		int n = indices.length;
		// n must be a power of two, and the prior contents are ignored. For n = 8, bits is 29,
		// which keeps the three reversed low bits, so 1 maps to 4 and 3 maps to 6.
		int bits = Integer.numberOfLeadingZeros(n) + 1;

		for (int i = 0; i < n; ++i) {
			indices[i] = Integer.reverse(i) >>> bits;
		}
		return indices;
	}

	public static double mean(short[] source) {
		// An empty array gives NaN because the division is done in double.
		return sum(source) / source.length;
	}

	public static double sum(short[] source) {
		double result = 0;
		for (int i = 0; i < source.length; i++)
			result += source[i];
		return result;
	}

	/**
	 * Computes the absolute values of each element of the input array.
	 * 
	 * @param input
	 *            The originally signed values.
	 * @return The resulting absolute values.
	 */
	public static short[] absolute(short[] input) {
		// This changes the array in place. -32768 stays -32768 because 32768 does not fit in a
		// short.
		for (int i = 0; i < input.length; i++)
			input[i] = (short) Math.abs(input[i]);

		return input;
	}
}
