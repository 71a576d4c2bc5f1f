/*
 * Attaches a single int, minLinkId, to a MapObject built from the given tile key and loader.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapObjectRoundabout extends MapObject 
{
	public int minLinkId;
	
	public MapObjectRoundabout(long tiledKey, LayerTileLoader layerTileLoader, int minLinkId)
	{
		super(tiledKey, layerTileLoader);
		this.minLinkId = minLinkId;
	}
}
