package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

/*
 A XmlPoiObject represents a POI whose raw data is kept at a position in a file.
 */
public class XmlPoiObject extends MapDisplayObjectPoi {

    // the filepath and file position where we can obtain the raw bytes for this POI
    public String filepath;
    public long filePos;

    public XmlPoiObject(long tiledKey, long poiId, double[] latLonZ, FeatureType featureType, LayerTileLoader layer,
            String name, String filepath, long filePos) {
        // The final -1 is passed through to the superclass as is.
        super(tiledKey, poiId, latLonZ, featureType, layer, name, -1);
        this.filepath = filepath;
        this.filePos = filePos;
    }

}
