package com.allaro.timbre.tuning;

/**
 * Three size tiers, smallest first. The secondary tables are the primary ones with width and
 * height swapped. Ratios are against the largest width, so 480/1680 ≈ 0.286.
 */
public final class SizeTables
{
	// width limits per screen size.
	public final static int    primaryWidths[]
	   = new int[]{ 480,840,1680 };
	// height limits per screen size.
	public final static int    primaryHeights[]
	   = new int[]{ 800,1400,2800 };
	// width limits per screen size.
	public final static int    secondaryWidths[]
	   = new int[]{ 800,1400,2800 };
	// height limits per screen size.
	public final static int    secondaryHeights[]
	   = new int[]{ 480,840,1680 };

	// scale ratios per screen size.
	public final static double ratios[]
	   = new double[]{ (480D / 1680D),(840D / 1680D), 1D };
}
