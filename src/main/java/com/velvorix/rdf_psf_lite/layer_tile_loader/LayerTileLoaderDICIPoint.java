/*
 * POI loader that adds nothing to LayerTileLoaderPoi and uses its behaviour unchanged.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

public class LayerTileLoaderDICIPoint extends LayerTileLoaderPoi
{
}
