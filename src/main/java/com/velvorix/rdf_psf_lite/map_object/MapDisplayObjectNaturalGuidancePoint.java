/*
 * A natural guidance point tied to an association id and a link id, measuring its own distance to
 * a query position.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapDisplayObjectNaturalGuidancePoint extends MapDisplayObjectPoint
{
	public int assoId;
	public int linkId;

	public MapDisplayObjectNaturalGuidancePoint(long keyInRawTileInHashMap, int assoId, int linkId, double[] dLatLonZ, FeatureType featureType, LayerTileLoader layer, String name)
	{
		super(keyInRawTileInHashMap, dLatLonZ, featureType, layer, name);
		this.assoId = assoId;
		this.linkId = linkId;
	}

	/**
	 * Planar distance in degrees, with the longitude difference scaled by the cosine of the query
	 * latitude. At latitude 0, offsets of 0.3 degrees in longitude and 0.4 in latitude give 0.5.
	 */
	public double distanceTo(double dLon, double dLat, boolean bTreatPolygonAsLine) throws Exception
	{
		double dGridSizeXReduction = Math.abs(Math.cos(dLat * Math.PI/180));
		final double dRed2 = dGridSizeXReduction * dGridSizeXReduction;
		double dMinDist2 = Double.MAX_VALUE;

		// quadratic distance to the point
		double dLat1 = latLonZ[0], dLon1 = latLonZ[1];
		dMinDist2 = (dLon-dLon1)*(dLon-dLon1)*dRed2 + (dLat-dLat1)*(dLat-dLat1); 
		return (Math.sqrt(dMinDist2));
	}
}
