/*
 * Base loader for condition layers. It runs one tiled-key range query per call and passes each
 * row's values to addMapObject, which each concrete subclass implements to build its own condition
 * object. The query is prepared on the first call and reused. No feature type lookup happens here,
 * so the raw feature type number goes to the subclass.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

abstract public class LayerTileLoaderCondition extends LayerTileLoaderAttribute 
{
    private PreparedStatement readStmt;
    
    @Override
    public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) 
            throws Exception
    {
        // Lazily create the prepared statement
        if (this.readStmt == null)
        {
            // The rows are not ordered.
            this.readStmt = map.prepareForAnyDB(new StringBuilder()
                  .append("select condition_id, tiled_key, at_ref, feature_type, seq_num from ")
                  .append(this.tableName)
      
                  .append(" ")
                  .append("where tiled_key between ? and ?")
                  .toString());
        }
        this.readStmt.setLong(1,getMinTiledKey(minTileId));
        this.readStmt.setLong(2, getMaxTiledKey(maxTileId));
        ArrayList<MapObject> objects = new ArrayList<MapObject>();
        try (ResultSet rs = this.readStmt.executeQuery())
        {
            while(rs.next())
            {
                long condition_id = rs.getLong(1);
                long tiled_key = rs.getLong(2);
                int at_ref = rs.getInt(3);
                int feature_type_number = rs.getInt(4);
                // The seq_num column is passed on as attr_data.
                int attr_data = rs.getInt(5);
                // The argument order differs from the select: tiled_key comes before condition_id.
                addMapObject(objects, tiled_key, condition_id, feature_type_number, attr_data, 
                    at_ref, this);
            }
        }
        return objects;
    }

    // Concreted subclasses implement this method for the 
    // specific Condition layers.
    abstract public void addMapObject(
            ArrayList<MapObject> objects, 
            long tiled_key,
            long condition_id, 
            int feature_type_number, 
            int attr_data, 
            int at_ref, 
            LayerTileLoader layer);
}
