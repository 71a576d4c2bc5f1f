/*
 * A point display object that also carries a POI id and a chain id, and whose text form adds the
 * POI id to the point's own text.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapDisplayObjectPoi extends MapDisplayObjectPoint {

	/**
	 * For POI data only: unique Id of a POI
	 */
	public long poiId;
	public int chainId;

    public MapDisplayObjectPoi(long tiledKey, long poiId, double[] latLonZ, FeatureType featureType, LayerTileLoader layer, String name, int chainId)
    {
    	super(tiledKey,  latLonZ, featureType, layer, name);
    	this.poiId = poiId;
    	this.chainId = chainId;
    }
    
    public String toString()
    {
    	// Appends the POI id after the point's text, separated by a space.
    	return super.toString() + " " + poiId;
    }

}
