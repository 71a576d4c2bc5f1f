/*
 * Reads area objects for a range of tiles and builds MapDisplayObjectCartoPolygon instances from
 * comma-separated, delta-encoded coordinate strings. The prepared statement and the hasHeight flag
 * are set together on the first call from the table's schema and then reused, which is why the
 * column index of name depends on that flag. Each row is decoded into a flat lat, lon, z array
 * plus a per-point flag. Polygons from the LDM database are reversed when the winding test returns
 * -1.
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

public class LayerTileLoaderPolygon extends LayerTileLoaderMapDisplay
{
    private PreparedStatement readStmt;
    /**
     * Decides whether the query selects height and whether name is read from column 7 or 8; it is
     * only reassigned while the statement is being prepared.
     */
    protected boolean hasHeight = true;

	@Override
	public List<MapObject> readTileObjects(Map aMap, long iMinTileId, long iMaxTileId) throws Exception {
		List<MapObject> objectArray = new ArrayList<>();

        if (readStmt == null)
        {
            hasHeight = aMap.tableColumnExists(tableName, "height");
            String sql;
		    if (aMap.getDbIsRdf())
            {
                sql = 
                  "select tiled_key, carto_id, face_id, lat, lon, feature_type" +(hasHeight?", height":"")+", name "+
                  "from "+tableName+" "+
                  "where tiled_key between ? and ?";
            }
            else
            {
                // The LDM query returns null for face_id, which getInt reads as 0.
                sql =
                  "select tiled_key, ldm_carto_id, null as face_id, lat, lon, feature_type" +(hasHeight?", height":"")+", name from "+tableName+" "+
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
            long tiledKey = rs.getLong(1);
            int cartoId = rs.getInt(2);
            int faceId = rs.getInt(3);

            // A null coordinate string becomes empty, and split turns that into one empty element,
            // giving a single point at the tile's south-west corner.
            String latsS = rs.getString(4); if (latsS == null) latsS = ""; 
            String lonsS = rs.getString(5); if (lonsS == null) lonsS = "";
            int featureTypeNum = rs.getInt(6); 
            int height = hasHeight?rs.getInt(7):0;
            String name = rs.getString(hasHeight?8:7);

            FeatureType featureType = aMap.featureTypes.findFeatureTypeInLayer(featureTypeNum, this, false);
            if (featureType == null)
                throw new Exception("TileLoader: Skipping object with Unknown feature type "+featureTypeNum);

            long iTile = getTileIdFromTileKey(tiledKey);
            double offsetLon = getTileBorderWest(iTile);
            double offsetLat = getTileBorderSouth(iTile);

            String[] lats = latsS.split(",");
            String[] lons = lonsS.split(",");
            // The longer list sets the point count, and the missing entries of the shorter list
            // count as a delta of 0.
            int n = Math.max(lats.length, lons.length);

            // coordinates are deltas to the previous point, the first one relative to the tile's south-west corner
            double[] latLonZ = new double[3*n]; 
            boolean[] pointStartsAnInvisibleLine = new boolean[n];
            for (int c = 0; c < n; c++)
            {
                String latS = (c<lats.length?lats[c]:"0");
                // Each delta is in 1/100000 degree; with a south border of 48.0 and lats
                // "100,-50", the points get 48.001 and then 48.0005.
                latLonZ[3*c] = (latS.length()==0?0:Integer.parseInt(latS)) / 100000.0 + offsetLat;
                String lonS = (c<lons.length?lons[c]:"0");
                latLonZ[3*c+1] = (lonS.length()==0?0:Integer.parseInt(lonS)) / 100000.0 + offsetLon;
                latLonZ[3*c+2] = height;
                // A point is flagged when its longitude text has a leading zero, as in "012" or
                // "-07"; the value still parses to 12 or -7, while a plain "0" is not flagged.
                pointStartsAnInvisibleLine[c] = lonS.length()>0 && (lonS.charAt(0) == '-' && lonS.charAt(1) == '0' || lonS.charAt(0) == '0' && lonS.length()>1);

                offsetLat = latLonZ[3*c]; 
                offsetLon = latLonZ[3*c+1]; 
            }

            MapDisplayObjectPolygon poly = new MapDisplayObjectCartoPolygon(tiledKey, cartoId, faceId, latLonZ, pointStartsAnInvisibleLine, featureType, this, name);

			// Only LDM polygons get this orientation check; rows from other databases keep their
			// stored point order.
			if (aMap.getDbIsLdm())
				if (Tesselator.polygonRunsClockwise(poly.latLonZ) == -1)
					poly.reverseCoordList();
            
			objectArray.add(poly);
		}
		}

		return objectArray;
	}
	
	@Override
	public int getMapObjectType() {
		return MAP_OBJECT_TYPE_AREA;
	}
}
