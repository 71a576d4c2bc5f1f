/*
 * Loads natural guidance points for a tile range, each tied to an association id and a link id and
 * carrying a name. The select is prepared on the first call and reused with new key bounds every
 * time.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectNaturalGuidancePoint;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderNaturalGuidance extends LayerTileLoaderMapDisplay {
    private PreparedStatement readStmt;

	@Override
	public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception {
        List<MapObject> objects = new ArrayList<>();
        if (readStmt==null) {
        	String s = "select tiled_key, asso_id, link_id, lat, lon, feature_type, name from " +
	        	tableName+" "+
    			"where tiled_key between ? and ?";        	
			readStmt = map.prepareForAnyDB(s);
        }
        // Bounds come from the tile id range and replace those of any earlier call on the shared
        // statement.
        readStmt.setLong(1,getMinTiledKey(minTileId));
        readStmt.setLong(2,getMaxTiledKey(maxTileId));               
        try (ResultSet rs = readStmt.executeQuery()) {
            while (rs.next()) {
                long tiledKey=rs.getLong(1);            
                int assoId = rs.getInt(2);
                int linkId = rs.getInt(3);
                // Lat and lon are stored as integers scaled by 100000, so 5012345 becomes
                // 50.12345; z is fixed at 0.
                double[]  latLonZ = {(double)rs.getInt(4)/100000, (double)rs.getInt(5)/100000, 0};
                int featureTypeNum=rs.getInt(6);
                String name = rs.getString(7);
                
                // The lookup is limited to this layer. A type number it does not resolve stops
                // reading and throws, so no objects from the tile are returned.
                FeatureType featureType = map.featureTypes.findFeatureTypeInLayer(featureTypeNum, this, true);
                if (featureType==null) {
                	rs.close();
                    throw new Exception("TileLoader: Skipping object with Unknown feature type "+ featureTypeNum);
                }
                objects.add( new MapDisplayObjectNaturalGuidancePoint(tiledKey, assoId, linkId, latLonZ, 
                        featureType, this, name));
            }
        }
        return objects;
	}

	@Override
	public int getMapObjectType() {
		return MAP_OBJECT_TYPE_POINT;
	}
}
