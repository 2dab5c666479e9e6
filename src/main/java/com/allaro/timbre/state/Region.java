/*
 * Holds an integer rectangle with a fractional offset; width and height are cached from the bounds
 * and recomputed only in the constructors and setBounds.
 */
package com.allaro.timbre.state;

public class Region
{
	private int       left = 0;
	private int       right = 0;
	private int       top = 0;
	private int       bottom = 0;
	private int       width;
	private int       height;
	private double    offsetX = 0D;
	private double    offsetY = 0D;
	
	/**
	 * With every default field at zero, the size comes out as 0 by 0.
	 */
	public Region()
	{
		computeSize();
	}
	
	public Region(int left, int right, int top, int bottom)
	{
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		this.offsetX = 0D;
		this.offsetY = 0D;
		computeSize();
	}
	
	public Region(int left, int right, int top, int bottom, double offsetX, double offsetY)
	{
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		computeSize();
	}
	
	/**
	 * Width and height are plain differences, so right below left gives a negative width, e.g.
	 * left 10 and right 4 give -6.
	 */
	synchronized private void computeSize()
	{
		this.width = (right - left);
		this.height = (bottom - top);
	}

	public int getLeft()
	{
		return left;
	}
	
	/**
	 * Offsets are kept apart from the bounds and do not change the cached size.
	 */
	synchronized public void setOffset(double offsetX, double offsetY)
	{
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	synchronized public void setBounds(int left, int right, int top, int bottom)
	{
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		computeSize();
	}

	public int getRight()
	{
		return right;
	}
	
	public int getTop()
	{
		return top;
	}
	
	public int getBottom()
	{
		return bottom;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public double getOffsetX()
	{
		return offsetX;
	}

	public double getOffsetY()
	{
		return offsetY;
	}
}
