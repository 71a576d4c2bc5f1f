/*
 * A display object with a single coordinate. distanceTo measures a flat distance in degrees to its
 * one lat/lon pair, with longitude scaled for latitude. The bounding box is a small fixed square
 * around the point, and render draws it only when POI drawing is enabled.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.renderer.MDContext;

public class MapDisplayObjectPoint extends MapDisplayObject {

    public MapDisplayObjectPoint(long tiledKey, double[] latLonZ, FeatureType featureType, LayerTileLoader layer, String name)
    {
    	super(tiledKey,  latLonZ, featureType, layer, name);
    }

    public MapDisplayObjectPoint(double[] dLatLonZ, String name)
    {
    	// Creates a point with tile key -1 and no feature type or layer.
    	this(-1l, dLatLonZ, null, null, name);
    }

	@Override
	public double distanceTo(double dLon, double dLat, boolean treatPolygonAsLine) throws Exception
	{
        // Longitude differences are scaled by cos(latitude of the query point). For example, at
        // 60° the factor is 0.5, so 1° of longitude counts like 0.5° of latitude.
        double dGridSizeXReduction = Math.abs(Math.cos(dLat * Math.PI / 180));
        double dRed2 = dGridSizeXReduction * dGridSizeXReduction;
        double dMinDist2 = Double.MAX_VALUE;
        double dLat1 = latLonZ[0], dLon1 = latLonZ[1];
        dMinDist2 = (dLon - dLon1)*(dLon - dLon1)*dRed2 + (dLat - dLat1)*(dLat - dLat1);
        return Math.sqrt(dMinDist2);
	}

    public double[] getBoundingBox()
    {
    	// Built on first use and then cached. The order is minLon, maxLon, minLat, maxLat, each
    	// 0.0001° from the point.
    	if (bbox == null)
    		bbox = new double[] {latLonZ[1] - 0.0001, latLonZ[1] + 0.0001,
    							 latLonZ[0] - 0.0001, latLonZ[0] + 0.0001};
    	return bbox;
    }

	@Override
	public void render(MDContext context) throws Exception
	{
		if (!context.renderSettings.drawPois) return;
		// The feature type's displayOrder serves as the importance of the label.
		int nameImportance = featureType.displayOrder;
		context.renderPoint(latLonZ[0], latLonZ[1], 0, 0, 0, 0, 0, true,
				featureType.pointOrLineColor, featureType.textColor, featureType.stroke, name, nameImportance, null);
	}

	

}
