/*
 * Loads junction view points for a tile range, turning each row into one display object that
 * carries both a junction view file name and a sign file name. The select is prepared on the first
 * call and reused after that. A table without the JV_FILE column makes every call fail with an
 * exception.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.JV_SignAsRealMapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderJunctionView extends LayerTileLoaderMapDisplay {
    private PreparedStatement readStmt;
	private boolean oldSARJVLayer;

	@Override
	public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception {
        List<MapObject> objects = new ArrayList<>();
		if (readStmt == null) {
			// The column check runs only while the statement is still unprepared, so a table
			// lacking JV_FILE throws on each call rather than being remembered.
			oldSARJVLayer = !map.tableColumnExists(tableName, "JV_FILE");
			if (oldSARJVLayer) {
				throw new Exception("Please recompile Junction View layer.");
			}
			readStmt = map.prepareForAnyDB("select tiled_key, condition_id, lat, lon, zlevel, feature_type, JV_FILE, SAR_FILE from " + tableName + " "
					+ "where tiled_key between ? and ?");
		}
		if (oldSARJVLayer) {
			return new ArrayList<>();
		}
		readStmt.setLong(1, getMinTiledKey(minTileId));
		readStmt.setLong(2, getMaxTiledKey(maxTileId));
		try (ResultSet rs = readStmt.executeQuery()) {
			while (rs.next()) {
				double[] latLonZ = new double[3];
				long tiledKey = rs.getLong(1);
				int conditionId = rs.getInt(2);
				latLonZ[0] = (double) rs.getInt(3) / 100000; // lat;
				latLonZ[1] = (double) rs.getInt(4) / 100000; // lon;
				// Z level is kept as the raw integer, unlike lat and lon, which are scaled down by
				// 100000; for example, 4812345 becomes 48.12345.
				latLonZ[2] = rs.getInt(5);
				int featureTypeNum = rs.getInt(6);
				FeatureType featureType = map.featureTypes.findFeatureTypeInLayer(featureTypeNum, this, true);
				// An unknown feature type aborts the whole tile, not just this row.
				if (featureType == null) {
					throw new Exception("TileLoader: Skipping object with Unknown feature type " + featureTypeNum);
				}
				String jvFileName = (oldSARJVLayer) ? null : rs.getString(7);
				String sarFileName = (oldSARJVLayer) ? null : rs.getString(8);

				objects.add(new JV_SignAsRealMapDisplayObject(tiledKey, conditionId, latLonZ, featureType, this, "EJV+SaR condition " + conditionId, sarFileName,
						jvFileName));
			}
		}
		return objects;
	}

	@Override
	public int getMapObjectType() {
		return MAP_OBJECT_TYPE_POINT;
	}
}
