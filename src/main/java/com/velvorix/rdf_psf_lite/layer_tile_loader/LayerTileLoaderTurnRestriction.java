/*
 * Reads turn restriction conditions for a tiled-key range into MapObjectTurnRestriction objects,
 * one per row in tiled-key order. The select is prepared on the first call and cached in readStmt,
 * then rebound with new key bounds on each call. link_ids is decoded as in the truck restriction
 * loader: a leading 'B' or '-' is stripped and recorded as direction 'B' or 'T', and any other
 * part is parsed whole as 'F'.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectTurnRestriction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderTurnRestriction extends LayerTileLoaderAttribute {
	private PreparedStatement readStmt;

	/** Reads all MapObjectTurnRestriction objects for the given tile range
	 *
	 * @param minTileId
	 * @param maxTileId
	 * @return list of TurnRestriction objects in the given tile range
	 */
	@Override
	public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception {
		List<MapObject> objects = new ArrayList<>();

		if (readStmt==null) {
			readStmt = map.prepareForAnyDB(
					"select tiled_key, condition_id, condition_type, link_ids, vehicles_mask, rdm_type, time_override from " + tableName + " " +
					"where tiled_key between ? and ? order by tiled_key");
		}

		readStmt.setLong(1, getMinTiledKey(minTileId));
		readStmt.setLong(2, getMaxTiledKey(maxTileId));

		try (ResultSet rs = readStmt.executeQuery()) {
			while (rs.next()) {
				long tiledKey = rs.getLong(1);
				int conditionId = rs.getInt(2);
				int conditionType = rs.getInt(3);
				String linkIdsText = rs.getString(4);
				int vehicleMask = rs.getInt(5);
				byte rdmType = rs.getByte(6);
				byte timeOverride = rs.getByte(7);

				// An empty part makes charAt(0) throw, as does a NULL link_ids on split; for
				// example "-7" gives id 7 with direction 'T'.
				String[] linkIdParts = linkIdsText.split(",");
				int[] linkIds = new int[linkIdParts.length];
				char[] drivingDir = new char[linkIdParts.length];
				for (int i=0; i<linkIdParts.length; ++i) {
					drivingDir[i] = linkIdParts[i].charAt(0) == 'B' ? 'B' : linkIdParts[i].charAt(0) == '-' ? 'T' : 'F';
					linkIds[i] = Integer.parseInt(drivingDir[i] == 'F' ? linkIdParts[i] : linkIdParts[i].substring(1));
				}

				objects.add(new MapObjectTurnRestriction(tiledKey, this, conditionId, conditionType,
						linkIds, drivingDir, vehicleMask, rdmType, timeOverride));
			}
		}
		return objects;
	}

}
