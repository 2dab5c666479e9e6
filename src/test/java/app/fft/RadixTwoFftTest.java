/*
 * Checks the radix-2 FFT from FftFactory on real input: a known four-sample spectrum by array and
 * by Signal, a round trip through inverse, zero padding to a power of two, and the power-spectrum
 * modes, all within 1e-9.
 */
package app.fft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.signal.ComplexArray;
import app.signal.Signal;

import org.junit.Test;

public class RadixTwoFftTest {

	/**
	 * Wraps real samples as a ComplexArray whose imaginary part is a fresh zero-filled array of
	 * the same length.
	 */
	private static ComplexArray real(double... values) {
		ComplexArray array = new ComplexArray(values.length);
		array.load(values, new double[values.length]);
		return array;
	}

	/**
	 * The cast lets a null through, so the instanceof check in the first test is what catches a
	 * factory that returns nothing for this name.
	 */
	private final RadixTwoFft fft = (RadixTwoFft) new FftFactory().create("FFT_RADIX_2");

	@Test
	public void factoryKnowsOnlyRadixTwo() {
		assertTrue(fft instanceof RadixTwoFft);
		assertNull(new FftFactory().create("FFT_RADIX_4"));
	}

	@Test
	public void forwardAndTransformGiveTheKnownSpectrum() {
		// DFT of 1, 2, 3, 4 is 10, -2+2i, -2, -2-2i.
		ComplexArray spectrum = fft.forward(real(1, 2, 3, 4));
		assertArrayEquals(new double[] { 10, -2, -2, -2 }, spectrum.getReal(), 1e-9);
		assertArrayEquals(new double[] { 0, 2, 0, -2 }, spectrum.getImag(), 1e-9);
		Signal signal = new Signal();
		signal.setSamples(new double[] { 1, 2, 3, 4 });
		spectrum = fft.transform(signal);
		assertArrayEquals(new double[] { 10, -2, -2, -2 }, spectrum.getReal(), 1e-9);
		assertArrayEquals(new double[] { 0, 2, 0, -2 }, spectrum.getImag(), 1e-9);
	}

	@Test
	public void inverseUndoesForward() {
		double x[] = { 0.5, -1, 3, 2, 0, 7, -4, 1 };
		ComplexArray back = fft.inverse(fft.forward(real(x)));
		assertArrayEquals(x, back.getReal(), 1e-9);
		// The imaginary parts must come back to zero, not only the real parts to x.
		assertArrayEquals(new double[8], back.getImag(), 1e-9);
	}

	@Test
	public void lengthThatIsNoPowerOfTwoIsPaddedWithZeros() {
		ComplexArray spectrum = fft.forward(real(1, 2, 3, 4, 5));
		assertEquals(8, spectrum.getSize());
		// the padded signal 1, 2, 3, 4, 5, 0, 0, 0: bin 0 is the sum, bin 4 the alternating sum.
		assertEquals(15D, spectrum.realAt(0), 1e-9);
		// Worked: 1+2+3+4+5 = 15 and 1-2+3-4+5 = 3.
		assertEquals(3D, spectrum.realAt(4), 1e-9);
	}

	@Test
	public void powerSpectrumHasHalfFullOrNoBins() {
		// The squared magnitudes of 10, -2+2i, -2 and -2-2i are 100, 8, 4 and 8; half keeps the
		// first two of the four bins.
		assertArrayEquals(new double[] { 100, 8 }, fft.powerSpectrum(real(1, 2, 3, 4), "half"), 1e-9);
		assertArrayEquals(new double[] { 100, 8, 4, 8 }, fft.powerSpectrum(real(1, 2, 3, 4), "full"), 1e-9);
		assertEquals(0, fft.powerSpectrum(real(1, 2, 3, 4), "none").length);
	}
}
