/*
 * Base for strategies that choose a feature type for a map object from a fixed array of layers
 * given at construction.
 */
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public abstract class FeatureTypeSelector
{
    protected LayerTileLoader[] layers;

    public FeatureTypeSelector(LayerTileLoader[] layers)
    {
        this.layers = layers;
    }

    abstract FeatureType selectFeatureType(CompilableMapObject o, int featureTypeNum, String[] attrNames, String[] attValues) throws Exception;
}
