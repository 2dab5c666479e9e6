/*
 * Turns a Signal into a complex array with zero imaginary part, and makes zero-padded copies that
 * keep the gain.
 */
package app.pitch;

import app.signal.ComplexArray;
import app.signal.Signal;

/**
 * A utility class for converting and zero-padding Signal objects.
 */
public class SignalUtil {

	public static ComplexArray toComplex(Signal x) {
		ComplexArray ca = new ComplexArray(x.getLength());
		// Passing the new array's own imaginary part, still zero, keeps it zero.
		ca.load(x.getSamples(), ca.getImag());
		return ca;
	}

	public static Signal zeroPadded(Signal input, int newSize) {
		Signal rslt = new Signal();
		double[] inSamps = input.getSamples();
		double[] outSamps = new double[newSize];

		// newSize must be at least the input length.
		for (int i = 0; i < input.getLength(); i++)
			outSamps[i] = inSamps[i];

		rslt.setSamples(outSamps);
		rslt.setGain(input.getGain());

		return rslt;
	}
}
