/*
 * Holds a link's terrain heights as given, without checks: minimum, maximum and average, plus the
 * z values at its reference and non-reference nodes, alongside the tile key and layer.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapObjectBasicHeightInfo extends MapObject {
	public long linkID;
	public int dtmMinHeight;
	public int dtmMaxHeight;
	public int dtmAvgHeight;
	public int dtmRefZCoord;
	public int dtmNonRefZCoord;

	public MapObjectBasicHeightInfo(long tiledKey, LayerTileLoader layer, 
			long linkID, int dtmMinHeight, int dtmMaxHeight, int dtmAvgHeight, int dtmRefZCoord, int dtmNonRefZCoord){
		super(tiledKey, layer);
		
		this.linkID = linkID;
		this.dtmMinHeight = dtmMinHeight;
		this.dtmMaxHeight = dtmMaxHeight;
		this.dtmAvgHeight = dtmAvgHeight;
		this.dtmRefZCoord = dtmRefZCoord;
		this.dtmNonRefZCoord = dtmNonRefZCoord;
	}
}
