/*
 * A line display object. render chooses aggregated or plain polyline drawing, depending on whether
 * the context's aggregatePixel is non-zero. distanceTo returns the smallest distance from a query
 * point to any segment, in latitude-degree units, with longitude scaled by the cosine of the query
 * latitude. The treatPolygonAsLine flag has no effect here.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.renderer.MDContext;

public class MapDisplayObjectPolyline extends MapDisplayObject {

   public MapDisplayObjectPolyline(long tiledKey, double[] latLonZ,  FeatureType featureType, LayerTileLoader layer, String name)
    {
    	super(tiledKey,  latLonZ, featureType, layer, name);
    }

    public MapDisplayObjectPolyline(double[] latLonZ, String name)
    {
    	// Creates a line with tile key -1 and no feature type or layer.
    	this(-1l, latLonZ, null, null, name);
    }

	@Override
	public void render(MDContext context) throws Exception
	{
		// Nothing is drawn when line drawing is switched off.
		if (!context.renderSettings.drawLines) return;
		// In aggregatePixel mode, lines are rendered aggregated
		if (context.aggregatePixel != 0)
			 context.renderPolyLineAggregated(this.latLonZ, this.getPointOrLineColor(), featureType.textColor, featureType.stroke, this.name, featureType.displayOrder, true, 1);
		else
			 context.renderPolyLine(this.latLonZ, this.getPointOrLineColor(), featureType.textColor, featureType.stroke, this.name, featureType.displayOrder, true, 1);
	}

	@Override
	public double distanceTo(double dLon, double dLat, boolean treatPolygonAsLine) throws Exception
	{
        double dGridSizeXReduction = Math.abs(Math.cos(dLat * Math.PI / 180));
        double dRed2 = dGridSizeXReduction * dGridSizeXReduction;
        double dMinDist2 = Double.MAX_VALUE;
        // Visits each pair of consecutive vertices (stride 3: lat, lon, z). With fewer than two
        // vertices the loop never runs, and the result is sqrt(Double.MAX_VALUE).
        for (int sh=0; sh < latLonZ.length - 3; sh+=3)
        {
        	double dLat1 = latLonZ[sh], dLon1 = latLonZ[sh+1], dLat2 = latLonZ[sh+3], dLon2 = latLonZ[sh+4];
    		double s1_s2x = (dLon2 - dLon1), s1_s2y = (dLat2 - dLat1), s1_px = (dLon - dLon1), s1_py = (dLat - dLat1);
    		// t projects the query point onto the segment in scaled space: 0 is at s1 and 1 is at
    		// s2. For example, with s1=(lon 0, lat 0), s2=(lon 2, lat 0), P=(lon 1, lat 1) and
    		// scale 1, t = 2/4 = 0.5, so the closest point is (1, 0) and the distance is 1. A
    		// zero-length segment gives t = NaN, which fails both tests below and falls through to
    		// s2.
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
            // Only squared distances are compared; the square root is taken once, at the end.
            if (dist2 < dMinDist2) dMinDist2 = dist2;
        }
        return Math.sqrt(dMinDist2);
	}

}
