/*
 * Reads per-link spline attribute rows for a tile range and wraps each one in a spline info object
 * without interpreting the control point data. The statement is prepared on first use and reused
 * with fresh key bounds on every call.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectLinkSplineInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderLinkSpline extends LayerTileLoaderAttribute {	
	private PreparedStatement readStmt;

	@Override
	public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception {
	     List<MapObject> objects = new ArrayList<>();
		if (readStmt == null) {
			// nvl turns a null curve count into 0. The ORDER BY returns rows, and so the list, in
			// tiled key order.
			readStmt = map.prepareForAnyDB(
				"SELECT TILED_KEY, LINK_ID, nvl(NUM_CURVES,0) as NUM_CURVES, MIN_HPX, MIN_HPY, MIN_HPZ, "+ 
				"       CP0_X, CP0_Y, CP1_X, CP1_Y, CP2_X, CP2_Y, CP3_X, CP3_Y FROM "+tableName+" "+
				"WHERE TILED_KEY BETWEEN ? AND ? ORDER BY TILED_KEY");
		}
		readStmt.setLong(1,getMinTiledKey(minTileId));
		readStmt.setLong(2, getMaxTiledKey(maxTileId));
		try (ResultSet rs = readStmt.executeQuery()) {
			while( rs.next()) {
				long tiledKey = rs.getLong("TILED_KEY");
				long linkID = rs.getLong("LINK_ID");
			    int numCurves = rs.getInt("NUM_CURVES");
			    // Each control point coordinate column arrives as a string and is passed through
			    // unparsed to the info object.
			    String cp0LonArray = rs.getString("CP0_X");
			    String cp0LatArray = rs.getString("CP0_Y");
			    String cp1LonArray = rs.getString("CP1_X");
			    String cp1LatArray = rs.getString("CP1_Y");
			    String cp2LonArray = rs.getString("CP2_X");
			    String cp2LatArray = rs.getString("CP2_Y");
			    String cp3LonArray = rs.getString("CP3_X");
			    String cp3LatArray = rs.getString("CP3_Y");
			    
			    // getInt yields 0 for a SQL null, so missing minimum values reach the object as 0.
			    int minHPX = rs.getInt("MIN_HPX");
			    int minHPY = rs.getInt("MIN_HPY");
			    int minHPZ = rs.getInt("MIN_HPZ");
			    
				objects.add(new MapObjectLinkSplineInfo(tiledKey, this, linkID, numCurves, minHPX, minHPY, minHPZ,
						cp0LonArray,  cp0LatArray,
						cp1LonArray,  cp1LatArray,
						cp2LonArray,  cp2LatArray,
						cp3LonArray,  cp3LatArray
						));
			}
		}
	    return objects;
	}
}
