package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

import java.awt.Color;

/**
 * Carto link drawn in its own line colour (hex RRGGBB), or in the feature type's colour if it has none.
 */
public class STLLineDisplayObject extends MapDisplayObjectCartoLink
{
	public String lineColor;

	public STLLineDisplayObject(long keyInRawTileInHashMap, long cartoId, int linkId, double[] dLatLonZ, FeatureType featureType, LayerTileLoader layer, String name, String lineColor)
	{
		super(keyInRawTileInHashMap, cartoId, linkId, dLatLonZ, featureType, layer, name);
		this.lineColor = lineColor;
	}

	@Override
	public Color getPointOrLineColor()
	{
		// A null or blank colour falls back to the feature type's colour.
		if (lineColor == null || lineColor.trim().length() == 0)
			return super.getPointOrLineColor();
		// "FF8000" gives red 255, green 128, blue 0, fully opaque. Text that is not hex, including
		// a leading "#", throws NumberFormatException.
		return new Color(Integer.parseInt(lineColor.trim(), 16));
	}
}
