/*
 * Stores an int array on a MapObject; the constructor keeps the caller's array reference rather
 * than a copy.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapObjectRoadAdmin extends MapObject
{
	public int[] order01289leftRight;

	public MapObjectRoadAdmin(long tiledKey, LayerTileLoader layerTileLoader, int[] order01289leftRight) {
		super(tiledKey, layerTileLoader);
		this.order01289leftRight = order01289leftRight; 
	}
}
