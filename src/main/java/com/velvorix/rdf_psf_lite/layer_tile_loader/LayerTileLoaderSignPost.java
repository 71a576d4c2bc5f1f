/*
 * Loads signpost points for a tile range and wraps each row as a MapDisplayObjectSignpost labelled
 * "Signpost " plus its sign id. The statement is prepared on the first call, cached in readStmt,
 * and rebound for each range. The query has no order by, so rows come back in database order.
 * getMapObjectType reports these objects as points.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectSignpost;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderSignPost extends LayerTileLoaderMapDisplay {
	private PreparedStatement readStmt;
	
	@Override
	public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception {
		List<MapObject> objects=new ArrayList<MapObject>();
		if (this.readStmt==null) {
			String sql="select tiled_key, sign_id, lat, lon, zlevel, feature_type from "+this.tableName+" "+
					"where tiled_key between ? and ?";
			this.readStmt=map.prepareForAnyDB(sql);
		}
		
		this.readStmt.setLong(1, getMinTiledKey(minTileId));
		this.readStmt.setLong(2, getMaxTiledKey(maxTileId));
		try (ResultSet rs=this.readStmt.executeQuery()) {
			while(rs.next()) {
				double[] latLonZ = new double[3];
				long tiledKey = rs.getLong(1);
				int signId = rs.getInt(2);
				// These coordinates are absolute values in 1/100000 degree, not tile-relative
				// deltas, so no tile offset is added. The z level is divided by the same factor.
				latLonZ[0] = rs.getInt(3)/100000.0;
				latLonZ[1] = rs.getInt(4)/100000.0;
				latLonZ[2] = rs.getInt(5)/100000.0;
				int featureTypeNum = rs.getInt(6);
				
				FeatureType featureType = map.featureTypes.findFeatureTypeInLayer(featureTypeNum, this, true);
				// An unknown feature type throws and ends the call. The result set is closed
				// first, and the try block closes it again on exit.
				if (featureType==null) {
					rs.close();
					throw new Exception("TileLoader: Skipping object with Unknown feature type "+featureTypeNum);
				}
				objects.add(new MapDisplayObjectSignpost(tiledKey, signId, latLonZ, featureType, this, "Signpost "+signId));
			}
		}
		
		return objects;
	}
	@Override
	public int getMapObjectType() {
		return MAP_OBJECT_TYPE_POINT;
	}
}
