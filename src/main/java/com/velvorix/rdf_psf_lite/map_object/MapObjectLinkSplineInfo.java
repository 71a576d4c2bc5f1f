/*
 * Turns comma-separated control-point strings into cubic curve data at construction. Each of the
 * eight strings is split into integers, and each integer is offset by minHPX (Lon strings) or
 * minHPY (Lat strings). The results fill bezierCurves, one row per curve. All parsing happens in
 * the constructor; the fields i, st and el serve only as scratch state for it.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

import java.util.StringTokenizer;

public class MapObjectLinkSplineInfo extends MapObject
{
	public long linkID;
	public int minHPX;
	public int minHPY;
	public int minHPZ;
	public int numCurves;
	public String cp0LonArray;
	public String cp0LatArray;
	public String cp1LonArray;
	public String cp1LatArray;
	public String cp2LonArray;
	public String cp2LatArray;
	public String cp3LonArray;
	public String cp3LatArray;
	public int[] cp0_x;
	public int[] cp0_y;
	public int[] cp1_x;
	public int[] cp1_y;
	public int[] cp2_x;
	public int[] cp2_y;
	public int[] cp3_x;
	public int[] cp3_y;

	public double bezierCurves[][];
	
	int i;
	StringTokenizer st;
	String el;

	public MapObjectLinkSplineInfo(long tiledKey, LayerTileLoader layerTileLoader, long linkID, int numCurves, int minHPX, int minHPY, int minHPZ, String cp0LonArray, String cp0LatArray, String cp1LonArray,
			String cp1LatArray, String cp2LonArray, String cp2LatArray, String cp3LonArray, String cp3LatArray)
	{
		super(tiledKey, layerTileLoader);
		this.linkID = linkID;
		this.numCurves = numCurves;
		this.minHPX = minHPX;
		this.minHPY = minHPY;
		this.minHPZ = minHPZ;
		this.cp0LonArray = cp0LonArray;
		this.cp0LatArray = cp0LatArray;
		this.cp1LonArray = cp1LonArray;
		this.cp1LatArray = cp1LatArray;
		this.cp2LonArray = cp2LonArray;
		this.cp2LatArray = cp2LatArray;
		this.cp3LonArray = cp3LonArray;
		this.cp3LatArray = cp3LatArray;
		
		// With numCurves zero or negative nothing is allocated, so every cp array and bezierCurves
		// stay null.
		if(numCurves > 0)
		{
			cp0_x = new int[numCurves];
			cp0_y = new int[numCurves];
			cp1_x = new int[numCurves];
			cp1_y = new int[numCurves];
			cp2_x = new int[numCurves];
			cp2_y = new int[numCurves];
			cp3_x = new int[numCurves];
			cp3_y = new int[numCurves];
			
			// Tokens fill the array from index 0, and the same rules hold for the seven loops
			// below. A token that is not a plain integer throws NumberFormatException, and more
			// tokens than numCurves throw ArrayIndexOutOfBoundsException. Fewer tokens leave the
			// trailing entries at 0, without the offset.
			st = new StringTokenizer(cp0LonArray, ",");
			i = 0;
			while(st.hasMoreTokens())
			{
				el = st.nextToken();
				cp0_x[i] = Integer.valueOf(el) + minHPX;
				i++;
			}
			st = new StringTokenizer(cp0LatArray, ",");
			i = 0;
			while(st.hasMoreTokens())
			{
				el = st.nextToken();
				cp0_y[i] = Integer.valueOf(el) + minHPY;
				i++;
			}
			
			st = new StringTokenizer(cp1LonArray, ",");
			i = 0;
			while(st.hasMoreTokens())
			{
				el = st.nextToken();
				cp1_x[i] = Integer.valueOf(el) + minHPX;
				i++;
			}
			st = new StringTokenizer(cp1LatArray, ",");
			i = 0;
			while(st.hasMoreTokens())
			{
				el = st.nextToken();
				cp1_y[i] = Integer.valueOf(el) + minHPY;
				i++;
			}
			
			st = new StringTokenizer(cp2LonArray, ",");
			i = 0;
			while(st.hasMoreTokens())
			{
				el = st.nextToken();
				cp2_x[i] = Integer.valueOf(el) + minHPX;
				i++;
			}
			st = new StringTokenizer(cp2LatArray, ",");
			i = 0;
			while(st.hasMoreTokens())
			{
				el = st.nextToken();
				cp2_y[i] = Integer.valueOf(el) + minHPY;
				i++;
			}
			
			st = new StringTokenizer(cp3LonArray, ",");
			i = 0;
			while(st.hasMoreTokens())
			{
				el = st.nextToken();
				cp3_x[i] = Integer.valueOf(el) + minHPX;
				i++;
			}
			st = new StringTokenizer(cp3LatArray, ",");
			i = 0;
			while(st.hasMoreTokens())
			{
				el = st.nextToken();
				cp3_y[i] = Integer.valueOf(el) + minHPY;
				i++;
			}
			
			// Each row is laid out as x0, y0, x1, y1, x2, y2, x3, y3, with every value divided by
			// 1e7. For example, token 250 with minHPX 1000000 gives cp0_x 1000250 and
			// bezierCurves[i][0] 0.100025.
			bezierCurves = new double[numCurves][8];
			for(i=0; i < numCurves; i++)
			{
				bezierCurves[i][ 0] = cp0_x[i] / 1e7;
				bezierCurves[i][ 1] = cp0_y[i] / 1e7;
				bezierCurves[i][ 2] = cp1_x[i] / 1e7;
				bezierCurves[i][ 3] = cp1_y[i] / 1e7;
				bezierCurves[i][ 4] = cp2_x[i] / 1e7;
				bezierCurves[i][ 5] = cp2_y[i] / 1e7;
				bezierCurves[i][ 6] = cp3_x[i] / 1e7;
				bezierCurves[i][ 7] = cp3_y[i] / 1e7;
			}
		}
	}

}
