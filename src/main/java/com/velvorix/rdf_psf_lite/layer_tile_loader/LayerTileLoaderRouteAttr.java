/*
 * Loads basic routing attributes for a range of tiles into MapObjectRouteBasicAttr objects, one
 * per row, in tiled-key order. On its first call, readTileObjects checks whether the table has an
 * intersection_category column and builds and prepares its query to match. It then caches that
 * statement in readStmt and reuses it afterwards. Every call only binds the tiled-key bounds for
 * minTileId..maxTileId and reruns the query.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectRouteBasicAttr;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderRouteAttr extends LayerTileLoaderAttribute {
	private PreparedStatement readStmt;
	private boolean hasIntersectionCat;

	@Override
	public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception {
		List<MapObject> objects = new ArrayList<MapObject>();

		if (this.readStmt == null) {
			// The column check runs once; the SQL fixed here stays in use for the loader's
			// lifetime. If the column is absent, the query selects a constant 0 instead, so column
			// 7 can be read the same way in both cases.
			this.hasIntersectionCat = map.tableColumnExists(this.tableName, "intersection_category");

			String sql = "select tiled_key, functional_class, speed_category, travel_direction, condition_ids, access_mask"
					+ (this.hasIntersectionCat ? ", intersection_category " : ", 0 as intersection_category ")
					+ "from " + this.tableName + " "
					+ "where tiled_key between ? and ? order by tiled_key";
			this.readStmt = map.prepareForAnyDB(sql);
		}

		this.readStmt.setLong(1, getMinTiledKey(minTileId));
		this.readStmt.setLong(2, getMaxTiledKey(maxTileId));
		try (ResultSet rs = this.readStmt.executeQuery()) {
			while (rs.next()) {
				long tiledKey = rs.getLong(1);
				int functionalClass = rs.getInt(2);
				int speedCat = rs.getInt(3);
				char travelDir = rs.getString(4).charAt(0);
				String condIdStr = rs.getString(5);
				int accessMask = rs.getInt(6);
				int intersectionCat = rs.getInt(7);

				// Stays null when the column is null. Otherwise a list such as "3,17" becomes {3,
				// 17}. An entry that is not an integer makes parseInt throw, which ends the whole
				// call.
				int[] conditionIds = null;
				if (condIdStr != null) {
					String[] condIds = condIdStr.split(",");
					conditionIds = new int[condIds.length];
					for (int i = 0; i < condIds.length; i++) {
						conditionIds[i] = Integer.parseInt(condIds[i]);
					}
				}

				objects.add(new MapObjectRouteBasicAttr(tiledKey, this,
						functionalClass,
						speedCat,
						travelDir,
						conditionIds, accessMask, intersectionCat));
			}
		}
		return objects;
	}
}
