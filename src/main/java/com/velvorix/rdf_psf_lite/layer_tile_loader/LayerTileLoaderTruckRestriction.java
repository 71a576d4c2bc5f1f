/*
 * Reads truck restriction conditions for a tiled-key range and builds one
 * MapObjectTruckRestriction per row, in tiled-key order. The query is prepared on first use and
 * cached in readStmt, and each call rebinds the key bounds and reruns it. Each row's
 * comma-separated link_ids text is split into parallel arrays of link ids and driving directions,
 * and all other columns are passed through unchanged in select order.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectTruckRestriction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderTruckRestriction extends LayerTileLoaderAttribute {
	/**
	 * Prepared lazily from tableName and reused by every later call on this loader instance.
	 */
	private PreparedStatement readStmt;

	/** Reads all MapObjectTruckRestriction objects for the given tile range
	 *
	 * @param minTileId
	 * @param maxTileId
	 * @return list of TruckRestriction objects in the given tile range
	 */
	@Override
	public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception {
		List<MapObject> objects = new ArrayList<>();

		if (readStmt==null) {
			readStmt = map.prepareForAnyDB(
					"select tiled_key, condition_id, condition_type, link_ids, vehicles_mask, time_override, weight_restriction, height_restriction, " +
							"length_restriction, width_restriction, max_weight_per_axle, number_of_axles, kpra_length, hazardous_material_type, " +
							"hazmat_permit_required, direction_closure, trailer_type, physical_structure_type, transport_speed_limit, " +
							"transport_speed_type, speed_limit_type, direction, weight_dependent, weather_type, preferred_route_type from " + tableName + " " +
							"where tiled_key between ? and ? order by tiled_key");
		}

		readStmt.setLong(1, getMinTiledKey(minTileId));
		readStmt.setLong(2, getMaxTiledKey(maxTileId));

		try (ResultSet rs = readStmt.executeQuery()) {
			while (rs.next()) {
				// Columns are read by position with a running counter, so the select list, these
				// reads and the constructor arguments must stay in the same order; adding a column
				// in only one of them shifts every later value.
				int column=1;
				long tiledKey = rs.getLong(column++);
				int conditionId = rs.getInt(column++);
				int conditionType = rs.getInt(column++);
				String linkIdsText = rs.getString(column++);
				int vehicleMask = rs.getInt(column++);
				// For a NULL column getInt and getByte return 0, so absent limits arrive as 0
				// rather than as a missing value.
				byte timeOverride = rs.getByte(column++);
				int WEIGHT_RESTRICTION = rs.getInt(column++);
				int HEIGHT_RESTRICTION = rs.getInt(column++);
				int LENGTH_RESTRICTION = rs.getInt(column++);
				int WIDTH_RESTRICTION = rs.getInt(column++);
				int MAX_WEIGHT_PER_AXLE = rs.getInt(column++);
				int NUMBER_OF_AXLES = rs.getInt(column++);
				int KPRA_LENGTH = rs.getInt(column++);
				int HAZARDOUS_MATERIAL_TYPE = rs.getInt(column++);
				int HAZMAT_PERMIT_REQUIRED = rs.getInt(column++);
				byte DIRECTION_CLOSURE = rs.getByte(column++);
				byte TRAILER_TYPE = rs.getByte(column++);
				int PHYSICAL_STRUCTURE_TYPE = rs.getInt(column++);
				int TRANSPORT_SPEED_LIMIT = rs.getInt(column++);
				int TRANSPORT_SPEED_TYPE = rs.getInt(column++);
				int SPEED_LIMIT_TYPE = rs.getInt(column++);
				byte DIRECTION = rs.getByte(column++);
				int WEIGHT_DEPENDENT = rs.getInt(column++);
				int WEATHER_TYPE = rs.getInt(column++);
				int PREFERRED_ROUTE_TYPE = rs.getInt(column++);


				// Each part's first character sets its direction: 'B' gives 'B' and '-' gives 'T',
				// both with that character stripped before parsing, while anything else gives 'F'
				// and the whole part is parsed. Example: "101,-202,B303" yields ids [101,202,303]
				// and directions [F,T,B]. A NULL link_ids or an empty part throws and stops the
				// whole read.
				String[] linkIdParts = linkIdsText.split(",");
				int[] linkIds = new int[linkIdParts.length];
				char[] drivingDir = new char[linkIdParts.length];
				for (int i=0; i<linkIdParts.length; ++i) {
					drivingDir[i] = linkIdParts[i].charAt(0) == 'B' ? 'B' : linkIdParts[i].charAt(0) == '-' ? 'T' : 'F';
					linkIds[i] = Integer.parseInt(drivingDir[i] == 'F' ? linkIdParts[i] : linkIdParts[i].substring(1));
				}

				objects.add(new MapObjectTruckRestriction(tiledKey, this, conditionId, conditionType,
						linkIds, drivingDir, vehicleMask, timeOverride,
						WEIGHT_RESTRICTION,
						HEIGHT_RESTRICTION,
						LENGTH_RESTRICTION,
						WIDTH_RESTRICTION,
						MAX_WEIGHT_PER_AXLE,
						NUMBER_OF_AXLES,
						KPRA_LENGTH,
						HAZARDOUS_MATERIAL_TYPE,
						HAZMAT_PERMIT_REQUIRED,
						DIRECTION_CLOSURE,
						TRAILER_TYPE,
						PHYSICAL_STRUCTURE_TYPE,
						TRANSPORT_SPEED_LIMIT,
						TRANSPORT_SPEED_TYPE,
						SPEED_LIMIT_TYPE,
						DIRECTION,
						WEIGHT_DEPENDENT,
						WEATHER_TYPE,
						PREFERRED_ROUTE_TYPE
				));
			}
		}
		return objects;
	}

}
