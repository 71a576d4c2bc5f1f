package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

/**
 * Can be used to render additional information for a feature on the map, namely a sign sign.
 */
public class MapObjectConditionSignSig extends MapObjectCondition {
	/**
	 * Marks a sign condition; it adds no fields.
	 */
	public MapObjectConditionSignSig(long tiledKey, long conditionId, int featureTypeNum, int seqNum, int atRef, LayerTileLoader layer) {
		super(tiledKey, conditionId, featureTypeNum, seqNum, atRef, layer);
	}

}
