/*
 * Condition loader that turns each row read by LayerTileLoaderCondition into a
 * MapObjectConditionSignSig and appends it to the caller's list.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectConditionSignSig;

import java.util.ArrayList;

public class LayerTileLoaderConditionSignSig extends LayerTileLoaderCondition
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
        // The object receives this loader as its layer, not the layer argument.
        objects.add(new MapObjectConditionSignSig(
                tiled_key, condition_id, feature_type_number, attr_data, at_ref, this));            
    }
}
