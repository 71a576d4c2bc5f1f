package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderRoadLine;

/**
 * A road link leaves, enters or passes through a tile. It can be used to display road
 * geometry and could be made clickable.
 */
public class MapDisplayObjectRoadLink extends MapDisplayObjectPolyline {
	public int linkId;

	/**
	 * Contructor. Sets the properties of the road link.
	 * @param dLatLonZ Geometry of the line (padded, see MapDisplayObjectPolyline).
	 */
	public MapDisplayObjectRoadLink(long tiledKey, int linkId, double[] dLatLonZ,
			FeatureType featureType, LayerTileLoader layer, String strName) {
		super(tiledKey, dLatLonZ, featureType, layer, strName);
		this.linkId = linkId;
	}
	
	public MapDisplayObjectRoadLink(int linkId, double[] dLatLonZ,LayerTileLoader layer, String strName) {
		// Tile key -1 and a null feature type mark a link built outside the tile loaders; the
		// functional class still follows the layer.
		this(-1l, linkId, dLatLonZ, null, layer, strName);
	}
	
	public int getFunctionalClass() {
		// Without a road-line layer the link is treated as functional class 6.
		return (layer != null && layer instanceof LayerTileLoaderRoadLine) ? ((LayerTileLoaderRoadLine) layer).functionalClass : 6;
	}
}
