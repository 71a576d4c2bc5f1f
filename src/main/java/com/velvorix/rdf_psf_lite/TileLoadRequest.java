/*
 * Holds one queued tile load: the layer and the first requiredTileIds entries of the id array.
 */
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class TileLoadRequest
{
	public long[] requiredTileId;
	public int requiredTileIds;
	public LayerTileLoader requiredLayer;

	public TileLoadRequest(long[] requiredTileId, int requiredTileIds, LayerTileLoader requiredLayer)
	{
		this.requiredTileId = requiredTileId;
		this.requiredTileIds = requiredTileIds;
		this.requiredLayer = requiredLayer;
	}
}
