/*
 * Adds nothing to LayerTileLoaderRoadLine; all loading comes from that superclass.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

public class LayerTileLoaderVirtualConnection extends LayerTileLoaderRoadLine {
}
