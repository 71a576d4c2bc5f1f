/*
 * Condition loader that wraps each row read by LayerTileLoaderCondition in a
 * MapObjectConditionTransport and adds it to the caller's list.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectConditionTransport;

import java.util.ArrayList;

public class LayerTileLoaderConditionTransport extends LayerTileLoaderCondition
{
    @Override
    public void addMapObject(
            ArrayList<MapObject> objects, 
            long tiled_key,
            long condition_id, 
            int feature_type_number, 
            int attr_data, 
            int at_ref, 
            LayerTileLoader layer)
    {
        // This loader, not the layer argument, becomes the object's layer.
        objects.add(new MapObjectConditionTransport(
                tiled_key, condition_id, feature_type_number, attr_data, at_ref, this));            
    }
}
