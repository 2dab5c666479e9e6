package com.allaro.timbre.tuning;

import com.allaro.timbre.state.Region;

public final class PitchMath
{
	/**
	 * Computes cents from a closest note.
	 */
	public static double toCents(double frequency, int closest)
	{
		// 1200 * log2(f / ref). One semitone up gives 100, and double the frequency gives 1200.
		double c = 1200D * Math.log(frequency / FrequencyTable.frequencies[closest]) / Math.log(2D);
		// The factor exp(0.2(|c| - 7)) is 1 at ±7, so there is no jump at the edge. For example, c
		// = 2 becomes about 0.74.
		if (Math.abs(c) <= 7D) {
			// dampen low deviations so dial doesn't plunge too fast.
			c *= Math.exp(0.2D * (Math.abs(c) - 7D));
		}
		return c;
	}

	/**
	 * Computed ideal base scale for a given screen size.
	 * The scaling is such that the ideal size will not
	 * overflow the screen bounds.
	 */
	public static double minScale(int width, int height, int index, int screenIndex)
	{
		int widths[];
		int heights[];
		if (screenIndex == 0) {
			widths = SizeTables.primaryWidths;
			heights = SizeTables.primaryHeights;
		}
		else {
			widths = SizeTables.secondaryWidths;
			heights = SizeTables.secondaryHeights;
		}
		double widthRatio = (double)width / widths[index];
		double heightRatio = (double)height / heights[index];
		return (widthRatio <= heightRatio) ? widthRatio : heightRatio;
	}

	/**
	 * Returns which set of scale is to considered most ideal.
	 */
	public static int indexFor(int width, int height, int screenIndex)
	{
		int widths[];
		int heights[];
		if (screenIndex == 0) {
			widths = SizeTables.primaryWidths;
			heights = SizeTables.primaryHeights;
		}
		else {
			widths = SizeTables.secondaryWidths;
			heights = SizeTables.secondaryHeights;
		}
		// start with largest index.
		int idx = heights.length - 1;
		// take first index if it fits.
		for (int i = 0; i < widths.length; i++)
		{
			if ((width <= widths[i]) && (height <= heights[i]))
			{
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * Apply ideal scale and screen-specific scale to a region.
	 */
	public static void applyScale(Region region, double baseScale, int baseIndex, int screenIndex)
	{
		int widths[];
		// get the widths for this orientation to get screen ratio.
		if (screenIndex == 0) {
			widths = SizeTables.primaryWidths;
		}
		else {
			widths = SizeTables.secondaryWidths;
		}
		// compute screen ratio.
		double screenRatio = (double)widths[baseIndex] / widths[2];
		// compute new left, right, top, bottom.
		int left =    (int) Math.round(baseScale * screenRatio * region.getLeft());
		int right =   (int) Math.round(baseScale * screenRatio * region.getRight());
		int top =     (int) Math.round(baseScale * screenRatio * region.getTop());
		int bottom =  (int) Math.round(baseScale * screenRatio * region.getBottom());
		double offX = (baseScale * screenRatio * region.getOffsetX());
		double offY = (baseScale * screenRatio * region.getOffsetY());

		region.setBounds(left, right, top, bottom);
		region.setOffset(offX, offY);
	}
	
	/**
	 * Returns an array which contains how much off-center a width
	 * and height is relative to the screen it's centered on.
	 */
	public static int[] centerOffsets(int width, int height, int baseIndex,
			double baseScale, int screenIndex)
	{
		int retval[] = new int[2];
		int widths[];
		int heights[];
		if (screenIndex == 0) {
			widths = SizeTables.primaryWidths;
			heights = SizeTables.primaryHeights;
		}
		else {
			widths = SizeTables.secondaryWidths;
			heights = SizeTables.secondaryHeights;
		}
		int scaledWidth = (int) Math.round(widths[baseIndex] * baseScale);
		int scaledHeight = (int) Math.round(heights[baseIndex] * baseScale);
		// Integer division truncates. Example: a height of 1920 and a scaled height of 1800 give
		// 60. The result is negative when the scaled size exceeds the screen.
		retval[0] = (width - scaledWidth) / 2;
		retval[1] = (height - scaledHeight) / 2;
		return retval;
	}
}
