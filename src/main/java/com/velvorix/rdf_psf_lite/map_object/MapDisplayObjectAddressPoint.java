/*
 * An address point whose render draws the point with its feature type's colors, stroke and name.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.renderer.MDContext;

public class MapDisplayObjectAddressPoint extends MapDisplayObjectPoint
{
	public long addressPointId;

	/**
	 * The id arrives as an int and is widened into the long field.
	 */
	public MapDisplayObjectAddressPoint(long keyInRawTileInHashMap, int addressPointId, double[] dLatLonZ, FeatureType featureType, LayerTileLoader layer, String name)
	{
		super(keyInRawTileInHashMap, dLatLonZ, featureType, layer, name);
		this.addressPointId = addressPointId;
	}

	public void render(MDContext mdContext) throws Exception
	{
		// Drawn only when POI drawing is enabled, at the first two entries of latLonZ.
		if(mdContext.renderSettings.drawPois)
		{
			int drawingOrder = featureType.displayOrder;
			mdContext.renderPoint(latLonZ[0], latLonZ[1], 0, 0, 0, 0, 0, true, featureType.pointOrLineColor, featureType.textColor, featureType.stroke, name, drawingOrder, null);
		}
	}
}
