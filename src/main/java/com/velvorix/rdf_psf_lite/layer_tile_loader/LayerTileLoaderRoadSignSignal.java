/*
 * Reads signal road sign attributes for a range of tiles and creates one MapObjectRoadSignSignal
 * per row from the feature type number, at_ref, seq_num, importance_ind and signal_sign_location,
 * all read as integers. The statement is prepared on the first call, cached in readStmt and
 * rebound with new tiled-key bounds afterwards. The query sets no order, so rows come in whatever
 * order the database returns.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectRoadSignSignal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderRoadSignSignal extends LayerTileLoaderAttribute
{
	private PreparedStatement readStmt;

	@Override
	public List<MapObject> readTileObjects(Map aMap, long iMinTileId, long iMaxTileId) throws Exception {
		List<MapObject> objectArray = new ArrayList<>();

		if (readStmt == null)
			readStmt = aMap.prepareForAnyDB("select tiled_key, feature_type, at_ref, seq_num, importance_ind, signal_sign_location "+ "from "+tableName+" " +
			                               "where tiled_key between ? and ?");
		readStmt.setLong(1, getMinTiledKey(iMinTileId));
		readStmt.setLong(2, getMaxTiledKey(iMaxTileId));

		try (ResultSet rs = readStmt.executeQuery()) 
		{
            while (rs.next())
            {
                long tiledKey = rs.getLong(1);
                int featureTypeNum = rs.getInt(2);
                int atRef = rs.getInt(3);
                int sequence = rs.getInt(4);
                int importanceInd = rs.getInt(5);
                // Null columns read as 0, since getInt maps SQL null to 0.
                int signalSignLoc = rs.getInt(6);
                objectArray.add(new MapObjectRoadSignSignal(tiledKey, featureTypeNum, this, atRef, sequence, importanceInd, signalSignLoc));
            }
		}

		return objectArray;
	}
}
