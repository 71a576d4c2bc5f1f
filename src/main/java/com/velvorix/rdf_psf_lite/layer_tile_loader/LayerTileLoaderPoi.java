/*
 * Loads point of interest markers for a tile range, with a query that depends on the database
 * kind. The column set is checked once, when the statement is first prepared. The prepared
 * statement then serves every later call with new key bounds.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPoi;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class LayerTileLoaderPoi extends LayerTileLoaderMapDisplay {
    private PreparedStatement readStmt;    

	@Override
	public ArrayList<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception {
	     ArrayList<MapObject> objects = new ArrayList<>();
        if (readStmt==null) {
        	String s;
        	// Checked only at prepare time; an RDF table without CHAIN_ID selects a constant 0, so
        	// column 7 always exists.
        	boolean hasChain = map.tableColumnExists(tableName, "CHAIN_ID");
        	if (map.getDbIsRdf()) {
        		s = "select tiled_key, poi_id, lat, lon, feature_type, name, "+
        			(hasChain ? "chain_id" : "0 as chain_id")+" "+
        			"from "+tableName+" "+
        			"where tiled_key between ? and ?";        	
        	} else {
        		// Non-RDF tables read the id from ldm_poi_id and never have a chain id.
        		s = "select tiled_key, ldm_poi_id, lat, lon, feature_type, name, 0 as chain_id from " +
        			tableName+" "+
        			"where tiled_key between ? and ?";
        	}
			readStmt = map.prepareForAnyDB(s);
        }
        readStmt.setLong(1,getMinTiledKey(minTileId));
        readStmt.setLong(2,getMaxTiledKey(maxTileId));
        try (ResultSet rs = readStmt.executeQuery()) {
            while (rs.next()) {
                // Only lat and lon are set; z stays 0 from the new array.
                double[]  latLonZ = new double[3];
                long tiledKey=rs.getLong(1);
                int poiId = rs.getInt(2);
                latLonZ[0] =(double)rs.getInt(3)/100000;
                latLonZ[1] = (double)rs.getInt(4)/100000;          
                int featureTypeNum=rs.getInt(5);
                String name = rs.getString(6);
                int chainId = rs.getInt(7);
                FeatureType featureType = map.featureTypes.findFeatureTypeInLayer(featureTypeNum, this, true);
                // The message carries the poi id so the row can be found; the exception ends the
                // tile, so earlier rows are dropped too.
                if (featureType==null) {
                	rs.close();
                    throw new Exception("TileLoader: Skipping object with Unknown feature type "+ featureTypeNum
                    		+" poi_id="+poiId);
                }
                objects.add( new MapDisplayObjectPoi(tiledKey, poiId, latLonZ, featureType, this, name, chainId));
            }
        }
        return objects;
	}

	@Override
	public int getMapObjectType() {
        return MAP_OBJECT_TYPE_POINT;
	}
}
