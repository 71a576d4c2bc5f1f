/*
 * Loads elevation contour areas for a range of tiles. The comma-separated delta coordinates in
 * each row are decoded into a lat/lon/z array, along with per-point flags marking where invisible
 * segments start, and wrapped in a MapDisplayObjectCartoPolygon. For LDM databases the point order
 * is reversed when the tesselator's orientation test returns -1. The query is prepared on the
 * first call and reused.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectCartoPolygon;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.util.Tesselator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderEnhancedElevationContour extends LayerTileLoaderMapDisplay
{
    private PreparedStatement eecReadStmt;

    @Override
    public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) 
            throws Exception
    {
        List<MapObject> objects = new ArrayList<MapObject>();
        if (this.eecReadStmt == null)
        {
            this.eecReadStmt = map.prepareForAnyDB(new StringBuilder()
                    .append("select tiled_key, lat, lon, feature_type, level_m from ")
                    .append(tableName)
                    .append(" ")
                    .append("where tiled_key between ? and ?")
                    .toString());

        }
        this.eecReadStmt.setLong(1,getMinTiledKey(minTileId));
        this.eecReadStmt.setLong(2, getMaxTiledKey(maxTileId));
        try (ResultSet rs = this.eecReadStmt.executeQuery())
        {
            while(rs.next())
            {
                long polyTiledKey = rs.getLong(1);
                String pointLatS = rs.getString(2);
                if (pointLatS == null) pointLatS = "";
                String pointLonS = rs.getString(3);
                if (pointLonS == null) pointLonS = "";
                int feature_type_number = rs.getInt(4);
                // The level_m column is read as a string and passed on as the polygon's name.
                String name = rs.getString(5);

                FeatureType ft =
                    map.featureTypes.findFeatureTypeInLayer(feature_type_number, this, false);
                if (ft == null) 
                {
                    // The try-with-resources closes the result set again after this explicit
                    // close, and a second close on a JDBC result set has no effect.
                    rs.close();
                    // An unknown feature type aborts loading of the tile
                    throw new Exception(
                            "TileLoader: Skipping object with Unknown feature type " 
                            + feature_type_number);
                }

                long tileId = getTileIdFromTileKey(polyTiledKey);
                // Start listing lat/lon coordinates at south-west corner of the tile
                double pointBorderWestLon = getTileBorderWest(tileId);
                double pointBorderSouthLat = getTileBorderSouth(tileId);
                // Points are deltas in 1/100000 degree, with the first measured from the tile's
                // south-west corner. Z is always 0 for these polygons.
                double lastLat = pointBorderSouthLat;
                double lastLon = pointBorderWestLon;
                
                // set shape point coordinates when shape points split at commas inside one string
                String pointLatsA[] = pointLatS.split(",");
                String pointLonsA[] = pointLonS.split(",");
                // A shorter list is padded with "0", which repeats the previous lat or lon. An
                // empty column splits into one empty string and gives a single point at the
                // corner.
                int nCoords = Math.max(pointLatsA.length, pointLonsA.length);
                double latLonZ[] = new double[nCoords * 3];
                boolean invisibleStart[] = new boolean[nCoords];

                for (int i = 0; i < nCoords; i++)
                {
                    String strLat;
                    strLat = i < pointLatsA.length ? pointLatsA[i] : "0";
                    latLonZ[3*i] = 
                        (double) (strLat.length() == 0 ? 0 : Integer.parseInt(strLat)) / 100000 +
                        lastLat;
                    lastLat = latLonZ[3*i];
                    String strLon;
                    strLon = i < pointLonsA.length ? pointLonsA[i] : "0";
                    // Example: a west border of 11.0 and lon deltas of "200,-0100" give 11.002 and
                    // then 11.001, and the second point is flagged as an invisible start.
                    latLonZ[3*i+1] = 
                        (double) (strLon.length() == 0 ? 0 : Integer.parseInt(strLon)) / 100000 + 
                        lastLon;
                    latLonZ[3*i+2] = 0;
                    // Leading zeros do not change the parsed value: "0150" and "-0150" parse to
                    // 150 and -150, so the zero serves only as the flag. A lone "0" is not
                    // flagged, and neither is an empty string, which counts as delta 0.
                    lastLon = latLonZ[3*i+1];

                    // A lon value written with a leading "0" or "-0" marks the start of an invisible segment
                    invisibleStart[i] = strLon.length() > 0 &&
                                        (strLon.charAt(0) == '-' && strLon.charAt(1) == '0' ||
                                         strLon.charAt(0) == '0' && strLon.length() > 1);
                }

                // Both the carto id and the link id are -1 for contours.
                MapDisplayObjectPolygon poly =
                        new MapDisplayObjectCartoPolygon(polyTiledKey, -1, -1, latLonZ, invisibleStart,
                                                     ft, this, name);
 
                // For LDM databases, reverse the coordinate list when polygonRunsClockwise reports -1
                if (map.getDbIsLdm() && Tesselator.polygonRunsClockwise(poly.latLonZ) == -1)
                {
                    // RDF databases keep the stored point order, whatever the orientation test
                    // would return.
                    poly.reverseCoordList();
                }
                objects.add(poly);
            }
        }
        
        return objects;
    }    
    
    @Override
    public int getMapObjectType()
    {
        return MAP_OBJECT_TYPE_AREA;
    }
}
