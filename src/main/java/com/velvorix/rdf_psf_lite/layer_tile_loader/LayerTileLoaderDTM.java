/*
 * Loads terrain raster tiles. Each row names a texture file and an elevation file along with their
 * pixel densities and lat/lon bounds, and becomes one MapDisplayObjectDTM placed at the centre of
 * those bounds. Every object receives the same avoidDuplicateFilesMap owned by this loader, and
 * clearCache empties it. The query is prepared on the first call and reused.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectDTM;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LayerTileLoaderDTM extends LayerTileLoaderMapDisplay
{
    private PreparedStatement readStmt;


    /**
     * One instance lives as long as the loader and is shared by every object it creates, across
     * all calls and tiles, until clearCache runs.
     */
    private Map<String, MapDisplayObjectDTM> avoidDuplicateFilesMap = new HashMap<String, MapDisplayObjectDTM> ();

    @Override
    public ArrayList<MapObject> readTileObjects(com.velvorix.rdf_psf_lite.Map map, long minTileId, long maxTileId) throws Exception
    {

        ArrayList<MapObject> objects = new ArrayList<MapObject>();
        if (this.readStmt == null)
        {
            this.readStmt = map.prepareForAnyDB(new StringBuilder()
                    .append("select tiled_key, feature_type, tex_file_path, dtm_file_path, pixel_per_degree_y, pixel_per_degree_x, ")
                    .append("file_min_lat, file_max_lat, file_min_lon, file_max_lon ")  // The extra attribute values
                    .append("from ")
                    .append(this.tableName)
                    .append(" ")
                    .append("where tiled_key between ? and ?")
                    .toString());
        }
        this.readStmt.setLong(1, getMinTiledKey(minTileId));
        this.readStmt.setLong(2, getMaxTiledKey(maxTileId));

        try (ResultSet rs = this.readStmt.executeQuery())
        {
            while(rs.next())
            {

                long tiled_key = rs.getLong(1);
                int feature_type_number = rs.getInt(2);
                String tex_file_path = rs.getString(3);
                String dtm_file_path = rs.getString(4);
                int pixelPerDegY     = rs.getInt(5);
                int pixelPerDegX     = rs.getInt(6);
                double minLat        = rs.getDouble(7);
                double maxLat        = rs.getDouble(8);
                double minLon        = rs.getDouble(9);
                double maxLon        = rs.getDouble(10);

                // Unlike the line and POI loaders, this lookup passes false as its last argument.
                FeatureType ft = map.featureTypes.findFeatureTypeInLayer(feature_type_number, this, false);
                if (ft == null)
                {
                    // The throw discards every object already read in this call.
                    throw new Exception("Load DTM layer objects: Unknown feature type " + feature_type_number);
                }

                double[] latLonZ = new double[3];

                // The anchor point is the midpoint of the bounds. For example, lat 47.0 to 48.0
                // and lon 11.0 to 12.0 give 47.5 and 11.5, with z 0.
                latLonZ[0] = (maxLat + minLat) / 2.0;
                latLonZ[1] = (minLon + maxLon) / 2.0;
                latLonZ[2] = 0;


                objects.add(new MapDisplayObjectDTM(tiled_key, latLonZ, ft, this, tex_file_path, dtm_file_path,
                                                    pixelPerDegY, pixelPerDegX, minLat, minLon, maxLat, maxLon, avoidDuplicateFilesMap));

            }
        }

        return objects;

    }

    @Override
    public void clearCache()
    {
        // Only the duplicate-file map is cleared; the prepared statement stays cached.
        avoidDuplicateFilesMap.clear();
    }

    @Override
    public int getMapObjectType()
    {
        return MAP_OBJECT_TYPE_AREA;
    }
}
