/*
 * Reads point objects for a range of tiles from one table and turns each row into a
 * MapDisplayObjectAddressPoint. On the first call it checks the schema, builds the select for the
 * database kind in use and caches the prepared statement in readStmt. Later calls only rebind the
 * tiled-key bounds. Every row needs a feature type known to this layer; otherwise the whole read
 * ends with an exception.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectAddressPoint;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class LayerTileLoaderPointAddress extends LayerTileLoaderMapDisplay
{
	/**
	 * Prepared on the first readTileObjects call and reused by every later one, so its column list
	 * stays fixed by the schema seen at that time.
	 */
	private PreparedStatement readStmt;

	@Override
	public ArrayList<MapObject> readTileObjects(Map aMap, long iMinTileId, long iMaxTileId) throws Exception {
		ArrayList<MapObject> objectArray = new ArrayList<MapObject>();

        if (readStmt == null)
        {
            boolean hasPoiId = aMap.tableColumnExists(tableName, "POI_ID");

            String sql;
            // An RDF table supplies poi_id when that column exists and address_point_id otherwise,
            // and other databases supply ldm_poi_id, always in the second position, so the row
            // reading below is the same for all branches.
            if (aMap.getDbIsRdf())
            {
                sql = 
                  "select tiled_key, "+(hasPoiId?"poi_id":"address_point_id")+", lat, lon, feature_type, name "+
                  "from "+tableName+" "+
                  "where tiled_key between ? and ?";
            }
            else
            {
                sql =
                  "select tiled_key, ldm_poi_id, lat, lon, feature_type, name from "+tableName+" "+
                  "where tiled_key between ? and ?";
            }

            readStmt = aMap.prepareForAnyDB(sql); 
        }
		readStmt.setLong(1, getMinTiledKey(iMinTileId));
		readStmt.setLong(2, getMaxTiledKey(iMaxTileId));

		try (ResultSet rs = readStmt.executeQuery()) 
		{
		while (rs.next())
		{
            double[] latLonZ = new double[3]; 

            long tiledKey = rs.getLong(1);
            // Coordinates are absolute integers in units of 1/100000 degree, so 4812345 becomes
            // 48.12345; the third element of latLonZ stays 0.
            int addressPointId = rs.getInt(2); latLonZ[0] = rs.getInt(3)/100000.0; latLonZ[1] = rs.getInt(4)/100000.0;
            int featureTypeNum = rs.getInt(5); String name = rs.getString(6);
            FeatureType featureType = aMap.featureTypes.findFeatureTypeInLayer(featureTypeNum, this, true);
            if (featureType == null)
            {
                rs.close();
                throw new Exception("TileLoader: Skipping object with Unknown feature type "+featureTypeNum+
                                   " address_point_id="+addressPointId);
            }
            objectArray.add(new MapDisplayObjectAddressPoint(tiledKey, addressPointId, latLonZ, featureType, this, name));
		}
		}

		return objectArray;
	}
	
	@Override
	public int getMapObjectType() {
		return MAP_OBJECT_TYPE_POINT;
	}
}
