/*
 * Checks PitchMath against FrequencyTable and the full-size face: cents from a table entry, with
 * damping near zero, the choice of size tier, and scaling plus centring that fit the face into
 * surfaces of six sizes in both orientations.
 */
package com.allaro.timbre.tuning;

import static org.junit.Assert.assertEquals;

import com.allaro.timbre.state.Region;

import org.junit.Test;

public class PitchMathTest {

	/** The frequency the given number of cents above table entry 57, A4. */
	private static double centsAboveA4(double cents) {
		return 440D * Math.pow(2D, cents / 1200D);
	}

	@Test
	public void toCentsGivesHundredASemitoneAndDampsWithinSeven() {
		assertEquals(100D, PitchMath.toCents(FrequencyTable.frequencies[58], 57), 1e-9);
		assertEquals(1200D, PitchMath.toCents(880D, 57), 1e-9);
		// 880 and 220 Hz lie an octave either side of A4, far outside the damped band.
		assertEquals(-1200D, PitchMath.toCents(220D, 57), 1e-9);
		// 2 cents becomes 2 * e^-1; at 7 the damping is gone, so there is no jump there.
		assertEquals(-2D * Math.exp(-1D), PitchMath.toCents(centsAboveA4(-2D), 57), 1e-9);
		assertEquals(7D, PitchMath.toCents(centsAboveA4(7D), 57), 1e-9);
		assertEquals(7.01D, PitchMath.toCents(centsAboveA4(7.01D), 57), 1e-9);
	}

	@Test
	public void indexForPicksTheFirstTierTheSizeFits() {
		assertEquals(0, PitchMath.indexFor(480, 800, 0));
		assertEquals(1, PitchMath.indexFor(481, 800, 0));
		assertEquals(2, PitchMath.indexFor(1080, 1920, 0));
		// One pixel over 480 wide leaves tier 0, and 4000x4000 shows that sizes past the top tier
		// stay at tier 2.
		assertEquals(2, PitchMath.indexFor(4000, 4000, 0));
		assertEquals(0, PitchMath.indexFor(800, 480, 1));
		// With orientation 0, the landscape 800x480 is measured against portrait tiers, where a
		// width of 800 is too wide for tier 0.
		assertEquals(1, PitchMath.indexFor(800, 480, 0));
	}

	@Test
	public void scaledFaceFitsTheSurfaceAndIsCentred() {
		int sizes[][] = { { 480, 800 }, { 720, 1280 }, { 1080, 1920 }, { 2000, 2000 }, { 800, 480 }, { 1920, 1080 } };
		for (int size[] : sizes) {
			int width = size[0], height = size[1];
			// Square sizes such as 2000x2000 count as portrait.
			int orientation = (width <= height) ? 0 : 1;
			int index = PitchMath.indexFor(width, height, orientation);
			double scale = PitchMath.minScale(width, height, index, orientation);
			int offsets[] = PitchMath.centerOffsets(width, height, index, scale, orientation);
			// the whole face in full-size coordinates: 1680x2800 portrait, 2800x1680 landscape.
			Region face = (orientation == 0) ? new Region(0, 1680, 0, 2800) : new Region(0, 2800, 0, 1680);
			// face is read back afterwards, so applyScale rewrites the region in place, in surface
			// pixels before the centring offsets.
			PitchMath.applyScale(face, scale, index, orientation);
			int left = face.getLeft() + offsets[0], top = face.getTop() + offsets[1];
			int right = width - (face.getRight() + offsets[0]), bottom = height - (face.getBottom() + offsets[1]);
			String at = width + "x" + height;
			// inside, centred, and touching one pair of edges.
			assertEquals(at, left, right, 1);
			assertEquals(at, top, bottom, 1);
			assertEquals(at, 0, Math.min(left, top), 1);
		}
	}
}
