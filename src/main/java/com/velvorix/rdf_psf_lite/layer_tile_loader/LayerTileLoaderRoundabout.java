/*
 * Reads roundabout attributes for a range of tiles, wrapping each row's tiled key and min_link_id
 * in a MapObjectRoundabout. The statement is prepared on the first call, cached in readStmt and
 * reused. Rows come back ordered by tiled key, and a null min_link_id reads as 0.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectRoundabout;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderRoundabout extends LayerTileLoaderAttribute
{
	private PreparedStatement readStmt;

	@Override
	public List<MapObject> readTileObjects(Map aMap, long iMinTileId, long iMaxTileId) throws Exception {
		List<MapObject> objectArray = new ArrayList<>();

		if (readStmt == null)
			readStmt = aMap.prepareForAnyDB("select tiled_key, min_link_id from "+tableName+" "+
			                               "where tiled_key between ? and ? order by tiled_key");
		readStmt.setLong(1, getMinTiledKey(iMinTileId));
		readStmt.setLong(2, getMaxTiledKey(iMaxTileId));

		try (ResultSet rs = readStmt.executeQuery()) 
		{
            while (rs.next())
            {
                long tiledKey = rs.getLong(1);
                int minLinkId = rs.getInt(2);
                objectArray.add(new MapObjectRoundabout(tiledKey, this, minLinkId));
		    }
		}
		return objectArray;
	}
}
