package app.fft;

/**
 * A utility class used to create Fft objects. If the user wishes to use all
 * default implementations of the FFT solver, this class should be of use.
 */
public class FftFactory {

	public FftFactory() {
	}

	/**
	 * Only "FFT_RADIX_2" is recognised; any other name returns null.
	 */
	public Fft create(String type) {
		if (type.equals("FFT_RADIX_2")) {
			return new RadixTwoFft();
		} else
			return null;
	}
}
