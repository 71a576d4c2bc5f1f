package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectBasicHeightInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 *	Used to load the basic height data from the DTM project.
 */
public class LayerTileLoaderBasicHeight extends LayerTileLoaderAttribute {
    private PreparedStatement readStmt; // Connects to the datadbase and fetches the single elements.

	@Override
	public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception {
		// Creates a query once:
        if (this.readStmt == null) {
            // Prepared once and reused for every tile range; ORDER BY gives rows in key order.
            this.readStmt = map.prepareForAnyDB (
				"SELECT TILED_KEY, LINK_ID, DTM_MIN_HEIGHT, DTM_MAX_HEIGHT, DTM_AVG_HEIGHT, " +
				"DTM_REF_ZCOORD, DTM_NONREF_ZCOORD FROM " + this.tableName + " " +
				"WHERE TILED_KEY BETWEEN ? AND ? ORDER BY TILED_KEY");
	    }
		// Sets the filter/parameters of the query:
	    this.readStmt.setLong (1, getMinTiledKey(minTileId));
	    this.readStmt.setLong (2, getMaxTiledKey(maxTileId));
	    List<MapObject> objects = new ArrayList<MapObject>();
	    try (ResultSet rs = this.readStmt.executeQuery()) {
	        while (rs.next()) {
	        	// Reads the result of each row:
                long tiledKey = rs.getLong(1);
                // LINK_ID is read as long here, while other loaders read their ids as int.
                long linkID = rs.getLong(2);
                int dtmMinHeight = rs.getInt(3);
                int dtmMaxHeight = rs.getInt(4);
                int dtmAvgHeight = rs.getInt(5);
                int dtmRefZCoord = rs.getInt(6);
                int dtmNonRefZCoord = rs.getInt(7);
                // Stores each row in a MapObjectBasicHeightInfo object:
                objects.add (new MapObjectBasicHeightInfo (tiledKey, this, linkID, dtmMinHeight, dtmMaxHeight,
                    dtmAvgHeight, dtmRefZCoord, dtmNonRefZCoord));
	        }
	    }
		return objects;
	}
}
