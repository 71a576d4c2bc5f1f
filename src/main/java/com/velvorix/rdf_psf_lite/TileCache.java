/*
 * Holds the loaded map objects of each layer tile in one map keyed by layer and tile id. Every
 * access synchronizes on the cache itself, so a caller that locks the same instance can make
 * several calls atomic.
 */
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.util.HashMap;
import java.util.List;

public class TileCache
{
	private java.util.Map<Long,List<MapObject>> tileCache = new HashMap<Long,List<MapObject>>(5000);

	public List<MapObject> getMapObjects(LayerTileLoader layer, long tileId)
	{
		long key = getKey(layer, tileId);
		synchronized (this)
		{
			return tileCache.get(key);
		}
	}

	public static long getKey(LayerTileLoader layer, long tileId)
	{
		// Shifts the layer's unique id left by 32 bits and ORs in the tile id.
		return layer.layerUniqueId << 32 | tileId;
	}

	public void cacheTile(LayerTileLoader layer, long tileId, List<MapObject> tile)
	{
		long key = getKey(layer, tileId);
		synchronized (this)
		{
			boolean replace = tileCache.containsKey(key);
			if (!replace)
				checkCacheSize();
			tileCache.put(key, tile);
		}
	}

	private void checkCacheSize()
	{
		// the cache size is not limited
	}

	public void clear()
	{
		synchronized (this)
		{
			tileCache.clear();
		}
	}
}
