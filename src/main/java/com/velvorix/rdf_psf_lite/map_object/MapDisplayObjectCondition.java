/*
 * Abstract base for condition objects at one lat/lon with no feature type or name, keeping a
 * sequence number, a feature type number and an at-reference value.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public abstract class MapDisplayObjectCondition extends MapDisplayObject
{
	public int seqNum;
	public int featureTypeNum;
	public int atRef;

	public MapDisplayObjectCondition(long keyInRawTileInHashMap, long conditionId, int featureTypeNum, int seqNum, int atRef, LayerTileLoader layer, double lat, double lon)
	{
		super(keyInRawTileInHashMap, new double[]{lat, lon}, null, layer, null);
		this.seqNum = seqNum;
		this.atRef = atRef;
		this.featureTypeNum = featureTypeNum;
		// Replaces the two-element array given to super with a lat, lon, 0 triple, matching the
		// triple layout the base class reads.
		this.latLonZ = new double[]{lat, lon, 0};
	}
}
