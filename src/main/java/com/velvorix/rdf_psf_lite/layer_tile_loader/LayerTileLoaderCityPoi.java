/*
 * Loads city POI points for a range of tiles and builds one MapDisplayObjectCityPoi per row. Each
 * object has a single absolute lat/lon position and a feature type looked up through the map. The
 * query is prepared on the first call, using poi_id for RDF databases and ldm_poi_id otherwise,
 * and is reused afterwards.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectCityPoi;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class LayerTileLoaderCityPoi extends LayerTileLoaderPoi
{
    private PreparedStatement readStmt;
    
    @Override
    public ArrayList<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) 
            throws Exception
    {
        // Lazily create the prepared statement
        if (this.readStmt == null)
        {
            // The id column is the only difference between the two layouts, and in both it lands
            // at index 2. There is no order by clause, so rows arrive in whatever order the
            // database returns them.
            this.readStmt = map.prepareForAnyDB(new StringBuilder()
                    .append("select tiled_key, ")
                    .append(map.getDbIsRdf() ? 
                            "poi_id, lat, lon, feature_type, name " : 
                            "ldm_poi_id, lat, lon, feature_type, name ")
                    .append("from ")
                    .append(this.tableName)
                    .append(" ")
                    .append("where tiled_key between ? and ?")
                    .toString());
        }
        this.readStmt.setLong(1, getMinTiledKey(minTileId));
        this.readStmt.setLong(2, getMaxTiledKey(maxTileId));
        ArrayList<MapObject> objects = new ArrayList<MapObject>();
        try (ResultSet rs = this.readStmt.executeQuery())
        {
            while(rs.next())
            {
                double latLonZ[] = new double[3];
                long pointTiledKey = rs.getLong(1);
                int poi_id = rs.getInt(2);
                // Positions are absolute integers in 1/100000 degree, not tile-relative deltas, so
                // 4812345 becomes 48.12345. The z slot stays 0 from array initialisation.
                latLonZ[0] = (double) rs.getInt(3) / 100000;
                latLonZ[1] = (double) rs.getInt(4) / 100000;
                int feature_type_number = rs.getInt(5);
                String name = rs.getString(6);
                FeatureType ft = map.featureTypes.findFeatureTypeInLayer(
                        feature_type_number, this, true);
                // The poi_id identifies the failing row in the message. The throw drops every
                // object read so far in this call.
                if (ft == null) 
                {
                    // An unknown feature type aborts loading of the tile
                    throw new Exception(
                        "TileLoader: Skipping object with Unknown feature type " 
                        + feature_type_number
                        + " poi_id=" + poi_id);
                }
                
                objects.add(new MapDisplayObjectCityPoi(pointTiledKey, poi_id, latLonZ, ft, this, name));
            }
        }
        return objects;
    }    
}
