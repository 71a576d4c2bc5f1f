package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

/**
 * Base object of rendering on the map or finding clickable elements by computing the distance
 * to a (click) point.
 * @see MapDisplayObject
 * @see MapDisplayObjectPoint
 * @see MapDisplayObjectPolyline
 */
public class MapObject {
	
	public long tiledKey;
	public LayerTileLoader layer;
	
	public MapObject(long tiledKey, LayerTileLoader layer) {
		this.tiledKey = tiledKey;
		this.layer = layer;
	}
	
	/**
	 * Requires a non-null layer; objects built with a null layer throw NullPointerException here.
	 */
	public long getTileId() {
		return layer.getTileIdFromTileKey(tiledKey);
	}

}
