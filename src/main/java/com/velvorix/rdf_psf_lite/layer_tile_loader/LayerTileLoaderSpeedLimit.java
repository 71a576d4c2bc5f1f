/*
 * Loads per-link speed limits for a tile range into MapObjectSpeedLimit objects, one per row. The
 * query is prepared once and rebound for every call. Limits whose unit is M are converted with
 * KPH_TO_MPH before the objects are built.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectSpeedLimit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderSpeedLimit extends LayerTileLoaderAttribute {
private PreparedStatement readStmt;
	
	@Override
	public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception {
		ArrayList<MapObject> objects = new ArrayList<MapObject>();
		if (this.readStmt==null) {
			this.readStmt = map.prepareForAnyDB("select tiled_key, link_id, from_ref_speed_limit, to_ref_speed_limit, speed_limit_unit from "+this.tableName+" "+
				"where tiled_key between ? and ?");
		}
		
		this.readStmt.setLong(1, getMinTiledKey(minTileId));
		this.readStmt.setLong(2, getMaxTiledKey(maxTileId));
		try (ResultSet rs = this.readStmt.executeQuery()) {
			while (rs.next()) {
				long tiledKey = rs.getLong(1);
				long linkId = rs.getLong(2);
				int fromRefSpdLimit = rs.getInt(3);
				int toRefSpdLimit = rs.getInt(4);
				
				String speedLimitUnit = rs.getString(5); if (speedLimitUnit==null) speedLimitUnit="";
				// For unit M, both limits are multiplied by KPH_TO_MPH and rounded; for example,
				// 100 becomes 62. A null or any other unit leaves the values unchanged.
				if(speedLimitUnit.equalsIgnoreCase("M")){
					fromRefSpdLimit=(int) Math.round(fromRefSpdLimit * KPH_TO_MPH);
					toRefSpdLimit=(int) Math.round(toRefSpdLimit * KPH_TO_MPH);
				}
				
				objects.add(new MapObjectSpeedLimit(tiledKey, linkId, fromRefSpdLimit, toRefSpdLimit, this));
			}
		}
		return objects;
	}

	/**
	 * Kilometres-per-hour to miles-per-hour factor used by the conversion above.
	 */
	private static double KPH_TO_MPH = 0.621371192;

}
