/*
 * Holds four int values on a MapObject, set once by the constructor after the tile key and loader
 * go to the superclass. featureTypeNum comes second in the argument list, before the loader.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapObjectRoadSignCalculated extends MapObject
{
	public int exceptForLoading;
	public int atRef;
	public int sequence;
	public int featureTypeNum;
	
	public MapObjectRoadSignCalculated(long tiledKey, int featureTypeNum, LayerTileLoader layerTileLoader, int atRef, int sequence, int exceptForLoading) 
	{
		super(tiledKey, layerTileLoader);
		
		this.atRef = atRef;
		this.sequence = sequence;
		this.exceptForLoading = exceptForLoading;
		this.featureTypeNum = featureTypeNum;
	}
}
