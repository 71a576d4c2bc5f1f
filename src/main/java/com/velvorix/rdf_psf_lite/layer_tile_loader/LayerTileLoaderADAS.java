/*
 * Loads ADAS attribute rows for a range of tiles and wraps each row in one
 * MapObjectADASAttribInfo, ordered by tiled key. The statement is prepared on the first call and
 * reused afterwards, but only after the table is confirmed to have the REFNODE_LINKCURVHEADS
 * column.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectADASAttribInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderADAS extends LayerTileLoaderAttribute {
    private PreparedStatement readStmt;

    public List<MapObject> readTileObjects (Map map, long minTileId, long maxTileId) throws Exception {
        List<MapObject> objects = new ArrayList<MapObject>();

        if (this.readStmt == null) {
            // The exception is thrown before readStmt is assigned, so the column check runs again
            // on every later call until the table has the column.
            if (map.tableColumnExists(this.tableName, "REFNODE_LINKCURVHEADS") == false)
            	throw new Exception ("ADAS layers where compiled with an older compiler version. Please recompile the layers.");

            else {
                this.readStmt = map.prepareForAnyDB (
                    "SELECT TILED_KEY, LINK_ID, HPX, HPY, HPZ, SLOPES, HEADINGS, CURVATURES, " +
                    "VERTICAL_FLAGS, REFNODE_LINKCURVHEADS, NREFNODE_LINKCURVHEADS FROM " + this.tableName + " " +
                    "WHERE TILED_KEY BETWEEN ? AND ? ORDER BY TILED_KEY" );
            }
        }

        // The key range covers everything from the first key of minTileId to the last key of
        // maxTileId.
        this.readStmt.setLong (1, getMinTiledKey(minTileId));
        this.readStmt.setLong (2, getMaxTiledKey(maxTileId));

        try (ResultSet rs = this.readStmt.executeQuery()) {
            while (rs.next()) {
                // Columns 3 to 11 are handed over as raw strings; parsing them is left to the map
                // object.
                objects.add (new MapObjectADASAttribInfo (rs.getLong(1), this, rs.getInt(2), rs.getString(3),
                    rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8), 
                    rs.getString(9), rs.getString(10), rs.getString(11)));
            }
        }

        return objects;
    }
}
