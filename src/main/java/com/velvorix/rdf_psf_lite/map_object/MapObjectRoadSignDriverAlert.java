/*
 * Holds five int values on a MapObject. The constructor passes the tile key and loader to the
 * superclass and stores the rest unchanged, taking featureTypeNum second and the two sign values
 * last.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapObjectRoadSignDriverAlert extends MapObject
{
	public int importanceInd;
	public int signalSignLoc;
	public int atRef;
	public int sequence;
	public int featureTypeNum;
	
	public MapObjectRoadSignDriverAlert(long tiledKey, int featureTypeNum, LayerTileLoader layerTileLoader, int atRef, int sequence, int importanceInd, int signalSignLoc) 
	{
		super(tiledKey, layerTileLoader);
		
		this.atRef = atRef;
		this.sequence = sequence;
		this.importanceInd = importanceInd;
		this.signalSignLoc = signalSignLoc;
		this.featureTypeNum = featureTypeNum;
	}
}
