/*
 * Has the same fields and constructor argument order as MapObjectRoadSignDriverAlert. The tile key
 * and loader go to MapObject, and the five int values are stored unchanged.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapObjectRoadSignSignal extends MapObject
{
	public int importanceInd;
	public int signalSignLoc;
	public int atRef;
	public int sequence;
	public int featureTypeNum;
	
	public MapObjectRoadSignSignal(long tiledKey, int featureTypeNum, LayerTileLoader layerTileLoader, int atRef, int sequence, int importanceInd, int signalSignLoc) 
	{
		super(tiledKey, layerTileLoader);
		
		this.atRef = atRef;
		this.sequence = sequence;
		this.importanceInd = importanceInd;
		this.signalSignLoc = signalSignLoc;
		this.featureTypeNum = featureTypeNum;
	}
}
