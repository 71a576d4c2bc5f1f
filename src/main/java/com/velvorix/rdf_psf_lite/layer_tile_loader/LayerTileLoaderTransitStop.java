/*
 * Loads transit stop rows for a range of tiles from this layer's table and turns each into a
 * MapDisplayObjectTransitStop. The select is prepared once, on the first call, and kept in a
 * field, so each later call only rebinds the two tiled-key bounds and reruns it. Rows come back
 * sorted by tiled key, then stop group, then stop id, and the returned list keeps that order.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectTransitStop;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderTransitStop extends LayerTileLoaderMapDisplay {
	/**
	 * Prepared on the first readTileObjects call from that call's map and table name; later calls
	 * reuse it whatever map they pass.
	 */
	private PreparedStatement	m_ptrPrepStmt;

	@Override
	public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception {
		List<MapObject> listObjects = new ArrayList<MapObject>();
		if (m_ptrPrepStmt == null) {
			String strSelect = " SELECT"
				+ "    TTF.TILED_KEY"
				+ "    ,TTF.STOP_ID"
				+ "    ,TTF.FEATURE_TYPE"
				+ "    ,TTF.STOP_GROUP_ID"
				+ "    ,TTF.LAT"
				+ "    ,TTF.LON"
				+ "    ,TTF.STOP_NAME"
				+ "    ,TTF.STOP_GROUP_NAME"
				+ "  FROM " + tableName
				+ " TTF"
				+ " WHERE "
				+ "  TILED_KEY BETWEEN ? AND ? "
				+ " ORDER BY "
				+ "   TILED_KEY,STOP_GROUP_ID, STOP_ID ";
			m_ptrPrepStmt = map.prepareForAnyDB(strSelect);
		}
		m_ptrPrepStmt.setLong(1, getMinTiledKey(minTileId));
		m_ptrPrepStmt.setLong(2, getMaxTiledKey(maxTileId));
		// run the query for the tile key range
		try (ResultSet rs = m_ptrPrepStmt.executeQuery()) {
			while (rs.next()) {
				long lTiledKey = rs.getLong("TILED_KEY");
				int iStopId = rs.getInt("STOP_ID");
				int iFeatureType = rs.getInt("FEATURE_TYPE");
				int iStopGroupId= rs.getInt("STOP_GROUP_ID");
				String strStopName = rs.getString("STOP_NAME");
				String strStopGroupName = rs.getString("STOP_GROUP_NAME");
				String strLat = rs.getString("LAT");
				String strLon = rs.getString("LON");
				// Stored coordinates are relative to the tile, so the tile's west and south
				// borders are needed as the base the offsets are added to.
				long lTileId = getTileIdFromTileKey(lTiledKey);
				double dOffsetLon = getTileBorderWest(lTileId);
				double dOffsetLat = getTileBorderSouth(lTileId);
				if (strStopName != null) {
					strStopName = strStopName.trim();
				}
				if (strStopGroupName != null) {
					strStopGroupName = strStopGroupName.trim();
				}
				FeatureType ptrFeatureType = map.featureTypes.findFeatureTypeInLayer(iFeatureType, this, true);
				// a NULL or empty coordinate is treated as 0; values are offsets from the tile's south-west corner
				double[] latLonZ = new double[3];
				// Example: LAT "250000" in a tile whose south border is 47.0 gives 2.5 + 47.0 =
				// 49.5; a non-numeric string makes parseInt throw and ends the whole read.
				latLonZ[0] = (strLat == null || strLat.equals("") ? 0 : Integer.parseInt(strLat)) / 100000.0 + dOffsetLat;
				latLonZ[1] = (strLon == null || strLon.equals("") ? 0 : Integer.parseInt(strLon)) / 100000.0 + dOffsetLon;
				latLonZ[2] = (0);
				listObjects.add(new MapDisplayObjectTransitStop(lTiledKey, iStopId, iStopGroupId, ptrFeatureType, strStopName, strStopGroupName, latLonZ, this));
			}
		}
		return listObjects;
	}
	
	@Override
	public int getMapObjectType() {
		return MAP_OBJECT_TYPE_LINE;
	}
}
