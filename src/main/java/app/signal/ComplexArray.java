package app.signal;

/**
 * A complex array class to abstract complex array operations.
 * 
 */
public class ComplexArray {
	/**
	 * The real array values.
	 */
	private double[] real;
	/**
	 * The imaginary values.
	 */
	private double[] imag;
	/**
	 * The size of a real or imaginary array.
	 */
	private int size;

	/**
	 * Constructor creates an empty complex array of a specified size.
	 */
	public ComplexArray(int size) {
		this.allocate(size);
	}

	/**
	 * Scales both the real and imaginary values.
	 * 
	 * An algorithm to scale the complex array a by the spcified real-valued
	 * number.
	 * 
	 * @param factor
	 *            The scaling value.
	 */
	public void scale(double factor) {
		for (int i = 0; i < this.size; i++) {
			this.real[i] *= factor;
			this.imag[i] *= factor;
		}
	}

	/**
	 * Resizes a defined complex array. This method automatically reallocates
	 * memory for the new array.
	 * 
	 * @param newSize
	 *            The new array size.
	 */
	public void allocate(int newSize) {
		// Replaces both arrays with new zeroed ones. Earlier values are lost, and arrays
		// previously returned by getReal or getImag no longer belong to this object.
		this.size = newSize;
		this.real = new double[this.size];
		this.imag = new double[this.size];
	}

	/**
	 * Copies a complex number value from the specified index from a complex
	 * array to the current complex array at a specified index.
	 * 
	 * @param n
	 *            The current array index of the current array.
	 * @param s
	 *            The source array.
	 * @param m
	 *            The index of the source array to read from.
	 */
	public void copyFrom(int n, ComplexArray s, int m) {
		// Reads go through the accessors, so s may be this same array.
		this.real[n] = s.realAt(m);
		this.imag[n] = s.imagAt(m);
	}

	/**
	 * Sets the real and imaginary values of a complex array.
	 * 
	 * This method always sets a complex array of a specified length.
	 * 
	 * @param real
	 *            The real portion of the complex array.
	 * @param imag
	 *            The imaginary portion of the array
	 */
	public void load(double[] real, double[] imag) {
		// Sources may be shorter than size, leaving zeros after them, but not longer. imag must be
		// at least as long as real. Passing this object's own arrays works because each element
		// copies onto itself.
		for (int i = 0; i < real.length; i++) {
			this.real[i] = real[i];
			this.imag[i] = imag[i];
		}

		for (int i = real.length; i < this.size; i++) {
			this.real[i] = 0;
			this.imag[i] = 0;
		}

	}

	/**
	 * Returns the real array values
	 * 
	 * @return The real portion of the ComplexArray
	 */
	public double[] getReal() {
		// This returns the live array, not a copy, so writes through it change this object until
		// the next allocate.
		return this.real;
	}

	/**
	 * Returns a specific value from the real array of a complex array.
	 * 
	 * @param n
	 *            The index to retrieve a value from.
	 * @return The double value at index n.
	 */
	public double realAt(int n) {
		return this.real[n];
	}

	/**
	 * Defines a complex array in polar coordinaetes.
	 * 
	 * @param magnitude
	 *            The magnitude component of the complex number.
	 * @param angle
	 *            The angle component of the complex number.
	 * @param n
	 *            The location of the complex number to store the polar
	 *            representation.
	 */
	public void setPolar(double magnitude, double angle, int n) {
		// Magnitude 1 at angle -π/2 gives about (0, -1); cos leaves a tiny non-zero real part.
		this.real[n] = magnitude * Math.cos(angle);
		this.imag[n] = magnitude * Math.sin(angle);
	}

	/**
	 * An algorithm to add [b] to [a] at starting index [index]. The resulting
	 * value is stored in [a].
	 * 
	 * @param n
	 *            The starting index of the complex array [a] which [b] will be
	 *            added to.
	 * @param m
	 *            The index of the complex array [b] containing the complex
	 *            array reference to add to.
	 * @param b
	 *            The rightside operand.
	 */
	public void add(int n, ComplexArray b, int m) {
		// b may be this array, and n == m then doubles the element.
		this.real[n] += b.real[m];
		this.imag[n] += b.imag[m];
	}

	/**
	 * Returns the imaginary array values
	 * 
	 * @return The imaginary portion of the ComplexArray
	 */
	public double[] getImag() {
		return this.imag;
	}

	/**
	 * Returns a specific value from the imaginary array of a complex array.
	 * 
	 * @param n
	 *            The index to retrieve a value from.
	 * @return The double value at index n.
	 */
	public double imagAt(int n) {
		return this.imag[n];
	}

	/**
	 * Returns the number of array elements for both the real and imaginary
	 * arrays.
	 * 
	 * @return The total length of both the real and imaginary arrays.
	 */
	public int getSize() {
		return this.size;
	}

	/**
	 * Multiply a complex array by another. This method allows complex array
	 * [real] and [imag] to be of "offset" value.
	 * 
	 * @param n
	 *            The starting index of [a].
	 * @param b
	 *            The rightside operand.
	 * @param m
	 *            The starting index of [b].
	 */
	public void multiply(int n, ComplexArray b, int m) {
		// Both parts are computed before either is stored, because the imaginary part needs the
		// original real part. For example, (1+2i)(3+4i) = -5+10i.
		double r = (this.real[n] * b.real[m]) - (this.imag[n] * b.imag[m]);
		double i = (this.real[n] * b.imag[m]) + (this.imag[n] * b.real[m]);
		this.real[n] = r;
		this.imag[n] = i;
	}

	/**
	 * Sets the real and imaginary components of a complex array in Cartesian
	 * (x,y) coordinates.
	 * 
	 * @param real
	 *            The real component of the number.
	 * @param imag
	 *            The imaginary component of the number.
	 * @param n
	 *            The location to store the complex number.
	 */
	public void set(double real, double imag, int n) {
		this.real[n] = real;
		this.imag[n] = imag;
	}

	/**
	 * Negates a complex value.
	 * 
	 * A number is negated by multiplying both its real and imaginary
	 * components by negative one.
	 * 
	 * @param n
	 *            The starting index.
	 */
	public void negate(int n) {
		this.real[n] = -this.real[n];
		this.imag[n] = -this.imag[n];
	}

}
