/*
 * Reads admin place ids per tiled key for a range of tiles and wraps each row's ten decoded ids in
 * a MapObjectRoadAdmin. The statement is prepared once and cached in readStmt, and rows come back
 * ordered by tiled key.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectRoadAdmin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderRoadAdmin extends LayerTileLoaderAttribute
{
	private PreparedStatement readStmt;

	@Override
	public List<MapObject> readTileObjects(Map aMap, long iMinTileId, long iMaxTileId) throws Exception {
		List<MapObject> objectArray = new ArrayList<>();

		if (readStmt == null)
			readStmt = aMap.prepareForAnyDB("select tiled_key, admin_place_ids from "+tableName+" "+
			                               "where tiled_key between ? and ? order by tiled_key");
		readStmt.setLong(1, getMinTiledKey(iMinTileId));
		readStmt.setLong(2, getMaxTiledKey(iMaxTileId));

		try (ResultSet rs = readStmt.executeQuery()) 
		{
            while (rs.next())
            {
                long tiledKey = rs.getLong(1);
                String adminPlaceIds = rs.getString(2);
                // The -1 limit keeps trailing empty parts; at least five comma parts are needed,
                // or the indexing below throws.
                String[] adminPlaceIdParts = adminPlaceIds.split(",", -1);
                int[] order01289leftRight = new int[10]; // per admin order: left + right
                for (int l = 0; l < 5; l++)
                {
                    // Each part is left/right: an empty side reads as 0, and a part without a
                    // slash uses its left id for both sides.
                    String[] lr = adminPlaceIdParts[l].split("/", -1);
                    order01289leftRight[2*l]   = lr[0].isEmpty() ? 0 : Integer.parseInt(lr[0]);
                    order01289leftRight[2*l+1] = lr.length==1    /*missing right*/ ? order01289leftRight[2*l] : 
                                                 (lr[1].isEmpty()?0:Integer.parseInt(lr[1]));
                }
                // Non-zero ids are stored relative to the left id of entry 3, which is skipped so
                // the offset stays constant through the loop; "0,5,,100/,2/3" gives
                // 0,0,105,105,0,0,100,0,102,103.
                for (int l = 0; l < 5; l++) // add the left id of entry 3 as offset
                {
                    if (l != 3 && order01289leftRight[2*l] != 0)
                        order01289leftRight[2*l]   += order01289leftRight[6];
                    if (order01289leftRight[2*l+1] != 0)
                        order01289leftRight[2*l+1] += order01289leftRight[6];
                }
                objectArray.add(new MapObjectRoadAdmin(tiledKey, this, order01289leftRight));
            }
		}

		return objectArray;
	}
}
