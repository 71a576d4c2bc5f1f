/*
 * Creates a MapObjectCondition subtype with no state or behavior of its own; the constructor
 * forwards all six arguments unchanged to the superclass.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapObjectConditionTransport extends MapObjectCondition
{
	public MapObjectConditionTransport(long tiledKey, long conditionID, int featureTypeNum, int seqNum, int atRef, LayerTileLoader layerTileLoader)
	{
		super(tiledKey,conditionID, featureTypeNum, seqNum, atRef, layerTileLoader);
	}
}
