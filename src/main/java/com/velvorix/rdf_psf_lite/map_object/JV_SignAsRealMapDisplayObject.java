/*
 * A point map object that stores a condition id and two file names alongside the position, feature
 * type, layer and name kept by the point base class. It adds no behavior of its own.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class JV_SignAsRealMapDisplayObject extends MapDisplayObjectPoint
{
	public int conditionId;
	public String sarFileName;
	public String jvFileName;

	public JV_SignAsRealMapDisplayObject(long keyInRawTileInHashMap, int conditionId, double[] dLatLonZ, FeatureType featureType, LayerTileLoader layer, String name, String sarFileName, String jvFileName)
	{
		super(keyInRawTileInHashMap, dLatLonZ, featureType, layer, name);
		this.conditionId = conditionId;
		this.sarFileName = sarFileName;
		this.jvFileName = jvFileName;
	}

}
