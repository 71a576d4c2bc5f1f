package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.renderer.MDContext;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class MapDisplayObjectPolygon extends MapDisplayObject {

    /**
     * One flag per vertex; a true flag marks the segment from that vertex to the next as not
     * drawn.
     */
    public boolean[] pointStartsAnInvisibleLine; // same length as latLonZ/3
    
    // If this is set, ring will be used (including outer ring as first element)
    public List<CompilableMapObject> rings;

    public MapDisplayObjectPolygon(long tiledKey, double[] latLonZ, boolean[] pointStartsAnInvisibleLine, FeatureType featureType, LayerTileLoader layer, String name)
    {
    	super(tiledKey, latLonZ, featureType, layer, name);
        this.pointStartsAnInvisibleLine = pointStartsAnInvisibleLine;
    }

    public MapDisplayObjectPolygon(long tiledKey, double[] latLonZ, List<CompilableMapObject> rings, FeatureType featureType, LayerTileLoader layer, String name)
    {
    	super(tiledKey, latLonZ, featureType, layer, name);
        this.rings = rings;
    }

    public MapDisplayObjectPolygon(double[] dLatLonZ, String name)
    {
    	// All invisible-line flags start false, so every edge is drawn.
    	this(-1l, dLatLonZ, new boolean[dLatLonZ.length / 3], null, null, name);
    }

	@Override
	public void render(MDContext context) throws Exception
	{
		if (!context.renderSettings.drawAreas) return;
		// In aggregatePixel mode, polygons without inner rings are rendered aggregated
		if (context.aggregatePixel != 0 && rings == null)
			context.renderPolygonAggregated(this,
					context.renderSettings.areaBoundaries ? featureType.pointOrLineColor : null,
					context.renderSettings.fillAreas && featureType.fillColor != null ? featureType.fillColor : null,
					featureType.textColor, featureType.stroke, name, featureType.displayOrder);
		else
			context.renderPolygon(this,
				context.renderSettings.areaBoundaries ? featureType.pointOrLineColor : null,
				context.renderSettings.fillAreas && featureType.fillColor != null ? featureType.fillColor : null,
						featureType.textColor, featureType.stroke, name, featureType.displayOrder);
	}

	@Override
	public double distanceTo(double dLon, double dLat, boolean treatPolygonAsLine) throws Exception
	{
        // Longitude is scaled by cos(latitude) of the query point so both axes are in comparable
        // units; distances come out in latitude degrees.
        double dGridSizeXReduction = Math.abs(Math.cos(dLat * Math.PI / 180));
        double dRed2 = dGridSizeXReduction * dGridSizeXReduction;
        double dMinDist2 = Double.MAX_VALUE;
        if (treatPolygonAsLine)
        {
	        // Only consecutive vertices are joined; the closing edge is included only when the
	        // last vertex repeats the first.
	        for (int sh=0; sh < latLonZ.length - 3; sh+=3)
	        {
	        	double dLat1 = latLonZ[sh], dLon1 = latLonZ[sh+1], dLat2 = latLonZ[sh+3], dLon2 = latLonZ[sh+4];
	    		double s1_s2x = (dLon2 - dLon1), s1_s2y = (dLat2 - dLat1), s1_px = (dLon - dLon1), s1_py = (dLat - dLat1);
	    		// Projection parameter of the point onto the segment; 0 gives s1 and 1 gives s2. A
	    		// zero-length segment divides 0 by 0, giving NaN, which lands in the s2 branch.
	    		double t = (s1_s2x * s1_px * dRed2 + s1_s2y * s1_py) / (s1_s2x * s1_s2x * dRed2 + s1_s2y * s1_s2y);
	    		double ppx, ppy;
	    		if (t < 0)
	    		{ ppx = dLon1; ppy = dLat1; }              // closest point on line to p is s1
	    		else
	    			if (t >= 0 && t <= 1)
	    			{ ppx = dLon1 + t * s1_s2x; ppy = dLat1 + t * s1_s2y; } // closest point on line is between s1 and s2
	    			else
	    			{ ppx = dLon2; ppy = dLat2; }              // closest point on line to p is s2 
	    		double dist2 = (dLon - ppx)*(dLon - ppx)*dRed2 + (dLat - ppy)*(dLat - ppy);
	            if (dist2 < dMinDist2) dMinDist2 = dist2;
	        }
        }
        else
        {
	        // check if the point is inside the polygon; the last vertex is joined to the first, so
	        // an open ring is closed, and a closed ring adds only a zero-length edge
	        int nCrossings = 0;
	        for (int sh=0; sh < latLonZ.length; sh+=3)
	        {
	        	int next = (sh+3) % latLonZ.length;
	        	double y1 = latLonZ[sh], x1 = latLonZ[sh+1], y2 = latLonZ[next], x2 = latLonZ[next+1];
	            // Half-open test (<= on one end, > on the other), so a ray through a shared vertex
	            // counts only one of the two edges.
	            if ((y1 <= dLat && y2 > dLat) || (y1 > dLat && y2 <= dLat))
	            {
	                double vt = (dLat - y1) / (y2 - y1);
	                if (dLon < x1 + vt * (x2 - x1))
	                    nCrossings++;
	            }
	        }
	        // An odd number of crossings to the right means the point is inside, so the distance
	        // is zero.
	        if ((nCrossings & 1) == 1)
	        	return 0.0;
	        // outside: compute distance to the polygon lines, the closing edge included
	        for (int sh=0; sh < latLonZ.length; sh+=3)
	        {
	        	int next = (sh+3) % latLonZ.length;
	        	double dLat1 = latLonZ[sh], dLon1 = latLonZ[sh+1], dLat2 = latLonZ[next], dLon2 = latLonZ[next+1];
	    		double s1_s2x = (dLon2 - dLon1), s1_s2y = (dLat2 - dLat1), s1_px = (dLon - dLon1), s1_py = (dLat - dLat1);
	    		double t = (s1_s2x * s1_px * dRed2 + s1_s2y * s1_py) / (s1_s2x * s1_s2x * dRed2 + s1_s2y * s1_s2y);
	    		double ppx, ppy;
	    		if (t < 0)
	    		{ ppx = dLon1; ppy = dLat1; }              // closest point on line to p is s1
	    		else
	    			if (t >= 0 && t <= 1)
	    			{ ppx = dLon1 + t * s1_s2x; ppy = dLat1 + t * s1_s2y; } // closest point on line is between s1 and s2
	    			else
	    			{ ppx = dLon2; ppy = dLat2; }              // closest point on line to p is s2 
	    		double dist2 = (dLon - ppx)*(dLon - ppx)*dRed2 + (dLat - ppy)*(dLat - ppy);
	            if (dist2 < dMinDist2) dMinDist2 = dist2;
	        }

        }
        return Math.sqrt(dMinDist2);
	}

	/**
	 * Needs pointStartsAnInvisibleLine to be set; a polygon built with rings has none and fails
	 * here.
	 */
	public void reverseCoordList()
	// reverses the coordinate order and the invisible-line flags
	{
		double[] dLatLonZNew = new double[latLonZ.length];
	    boolean[] pointStartsAnInvisibleLineNew = new boolean[pointStartsAnInvisibleLine.length];
	    boolean[] pointStartsAnInvisibleLineNewShifted = new boolean[pointStartsAnInvisibleLine.length];
		int j = dLatLonZNew.length - 1;
		for (int i=0; i < dLatLonZNew.length/3; i++)
		{
			dLatLonZNew[i+i+i]   = latLonZ[j-2];
			dLatLonZNew[i+i+i+1] = latLonZ[j-1];
			dLatLonZNew[i+i+i+2] = latLonZ[j];
			j -= 3;
		}
		for (int i=0; i < pointStartsAnInvisibleLineNew.length; i++)
			 pointStartsAnInvisibleLineNew[i] = pointStartsAnInvisibleLine[pointStartsAnInvisibleLine.length - i - 1];
		// now shift the flags by one position, since after reversing each flag belongs to the other end of its segment
		for (int i = pointStartsAnInvisibleLineNew.length-1; i >= 0; i--)
		{
			if (i != 0)
				pointStartsAnInvisibleLineNewShifted[i-1] = pointStartsAnInvisibleLineNew[i];
			else
				pointStartsAnInvisibleLineNewShifted[pointStartsAnInvisibleLineNew.length-1] = pointStartsAnInvisibleLineNew[0];
		}
		latLonZ = dLatLonZNew;
		pointStartsAnInvisibleLine = pointStartsAnInvisibleLineNewShifted;
	}
	
	// Triangulate the poly, returns vertices of the polygon triangles, 3 consecutive vertices (lat/lon/z) represent a triangle.
	// Triangles are split further until all sides are shorter than maxTriangleSideLengthMeter.
	// Warning: For now, this method cannot handle polygons with inner rings! TODO support polygons with inner rings
	private double[] triLatLonZ;
	private double maxTriangleSideLengthMeter;
    private static boolean hugePolygonsWarned = false;
	public double[] getTriangles(double newMaxTriangleSideLengthMeter) throws Exception
	{
		// The cache is rebuilt whenever the side-length limit changes.
		if (triLatLonZ == null || newMaxTriangleSideLengthMeter !=  maxTriangleSideLengthMeter)
		{
			maxTriangleSideLengthMeter = newMaxTriangleSideLengthMeter; 
			if (this.rings != null)
			{
				// Need to convert to "normal" MapDisplayObjectPolygon, all rings as one poly
				throw new Exception("Polygons with inner rings not yet supported in OpenGL mode");
			}
			else
			{
				this.triLatLonZ = triangulate();
			}
		}
		return triLatLonZ;
	}
	
	private double[] triangulate()
	// Performance: Polygons with several 1000 coordinates and more might be slow!
	{
		long t1 = System.currentTimeMillis();
		int nPoints = latLonZ.length/3;
		// The vertices count as equal after rounding to 1e-7 degree, so a closing duplicate is
		// dropped and is not treated as a separate ear vertex.
		if (roundCoords(latLonZ[0]) == roundCoords(latLonZ[latLonZ.length-3]) && roundCoords(latLonZ[1]) == roundCoords(latLonZ[latLonZ.length-2]) && roundCoords(latLonZ[2]) == roundCoords(latLonZ[latLonZ.length-1]))
			nPoints--;  // poly is closed, last point is the same as first
		// Works on a copy because ear removal shifts vertices down inside the array.
		double[] llz = new double[latLonZ.length];
		for (int i=0; i < llz.length; i++)
			llz[i] = latLonZ[i];
		// Ear clipping: repeatedly cut off the ear whose longest edge is shortest
		List<double[]> convexPolygons = new ArrayList<double[]>();
		// A single cos factor, taken at the first vertex, is used for the whole polygon.
		final double centerGridSizeXReduction = Math.abs(Math.cos(llz[0] * Math.PI / 180));
		while (nPoints > 3)
		{
			 int lower = 0, upper = 0;
			 double minLongestEdgeLen2 = Double.MAX_VALUE;  // for ear points only: smallest length^2 of the longest triangle side found so far
			 int bestI = -1;
			 for (int i=0; i < nPoints; i++)
			 {
				 lower = i-1;
				 if (lower < 0)
					 lower += nPoints;
				 upper = i+1;
				 if (upper >= nPoints)
					 upper -= nPoints;
				 double lat0 = llz[lower*3],   lon0 = llz[lower*3+1];
				 double lat1 = llz[i*3],       lon1 = llz[i*3+1];
				 double lat2 = llz[upper*3],   lon2 = llz[upper*3+1];
				 // check if inner angle is concave or convex
				 double dx0 = (lon1 - lon0) * centerGridSizeXReduction, dy0 = lat1 - lat0,
				        dx1 = (lon2 - lon1) * centerGridSizeXReduction, dy1 = lat2 - lat1;
				 double cross = dx0 * dy1 - dx1 * dy0;
				 // Only negative cross products count as ears, so the ring is assumed to run in
				 // the direction that makes convex corners negative; a ring in the other direction
				 // finds no ears.
				 if (cross > 0)
					// inner angle, do not check / include this as an ear
					continue;
				 // Now also check all other points: If one of those is located inside the triangle, do not include the point as ear candidate
				 boolean ok = true;
				 for (int j = 0; ok && j < nPoints; j++)
				 {
					 // skip vertices of current triangle
					 if (j == lower || j == i || j == upper)
						 continue;
					 // check if point is inside triangle Lat0,Lat1,Lat2 / Lon0,Lon1,Lon2 
					 double latP = llz[j*3], lonP = llz[j*3+1];
					 // skip points outside the bounding box of the triangle
					 if ((latP < lat0 && latP < lat1 && latP < lat2) ||
					     (latP > lat0 && latP > lat1 && latP > lat2) ||
						 (lonP < lon0 && lonP < lon1 && lonP < lon2) ||
						 (lonP > lon0 && lonP > lon1 && lonP > lon2))
						 continue;
					 // Rounded duplicates of the triangle's corners (for example the closing
					 // point) must not block the ear.
					 if (roundCoords(latP) == roundCoords(lat0) && roundCoords(lonP) == roundCoords(lon0))
						// same point as a triangle vertex
						 continue;
					 if (roundCoords(latP) == roundCoords(lat1) && roundCoords(lonP) == roundCoords(lon1))
						// same point as a triangle vertex
						 continue;
					 if (roundCoords(latP) == roundCoords(lat2) && roundCoords(lonP) == roundCoords(lon2))
						// same point as a triangle vertex
						 continue;
					 double  v2x = (lonP - lon0) * centerGridSizeXReduction, v2y = latP - lat0,
					         v1x = (lon1 - lon0) * centerGridSizeXReduction, v1y = lat1 - lat0,
					         v0x = (lon2 - lon0) * centerGridSizeXReduction, v0y = lat2 - lat0;
					 double dot00 = v0x*v0x + v0y*v0y;
					 double dot01 = v0x*v1x + v0y*v1y;
					 double dot02 = v0x*v2x + v0y*v2y;
					 double dot11 = v1x*v1x + v1y*v1y;
					 double dot12 = v1x*v2x + v1y*v2y;
					 // Compute barycentric coordinates
					 double invDenom = 1 / (dot00 * dot11 - dot01 * dot01);
					 double u = (dot11 * dot02 - dot01 * dot12) * invDenom;
					 double v = (dot00 * dot12 - dot01 * dot02) * invDenom;
					 // Check if point is in triangle
					 if (u > 0.0&& v > 0.0 && u + v < 1.0)
						 // point is strictly inside triangle
						 ok = false;
				 }
				 if (ok)
				 {
					 // Remember that this triangle can be cut
					 double  dx2 = (lon2 - lon0) * centerGridSizeXReduction, dy2 = lat2 - lat0;
					 // calc length^2 of the 3 edges and get the longest of them
					 double l0 = dx0*dx0 + dy0*dy0;
					 double l1 = dx1*dx1 + dy1*dy1;
					 double l2 = dx2*dx2 + dy2*dy2;
					 // Choosing the ear whose longest edge is smallest avoids thin slivers.
					 double longestEdgeLen2 = Math.max(l0, Math.max(l1, l2));
					 if (minLongestEdgeLen2 > longestEdgeLen2)
					 {
						 minLongestEdgeLen2 = longestEdgeLen2;
						 bestI = i;
					 }
				 }
			 }
			 // Stops early; the remaining vertices are still emitted below as one triangle, so the
			 // output is incomplete.
			 if (bestI == -1)
			 {
				 // No ear found anymore
				 System.out.println("No ear found in polygon (" + getIdString() + " name=" + name + " " + latLonZ.length/3 + " points), leaving it concav -> will not render correctly in OpenGL");
				 break;		
			 }
			 {
				 // Remove the triangle and save it
				 double[] tri = new double[9];
				 for (int i=0; i < 3; i++)
				 {
					 int j = bestI + i - 1;
					 if (j < 0)
						 j += nPoints;
					 else
					 if (j >= nPoints)
						 j -= nPoints;
					 tri[3*i]   = llz[3*j];
					 tri[3*i+1] = llz[3*j+1];
					 tri[3*i+2] = llz[3*j+2];
				 }
				 convexPolygons.add(tri);
				 // Now remove center point from currentPoly
				 nPoints--;
				 // Shifts the rest of the array left by one vertex; the index wrap of the
				 // remaining points uses the new nPoints.
				 for (int j=bestI*3; j < nPoints * 3; j++)
					 llz[j] = llz[j+3];
			 }
		 }
		 // The final polygon (the triangle at the end)
		 {
			 // Takes the first three remaining vertices; after an early break these are not a full
			 // cover of what is left.
			 double[] tri = new double[9]; 
			 for (int i=0; i < 9; i++)
				tri[i] = llz[i];
			 convexPolygons.add(tri);
		 }
		 // Overview layers skip triangle subdivision
		 boolean isOverviewLayer = layer != null && ((LayerTileLoaderMapDisplay)layer).generalizeFromLayer != null;
		 // Converts metres to squared degrees as m^2 / 1e10 (10e9 = 1e10), so 1 degree counts as
		 // 100 km; 1000 m gives 1e-4 squared degrees, which is 0.01 degree. Longitude is not
		 // scaled by cos(latitude) here.
		 double maxTriangleSideLengthDegree2 = maxTriangleSideLengthMeter * maxTriangleSideLengthMeter / 10e9; 
		 for (int i=0; !isOverviewLayer && i < convexPolygons.size(); i++)
		 {
			 llz = convexPolygons.get(i);
			 // Triange arrays have 3 vertices a 3 coordinates, check whether the triangles sides are too long
	    	 double y0 = llz[0], x0 = llz[1];
	    	 double y1 = llz[3], x1 = llz[4];
	    	 double y2 = llz[6], x2 = llz[7];
	    	 double dx0 = x1-x0, dy0 = y1-y0;
	    	 double dx1 = x2-x1, dy1 = y2-y1;
	    	 double dx2 = x0-x2, dy2 = y0-y2;
	    	 double sideLen2_0 = dx0*dx0 + dy0*dy0;
	    	 double sideLen2_1 = dx1*dx1 + dy1*dy1;
	    	 double sideLen2_2 = dx2*dx2 + dy2*dy2;
			 int splitI = 0;
	    	 // Written with ! and <= so that NaN side lengths also trigger a split.
	    	 if (!(sideLen2_0 <= maxTriangleSideLengthDegree2) || !(sideLen2_1 <= maxTriangleSideLengthDegree2) || !(sideLen2_2 <= maxTriangleSideLengthDegree2))
	    	 {
	    		 // Which is the longest side?
	    		 if (sideLen2_0 >= sideLen2_1 && sideLen2_0 >= sideLen2_2)
	    			 splitI = 0;
	    		 else
	    			 if (sideLen2_1 >= sideLen2_0 && sideLen2_1 >= sideLen2_2)
	    				 splitI = 1;
	    			 else
	    				 splitI = 2;
			 }
			 else
				// Neighbouring triangles are not split along with this one, so the mesh may keep larger triangles than allowed.
				continue;
	    	 // Split the triangle at the midpoint of its longest side into two triangles
	    	 double[] tri = new double[9];
	    	 for (int ii=0; ii < 9; ii++)
	    		 tri[ii] = llz[ii];
	    	 if (splitI == 0)
	    	 {
	    		 // Create a new midpoint m of a-b, alter original triangle to be a-m-c, and create the other as m-b-c
	    		 double newY = (llz[0] + llz[3]) / 2;
	    		 double newX = (llz[1] + llz[4]) / 2;
	    		 double newZ = (llz[2] + llz[5]) / 2;
	    		 llz[3] = newY;
	    		 llz[4] = newX;
	    		 llz[5] = newZ;
	    		 tri[0] = newY;
	    		 tri[1] = newX;
	    		 tri[2] = newZ;
	    	 }
	    	 else if (splitI == 1)
	    	 {
	    		 // Create a new midpoint m of b-c, alter original triangle to be a-b-m, and create the other as a-m-c
	    		 double newY = (llz[3] + llz[6]) / 2;
	    		 double newX = (llz[4] + llz[7]) / 2;
	    		 double newZ = (llz[5] + llz[8]) / 2;
	    		 llz[6] = newY;
	    		 llz[7] = newX;
	    		 llz[8] = newZ;
	    		 tri[3] = newY;
	    		 tri[4] = newX;
	    		 tri[5] = newZ;
	    	 }
	    	 else
	    	 {
	    		 // Create a new midpoint m of c-a, alter original triangle to be a-b-m, and create the other as m-b-c
	    		 double newY = (llz[6] + llz[0]) / 2;
	    		 double newX = (llz[7] + llz[1]) / 2;
	    		 double newZ = (llz[8] + llz[2]) / 2;
	    		 llz[6] = newY;
	    		 llz[7] = newX;
	    		 llz[8] = newZ;
	    		 tri[0] = newY;
	    		 tri[1] = newX;
	    		 tri[2] = newZ;
	    	 }
	    	 // Re-check this triangle; the newly added one is checked later in the loop
	    	 convexPolygons.add(tri);
	    	 // Re-examines the shrunken triangle at the same index until it fits; a zero limit
	    	 // would keep halving and never end.
	    	 i--;
		 }
		 double[] triLatLonZ = new double[convexPolygons.size() * 9]; 
		 for (int i=0; i < convexPolygons.size(); i++)
		 {
				 double[] tri = convexPolygons.get(i);
				 for (int j=0; j < 3; j++)
				 {
					 for (int k=0; k < 3; k++)
					 {
						 triLatLonZ[i*9 + j*3 + k] = tri[j*3+k];
					 }
				 }
		 }

		long t2 = System.currentTimeMillis();
		// Only slow (over 1 s) and large (over 266 points) polygons are reported, and a dialog is
		// shown only on the first report per run.
		if (t2 - t1 > 1000 && latLonZ.length > 800)
		{
			String strLength = Integer.toString(latLonZ.length/3);
			String txt = "Warning: It took " + ((t2-t1)/1000) + " sec to triangulate poly (" + this.getIdString() + " tiledKey=" + tiledKey + " name=" + name + " " + strLength + " points)\nPlease recompile this layer to get better tile loading performance.";		
			System.out.println(txt);
			if (!hugePolygonsWarned)
			{
				JOptionPane.showMessageDialog(null, txt + "\nFurther occurences of this issue will only be logged on the console");
				hugePolygonsWarned = true;
			}
		}
		return triLatLonZ;
	}

	protected String getIdString() {
		return "(no id)";
	}

	private static long roundCoords(double d)
	// round to 1e-7 degree accuracy
	{
		// 10e6 equals 1e7, so the rounding step is 1e-7 degree.
		return Math.round(d * 10e6);
	}

}
