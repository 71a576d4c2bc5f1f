/*
 * Loads toll cost condition points for a range of tiles and creates one
 * MapObjectConditionTollCostXML per condition, from its row with seq_num 0. Unlike the other
 * condition loaders, it extends LayerTileLoaderAttribute directly and runs its own query, which
 * also reads id_type and a lat/lon. The loader's current click listener is given to each object
 * when it is created.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectClickListener;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectConditionTollCostXML;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderConditionTollCostXML extends LayerTileLoaderAttribute
{
    private PreparedStatement readStmt;
    /**
     * This value is read when each object is created, so objects built before a setClickListener
     * call received the earlier value, which may be null.
     */
    private MapObjectClickListener clickListener;

    @Override
    public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) 
            throws Exception
    {
        // Lazily create the prepared statement
        if (this.readStmt == null)
        {
            // Sorting by condition_id and then seq_num keeps each condition's points together and
            // in sequence order.
            this.readStmt = map.prepareForAnyDB(new StringBuilder()
                  .append("select id_type, condition_id, tiled_key, at_ref, feature_type, seq_num, lat, lon from ")
                  .append(this.tableName)
      
                  .append(" ")
                  .append("where tiled_key between ? and ? ")
                  .append("order by condition_id, seq_num")
                  .toString());
        }
        this.readStmt.setLong(1,getMinTiledKey(minTileId));
        this.readStmt.setLong(2, getMaxTiledKey(maxTileId));
        ArrayList<MapObject> objects = new ArrayList<MapObject>();
        try (ResultSet rs = this.readStmt.executeQuery())
        {
            while(rs.next())
            {
                String id_type = rs.getString(1);
                long condition_id = rs.getLong(2);
                long tiled_key = rs.getLong(3);
                int at_ref = rs.getInt(4);
                int feature_type_number = rs.getInt(5);
                int seq_num = rs.getInt(6);
                int feature_lat = rs.getInt(7);
                int feature_lon = rs.getInt(8);

                // only create feature for first point
                if (seq_num == 0)
                {
                    addMapObject(objects, id_type, tiled_key, condition_id, feature_type_number, seq_num,
                            at_ref, this, feature_lat / 100000.0, feature_lon / 100000.0);
                }
            }
        }
        return objects;
    }

    public void addMapObject(
            ArrayList<MapObject> objects, 
            String id_type,
            long tiled_key,
            long condition_id, 
            int feature_type_number, 
            int attr_data, 
            int at_ref, 
            LayerTileLoader layer, 
            Double lat, 
            Double lon) 
    {
        objects.add(new MapObjectConditionTollCostXML(
                clickListener,
                id_type,
                tiled_key, 
                condition_id, 
                feature_type_number, 
                attr_data, 
                at_ref, 
                this,
                lat,
                lon));            
    }
    public MapObjectClickListener getClickListener() 
    {
        return clickListener;
    }
    public void setClickListener(MapObjectClickListener clickListener)
    {
        this.clickListener = clickListener;
    }
}
