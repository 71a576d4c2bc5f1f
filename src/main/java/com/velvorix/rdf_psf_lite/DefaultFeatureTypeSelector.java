/*
 * Selects a feature type by number alone, ignoring the object and its attributes. It searches
 * every map display layer and also lets building layers match on the number divided by 10. Finding
 * nothing throws; finding several throws unless the constructor allowed multiple matches.
 */
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderBuilding;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

public class DefaultFeatureTypeSelector extends FeatureTypeSelector
{
    /**
     * When true, several matches are accepted and the last one found wins.
     */
    private boolean acceptMultipleMatches;
    
    public DefaultFeatureTypeSelector(LayerTileLoader[] layers, boolean acceptMultipleMatches)
    {
        super(layers);
        this.acceptMultipleMatches = acceptMultipleMatches;
    }

    // Find feature type layer without considering attributes
    public FeatureType selectFeatureType(CompilableMapObject o, int featureTypeNum, String[] attrNames, String[] attValues) throws Exception
    {
        // The number -1 yields null without searching any layer.
        if (featureTypeNum == -1)
            return null;

        FeatureType f = null;
        int nFound = 0;
        for (LayerTileLoader layer : layers) {
            // Layers that are not map display loaders are skipped rather than cast.
            if (!(layer instanceof LayerTileLoaderMapDisplay))
                continue;

            // Building layers also match on featureTypeNum / 10
            for (FeatureType ft : ((LayerTileLoaderMapDisplay) layer).featureTypes) {
                // Example: in a building layer, feature type 1234 matches a definition numbered
                // 1234 and also one numbered 123, since 1234 / 10 is 123.
                if (featureTypeNum == ft.featureTypeNum || (layer instanceof LayerTileLoaderBuilding && featureTypeNum / 10 == ft.featureTypeNum)) {
                    f = ft;
                    ++nFound;
                }
            }
        }
        if (nFound == 0)
            throw new Exception("Found no matching featureType layers for feature type=" + featureTypeNum);

        if (nFound > 1 && !acceptMultipleMatches)
            throw new Exception("Found " + nFound + " matching featureType layers for feature type=" + featureTypeNum + " instead of 1");

        // When several matches are accepted, this is the last one in layer order and then in
        // feature type order.
        return f;
    }
}
