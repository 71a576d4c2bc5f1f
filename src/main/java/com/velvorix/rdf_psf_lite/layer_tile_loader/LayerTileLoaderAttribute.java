package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.Map;

/**
 *	Subclass of the LayerTileLoader class with the addition of the #dense and #baseLinkGeomLayer attributes.
 */
public abstract class LayerTileLoaderAttribute extends LayerTileLoader {
    /**
     * Attribute layers share the tiling of this layer, so their tiled keys line up with its links.
     */
    public LayerTileLoader baseLinkGeomLayer; //!< The object of the base Link Geometry Layer which is a reference for this Layer
    public boolean dense; //!< Whether the data found in this layer has a complete data set (true) or only a partial data set (false)

    public void init (Map map, String tableName, String descr, LayerTileLoader baseLinkGeomLayer, boolean dense) {
        // Tile count and bit widths are copied from the base layer, so baseLinkGeomLayer must be
        // initialised before this one and must not be null.
        init (map, tableName, baseLinkGeomLayer.numTilesVertical, baseLinkGeomLayer.objectsPerTileBits,
                baseLinkGeomLayer.displayOrderBits, descr);
        this.baseLinkGeomLayer = baseLinkGeomLayer;
        this.dense = dense;
    }
}
