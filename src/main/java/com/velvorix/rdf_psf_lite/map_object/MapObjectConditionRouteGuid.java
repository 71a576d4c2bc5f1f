package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

/**
 * Can be used to render additional information for a feature on the map. Guidance information
 * that should be returned on a route. E.g: Arrive right when on a motorway.
 */
public class MapObjectConditionRouteGuid extends MapObjectCondition {
	/**
	 * Adds no state; it only marks a route-guidance condition.
	 */
	public MapObjectConditionRouteGuid(long tiledKey, long conditionId, int featureTypeNum, int seqNum, int atRef, LayerTileLoader layer) {
		super(tiledKey, conditionId, featureTypeNum, seqNum, atRef, layer);
	}
}
