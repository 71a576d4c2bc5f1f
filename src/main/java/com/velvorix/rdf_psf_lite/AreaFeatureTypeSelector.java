/*
 * Picks the one feature type for a map object by matching both its feature type number and a
 * display class worked out from the object's bounding box. The display class must fall within a
 * feature type's inclusive min/max range. Every layer is searched, and no match or more than one
 * match throws.
 */
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

public class AreaFeatureTypeSelector extends FeatureTypeSelector
{
    public AreaFeatureTypeSelector(LayerTileLoader[] layers)
    {
        super(layers);
    }

    // When looking for feature type layers, pick according to the area display class.
    public FeatureType selectFeatureType(CompilableMapObject o, int featureTypeNum, String[] attrNames, String[] attValues) throws Exception
    {
        int[] bbox = o.getBoundingBoxNTU();
        // The larger of the two bounding-box extents sets the size. Example: extents 2500 and 900
        // give 2500, so the display class is 25.
        int size = Math.max(bbox[1] - bbox[0], bbox[3] - bbox[2]);
        // Integer division means any size under 100 gives class 0, and sizes of 10000 and up are
        // capped at class 100.
        int displayClass = Math.min(size / 100, 100);

        FeatureType f = null;
        int nFound = 0;
        // The scan does not stop at the first hit, so a duplicate definition in another layer is
        // counted and rejected rather than hidden.
        for (LayerTileLoader layer : layers) {
            for (FeatureType ft : ((LayerTileLoaderMapDisplay) layer).featureTypes) {
                if (ft.featureTypeNum == featureTypeNum && displayClass >= ft.minDisplayClass && displayClass <= ft.maxDisplayClass) {
                    f = ft;
                    ++nFound;
                }
            }
        }
        if (nFound == 0)
            throw new Exception("AreaFeatureTypeSelector: Undefined feature type " + featureTypeNum + ", display class " + displayClass);

        if (nFound > 1)
            throw new Exception("AreaFeatureTypeSelector: Found " + nFound + " matching featureType layers for feature type=" + featureTypeNum + " and display class " + displayClass + " instead of 1");

        return f;
    }
}
