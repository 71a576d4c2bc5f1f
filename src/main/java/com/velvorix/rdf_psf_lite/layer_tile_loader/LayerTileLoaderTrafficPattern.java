/*
 * Loads traffic pattern rows for a tile range into MapObjectTrafficPatternInfo objects, in
 * tiled-key order. Each row holds functional class, average speed and travel direction. It also
 * holds, for the from and to directions separately, an availability flag and one value per
 * weekday. The query is prepared once and reused, and columns are read by name rather than
 * position.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectTrafficPatternInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderTrafficPattern extends LayerTileLoaderAttribute {
	private PreparedStatement readStmt;

	@Override
	public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception {
		if (this.readStmt==null) {
			String sql = "SELECT TILED_KEY, FUNCTIONAL_CLASS, AVG_SPEED, TRAVEL_DIRECTION, "
					+ "       F_INFO_AVAILABLE, F_MONDAY, F_TUESDAY, F_WEDNESDAY, F_THURSDAY, F_FRIDAY, F_SATURDAY, F_SUNDAY,"
					+ "       T_INFO_AVAILABLE, T_MONDAY, T_TUESDAY, T_WEDNESDAY, T_THURSDAY, T_FRIDAY, T_SATURDAY, T_SUNDAY "
					+ "FROM " + this.tableName + " "
					+ "WHERE TILED_KEY BETWEEN ? AND ? ORDER BY TILED_KEY";
			this.readStmt=map.prepareForAnyDB(sql);
		}
		
		this.readStmt.setLong(1, getMinTiledKey(minTileId));
		this.readStmt.setLong(2, getMaxTiledKey(maxTileId));
		List<MapObject> objects = new ArrayList<MapObject>();
		
		try (ResultSet rs = this.readStmt.executeQuery()) {
			while (rs.next()) {
				// Because columns are read by name, the order of the select list does not affect
				// this code.
				long tiledKey = rs.getLong("TILED_KEY");
				int functionalClass = rs.getInt("FUNCTIONAL_CLASS");
				int avgSpeed = rs.getInt("AVG_SPEED");
				// Only the first character of the direction is kept; a null or empty value throws.
				char travelDir = rs.getString("TRAVEL_DIRECTION").charAt(0);
				// The flag is true only for exactly Y after trimming, so a lowercase y counts as
				// false. A null value throws.
				boolean fromInfoAvailable = rs.getString("F_INFO_AVAILABLE").trim().equals("Y");
				// Both weekday arrays run from Sunday at index 0 to Saturday at index 6. This
				// differs from the Monday-first order of the select list.
				int[] fromWeekday = new int[7];
				fromWeekday[0] = rs.getInt("F_SUNDAY");
				fromWeekday[1] = rs.getInt("F_MONDAY");
				fromWeekday[2] = rs.getInt("F_TUESDAY");
				fromWeekday[3] = rs.getInt("F_WEDNESDAY");
				fromWeekday[4] = rs.getInt("F_THURSDAY");
				fromWeekday[5] = rs.getInt("F_FRIDAY");
				fromWeekday[6] = rs.getInt("F_SATURDAY");
				boolean toInfoAvailable = rs.getString("T_INFO_AVAILABLE").trim().equals("Y");
				int[] toWeekday = new int[7];
				toWeekday[0] = rs.getInt("T_SUNDAY");
				toWeekday[1] = rs.getInt("T_MONDAY");
				toWeekday[2] = rs.getInt("T_TUESDAY");
				toWeekday[3] = rs.getInt("T_WEDNESDAY");
				toWeekday[4] = rs.getInt("T_THURSDAY");
				toWeekday[5] = rs.getInt("T_FRIDAY");
				toWeekday[6] = rs.getInt("T_SATURDAY");

				objects.add(new MapObjectTrafficPatternInfo(tiledKey, this,
						functionalClass, avgSpeed, travelDir,
						fromInfoAvailable, fromWeekday,
						toInfoAvailable, toWeekday));
			}
		}
		
		return objects;
	}
}
