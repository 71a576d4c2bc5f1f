/*
 * Picks the one point-of-interest feature type that matches a feature type number, whether
 * capital_indicator is Y, and a display class derived from population. It searches the feature
 * types of every display layer and fails unless exactly one matches.
 */
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

public class PoiFeatureTypeSelector extends FeatureTypeSelector {

	public PoiFeatureTypeSelector(LayerTileLoader[] layers) {
		super(layers);
	}

	@Override
	public FeatureType selectFeatureType(CompilableMapObject o,
			int featureTypeNum, String[] attrNames, String[] attValues) throws Exception
	{
		String capitalIndicator = null;
		int population = -1;
		for ( int i = 0; i < attrNames.length; i++ )
		{
			if ( attrNames[i].equalsIgnoreCase("capital_indicator"))
				capitalIndicator = attValues[i];
			else if ( attrNames[i].equalsIgnoreCase("population"))
				population = (int) Double.parseDouble(attValues[i] != null && !attValues[i].isEmpty() ? attValues[i] : "-1");
		}
		// log10 needs a positive input, so a missing or zero population counts as 1 and gives
		// display class 0; 25000 gives log10 4.398, which rounds to class 44.
		if (population <= 0)
			population = 1;
		// 10 display classes per power of ten of the population, limited to 0..100
		int displayClass = Math.min(100, Math.max(0, (int) Math.round(Math.log10(population) * 10)));
		FeatureType f = null;
		int nFound = 0;
		// A bound of -1 on a feature type leaves that side of the display class range open, and
		// the capital indicator Y in any case must equal the type's national importance flag.
		for ( LayerTileLoader layer : layers )
			for ( FeatureType ft : ((LayerTileLoaderMapDisplay)layer).featureTypes )
				if ( ft.featureTypeNum == featureTypeNum &&
				     (capitalIndicator != null && capitalIndicator.equalsIgnoreCase("Y")) == ft.nationalImportance &&
				     (displayClass >= ft.minDisplayClass || ft.minDisplayClass == -1) &&
				     (displayClass <= ft.maxDisplayClass || ft.maxDisplayClass == -1))
				{
					f = ft;
					nFound++;
				}
		if (nFound == 0)
			throw new Exception("CompilePoiLayers: Undefined feature type " + featureTypeNum + ", capital_indicator " + capitalIndicator + ", population " + population);
		else if (nFound > 1)
			throw new Exception("Found "+nFound+" matching featureType layers for feature type=\"" + featureTypeNum + " and capital_indicator " + capitalIndicator + ", population " + population + "\". Feature Type Layers must be unique.");
		return f;
	}
}
