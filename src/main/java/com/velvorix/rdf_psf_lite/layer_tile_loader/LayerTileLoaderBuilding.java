/*
 * Loads building footprints for a range of tiles as area polygons. Each row stores its lat and lon
 * as comma-separated integer strings in 1E-5 degrees. The first value is relative to the tile's
 * south-west corner, and each later value is relative to the point before it. The statement is
 * prepared on the first call, and the optional columns it selects depend on whether the table has
 * a cf_id column.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayBuildingPolygon;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.util.Tesselator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderBuilding extends LayerTileLoaderMapDisplay {
    private PreparedStatement readStmt;
    boolean hasCFID; // true if table has a cf_id field
    
	public List<MapObject> readTileObjects (Map map, long minTileId, long maxTileId) throws Exception {
        List<MapObject> objects = new ArrayList<MapObject>();
        if (this.readStmt == null) {
            // hasCFID is only set here, on the first call, so it stays false until the statement
            // is prepared.
            this.hasCFID = map.tableColumnExists(this.tableName, "cf_id");
            this.readStmt = map.prepareForAnyDB (
            	"select tiled_key, " +
                (map.getDbIsRdf() ? "building_id" : "ldm_building_id") + ", " +
                "       lat, lon, feature_type, height, name" +
                (this.hasCFID ? ", cf_id, has_3dlm, ground_clearance " : " ") +
                "from " + this.tableName + " " +
                "where tiled_key between ? and ?");
        }
        this.readStmt.setLong (1, getMinTiledKey(minTileId));
        this.readStmt.setLong (2, getMaxTiledKey(maxTileId));
        try (ResultSet rs = this.readStmt.executeQuery()) {
            while (rs.next()) {
                long tiledKey = rs.getLong(1);
                int buildingId = rs.getInt(2);
                // Null becomes "", and "".split(",") yields one empty element. An empty list
                // therefore still gives one point, placed at the tile corner.
                String latsS = rs.getString(3);	if (latsS == null) latsS = "";
                String lonsS = rs.getString(4);	if (lonsS == null) lonsS = "";
                int featureTypeNum = rs.getInt(5);
                int height = rs.getInt(6);
                String name = rs.getString(7);
                int cfId = 0;
                boolean has3DLM = false;
                int groundClearance = 0;
                if (this.hasCFID) {
                	cfId = rs.getInt(8);
                	// Only the exact value "Y" counts as true.
                	has3DLM = rs.getString(9).equals("Y");
                	groundClearance = rs.getInt(10);
                }
                // Find out what feature this is:
                FeatureType featureType = map.featureTypes.findFeatureTypeInLayer (featureTypeNum, this, false);
                // calculate absolute coordinates
                long tileId = getTileIdFromTileKey (tiledKey);
                // The tile's west and south borders are the starting offsets for the first delta.
                double offsetLon = getTileBorderWest(tileId);
                double offsetLat = getTileBorderSouth(tileId);
                String lats[] = latsS.split(",");
                String lons[] = lonsS.split(",");
                // If one list is shorter, its missing entries are read as "0", a zero delta.
                int n = Math.max (lats.length, lons.length);
                double[] latLonZ = new double[3*n];
                boolean[] pointStartsAnInvisibleLine = new boolean[n];
                for (int c=0; c < n; ++c) {
                	String latS = (c < lats.length ? lats[c] : "0");
                    // For example, with a south border of 48.0, "150" gives 48.0015, and a
                    // following "-50" gives 48.001.
                    latLonZ[3*c] = (latS.length() == 0 ? 0 : Integer.parseInt(latS)) / 100000.0 + offsetLat;
                	String lonS = (c < lons.length ? lons[c] : "0");
                    latLonZ[3*c + 1] = (lonS.length() == 0 ? 0 : Integer.parseInt(lonS)) / 100000.0 + offsetLon;
                    latLonZ[3*c + 2] = height;
                    // A longitude written with a redundant leading zero, such as "05" or "-05",
                    // marks this point as starting an invisible edge. A plain "0" is not marked,
                    // because it needs more than one character.
                    pointStartsAnInvisibleLine[c] = (
                		lonS.length() > 0 && (
                    	(lonS.charAt(0) == '-' && lonS.charAt(1) == '0') ||
                    	(lonS.charAt(0) == '0' && lonS.length() > 1)  
                		)
                    );
                    // The running offset is what makes each next value a delta from this point.
                    offsetLat = latLonZ[3*c]; offsetLon = latLonZ[3*c + 1];
                }

                // Every vertex gets the building height as its z value.
                MapDisplayObjectPolygon poly = new MapDisplayBuildingPolygon (tiledKey, buildingId, cfId,
                		latLonZ, pointStartsAnInvisibleLine, featureType, this, name, has3DLM, height, groundClearance);
				// On LDM databases, a result of -1 from polygonRunsClockwise makes the coordinates
				// reverse in place before the polygon is added.
				if (map.getDbIsLdm() && Tesselator.polygonRunsClockwise(poly.latLonZ) == -1)
					// LDM polygons with this orientation are reversed
					poly.reverseCoordList();
				
                objects.add (poly);
            }
        }
        return objects;
    }
    
	public int getMapObjectType() { return MAP_OBJECT_TYPE_AREA; }
}
