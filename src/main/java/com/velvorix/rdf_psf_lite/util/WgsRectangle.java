/*
 * Holder of four WGS84 degree bounds, passed to the constructor in west, north, east, south order.
 */
package com.velvorix.rdf_psf_lite.util;

/**
 * Rectangle in WGS84 degrees.
 */
public class WgsRectangle
{
	public double west;
	public double north;
	public double east;
	public double south;

	public WgsRectangle(double west, double north, double east, double south)
	{
		this.west = west;
		this.north = north;
		this.east = east;
		this.south = south;
	}
}
