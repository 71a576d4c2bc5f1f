/*
 * Reads road links for a range of tiles and builds MapDisplayObjectRoadLink instances whose flat
 * lat, lon, z arrays are decoded from comma-separated delta strings. On the first call it prepares
 * a query for the database kind in use and derives functionalClass from the table name. Both then
 * stay fixed for later calls. Rows arrive ordered by tiled key, and any row with a feature type
 * unknown to this layer ends the read with an exception.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderRoadLine extends LayerTileLoaderMapDisplay
{
	private PreparedStatement readStmt;
    /**
     * Taken from the digits after "_FC" in the table name, so ROAD_FC3 gives 3, or 6 when the name
     * has no "_FC"; it is set only once, when the statement is first prepared.
     */
    public int functionalClass;

	@Override
	public List<MapObject> readTileObjects(Map aMap, long iMinTileId, long iMaxTileId) throws Exception {
		List<MapObject> objectArray = new ArrayList<>();

        if (readStmt == null)
        {
            boolean bLinkIdExists = aMap.tableColumnExists(tableName, "link_id");

            String rdf = 
              "select tiled_key, link_id, feature_type, lat, lon, zlevel, name from "+tableName+" "+
              "where tiled_key between ? and ? order by tiled_key";
            // The LDM query yields null zlevels and, when the table lacks link_id, a null link id
            // that getInt reads as 0.
            String ldm = 
              "select tiled_key, "+(bLinkIdExists?" link_id ":" null as link_id ")+", feature_type, lat, lon, null as zlevel, name "+
              "from "+tableName+" "+
              "where tiled_key between ? and ? order by tiled_key";
            readStmt = aMap.prepareForAnyDB(aMap.getDbIsRdf()?rdf:ldm);

            int i = tableName.indexOf("_FC");
            functionalClass = i < 0 ? 6 : Integer.parseInt(tableName.substring(i+3));
        }
        readStmt.setLong(1, getMinTiledKey(iMinTileId));
        readStmt.setLong(2, getMaxTiledKey(iMaxTileId));

        try (ResultSet rs = readStmt.executeQuery()) 
        {
            while (rs.next())
            {
                long tiledKey = rs.getLong(1); 
                int linkId = rs.getInt(2);
                int featureTypeNum = rs.getInt(3);
                String latsS = rs.getString(4);
                if (latsS == null)
                    latsS = "";
                String lonsS = rs.getString(5);
                if (lonsS == null)
                    lonsS = "";
                String zlevelsS = rs.getString(6);
                if (zlevelsS == null)
                    zlevelsS = "";
                String name = rs.getString(7);

                FeatureType featureType = aMap.featureTypes.findFeatureTypeInLayer(featureTypeNum, this, true);
                if (featureType == null)
                    throw new Exception("TileLoader: Skipping object with Unknown feature type "+featureTypeNum);

                long iTile = getTileIdFromTileKey(tiledKey);
                double offsetLon = getTileBorderWest(iTile);
                double offsetLat = getTileBorderSouth(iTile);

                // The -1 limit keeps trailing empty entries, so "5,," gives three values, with the
                // last two read as 0.
                String[] lats = latsS.split(",", -1);
                String[] lons = lonsS.split(",", -1);
                String[] zlevels = zlevelsS.split(",", -1);
                // The longest of the three lists sets the point count, and the shorter lists
                // contribute a 0 delta or z-level for their missing entries.
                int n = Math.max( Math.max(lats.length, lons.length), zlevels.length );

                double[] latLonZ = new double[3*n]; 
                for (int c = 0; c < n; c++)
                {
                    String latS = (c<lats.length?lats[c]:"0");
                    // Each value is a delta in 1/100000 degree from the previous point, the first
                    // measured from the tile's south-west corner; the z-level is stored as read,
                    // not as a delta.
                    latLonZ[3*c] = (latS.length()==0?0:Integer.parseInt(latS)) / 100000.0 + offsetLat;
                    String lonS = (c<lons.length?lons[c]:"0");
                    latLonZ[3*c+1] = (lonS.length()==0?0:Integer.parseInt(lonS)) / 100000.0 + offsetLon;
                    String zlevelS = (c<zlevels.length?zlevels[c]:"0");
                    latLonZ[3*c+2] = (zlevelS.length()==0)?0:Integer.parseInt(zlevelS);

                    offsetLat = latLonZ[3*c];
                    offsetLon = latLonZ[3*c+1];
                }

                if (n == 1) // duplicate a single coordinate so the line has two points
                    latLonZ = new double[]{latLonZ[0],latLonZ[1],latLonZ[2], latLonZ[0],latLonZ[1],latLonZ[2]};

                objectArray.add(new MapDisplayObjectRoadLink(tiledKey, linkId, latLonZ, featureType, this, name));
            }
        }

		return objectArray;
	}
	
	@Override
	public int getMapObjectType() {
		return MAP_OBJECT_TYPE_LINE;
	}
}
