/*
 * Carries a string array, stored by reference exactly as passed, alongside the tile key and loader
 * held by MapObject.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapObjectLinkTmcs extends MapObject
{
	public String[] tmcs;
	
	public MapObjectLinkTmcs(long tiledKey, LayerTileLoader layerTileLoader, String[] tmcs)
	{
		super(tiledKey, layerTileLoader);
		this.tmcs = tmcs;
	}

}
