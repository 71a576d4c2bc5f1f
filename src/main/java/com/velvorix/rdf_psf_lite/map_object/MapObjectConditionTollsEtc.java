/*
 * Condition type with no state of its own; the constructor forwards every argument to
 * MapObjectCondition, which does not keep conditionId.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapObjectConditionTollsEtc extends MapObjectCondition {
	public MapObjectConditionTollsEtc(long tiledKey, long conditionId, int featureTypeNum, int seqNum, int atRef, LayerTileLoader layer) {
		super(tiledKey, conditionId, featureTypeNum, seqNum, atRef, layer);
	}
}
