/*
 * Reads POI rows for a tiled-key range into XmlPoiObject instances that carry the name plus a file
 * path and position. The select is prepared once and cached, then rebound on each call; it has no
 * ORDER BY, so list order is whatever the database returns. Coordinates are stored absolute, not
 * tile-relative, as integers divided by 100000.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.XmlPoiObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderXmlPoi extends LayerTileLoaderMapDisplay {
	private PreparedStatement readStmt;
	
	@Override
	public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception {
		List<MapObject> objects = new ArrayList<>();

		if (readStmt==null) {

			String selectSql =
					"select tiled_key, poi_id, lat, lon, feature_type, name, filepath, filepos from " + tableName + " " +
							"where tiled_key between ? and ?";
			readStmt = map.prepareForAnyDB(selectSql);
		}
	
		readStmt.setLong(1, getMinTiledKey(minTileId));
		readStmt.setLong(2, getMaxTiledKey(maxTileId));
	
		try (ResultSet rs = readStmt.executeQuery()) {
			double[] latLonZ;
	
			while (rs.next()) {
				latLonZ = new double[3];
				long tiledKey = rs.getLong(1);
				long poiId = rs.getLong(2);
				// Example: 4812345 becomes 48.12345; a NULL reads as 0.
				latLonZ[0] = rs.getInt(3) / 100000.0;
				latLonZ[1] = rs.getInt(4) / 100000.0;
				int featureTypeNum = rs.getInt(5);
				String name = rs.getString(6);
				String filepath = rs.getString(7);
				long filePos = rs.getLong(8);
	
				FeatureType featureType = map.featureTypes.findFeatureTypeInLayer(featureTypeNum, this, true);
				// An unknown feature type aborts the whole call with an exception, discarding
				// objects already collected rather than skipping just that row.
				if (featureType == null) {
					rs.close();
					throw new Exception("TileLoader: Skipping object with Unknown feature type " + featureTypeNum);
				}
	
				objects.add(new XmlPoiObject(tiledKey, poiId, latLonZ, featureType, this, name, filepath, filePos));
			}
		}
		return objects;
	}

	@Override
	public int getMapObjectType() {
		return MAP_OBJECT_TYPE_POINT;
	}

}
