package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

/**
 * Motherclass of conditions. Conditions in PSF are used to associate the feature at this position
 * with another tabel like time of dates, or maps (e.g. street signs)
 */
public abstract class MapObjectCondition extends MapObject {
	
	public int seqNum;
	public int featureTypeNum;
	public int atRef;
	
	/**
	 * conditionId is not stored here; subclasses that need it keep it themselves.
	 */
	public MapObjectCondition(long tiledKey, long conditionId, int featureTypeNum, int seqNum, int atRef, LayerTileLoader layer) {
		super(tiledKey, layer);
		this.seqNum = seqNum;
		this.atRef = atRef;
		this.featureTypeNum = featureTypeNum;
	}
}
