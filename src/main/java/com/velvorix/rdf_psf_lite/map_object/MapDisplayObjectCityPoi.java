/*
 * A city POI point that keeps its POI id as a long and draws exactly like a plain point. Its layer
 * must be a city POI tile loader.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderCityPoi;
import com.velvorix.rdf_psf_lite.renderer.MDContext;

public class MapDisplayObjectCityPoi extends MapDisplayObjectPoint
{
	private long poiId;

	public MapDisplayObjectCityPoi(long keyInRawTileInHashMap, int poiId, double[] dLatLonZ, FeatureType featureType, LayerTileLoaderCityPoi layer, String name)
	{
		super(keyInRawTileInHashMap, dLatLonZ, featureType, layer, name);
		this.poiId = poiId;
	}

	/**
	 * Only delegates, so a change here would affect city POIs alone.
	 */
	@Override
	public void render(MDContext mdContext) throws Exception
	{
		super.render(mdContext);
	}

	public final long getPoiId()
	{
		return poiId;
	}

	public final void setPoiId(long poiId)
	{
		this.poiId = poiId;
	}
}
