/*
 * A cartographic area polygon identified by a carto id and a face id, otherwise relying on the
 * polygon base class.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapDisplayObjectCartoPolygon extends MapDisplayObjectPolygon
{
	public int cartoId;
	public int faceId;

	public MapDisplayObjectCartoPolygon(long keyInRawTileInHashMap, int cartoId, int faceId, double[] dLatLonZ, boolean[] pointStartsAnInvisibleLine, FeatureType featureType, LayerTileLoader layer, String name)
	{
		super(keyInRawTileInHashMap, dLatLonZ, pointStartsAnInvisibleLine, featureType, layer, name);
		this.cartoId = cartoId;
		this.faceId = faceId;
	}

	 /**
	  * Yields text such as "cartoId=12,faceId=3" to identify the polygon.
	  */
	 protected String getIdString()
	 {
		 return "cartoId=" + cartoId + ",faceId=" + faceId;
	 }
}
