/*
 * Loads the TMC codes attached to each tiled key in a tile range and produces one
 * MapObjectLinkTmcs per row, in key order. The query is prepared on the first call and reused
 * afterwards.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectLinkTmcs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderTmc extends LayerTileLoaderAttribute {
	private PreparedStatement readStmt;
	
	@Override
	public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception {
		List<MapObject> objects = new ArrayList<MapObject>();
		
		if (this.readStmt==null) {
			this.readStmt = map.prepareForAnyDB("select tiled_key, tmcs from "+this.tableName+" "+
				"where tiled_key between ? and ? order by tiled_key");
		}
		
		this.readStmt.setLong(1, getMinTiledKey(minTileId));
		this.readStmt.setLong(2, getMaxTiledKey(maxTileId));
		
		try (ResultSet rs = this.readStmt.executeQuery()) {
			while (rs.next()) {
				long tiledKey = rs.getLong(1);
				// The tmcs column is a comma-separated list split without trimming, so any spaces
				// stay in the codes. A null value throws here.
				String[] tmcs = rs.getString(2).split(",");
				objects.add(new MapObjectLinkTmcs(tiledKey, this, tmcs));
			}
		}
		
		return objects;
	}
}
