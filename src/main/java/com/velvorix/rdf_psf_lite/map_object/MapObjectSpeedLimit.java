/*
 * Stores a link id and two int values on a MapObject. The constructor passes the tile key, and the
 * loader that comes last in its argument list, to the superclass.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapObjectSpeedLimit extends MapObject
{
	public long linkId;
	public int fromRefSpdLimit;
	public int toRefSpdLimit;
	
	public MapObjectSpeedLimit(long tiledKey, long linkId, int fromRefSpdLimit, int toRefSpdLimit, LayerTileLoader layerTileLoader)
	{
		super(tiledKey, layerTileLoader);
		this.linkId = linkId;
		this.fromRefSpdLimit = fromRefSpdLimit;
		this.toRefSpdLimit = toRefSpdLimit;
	}
}
