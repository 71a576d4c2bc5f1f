/*
 * Picks the feature type for a line object by its type number together with its long_haul
 * attribute, and requires exactly one match across all display layers.
 */
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

public class LineFeatureTypeSelector extends FeatureTypeSelector {

	public LineFeatureTypeSelector(LayerTileLoader[] layers) {
		super(layers);
	}

	@Override
	public FeatureType selectFeatureType(CompilableMapObject o,
			int featureTypeNum, String[] attrNames, String[] attValues)
			throws Exception {
		int i = 0;
		// The attribute name is matched without regard to case. A missing attribute is an error,
		// not a default.
		while (i < attrNames.length && !attrNames[i].equalsIgnoreCase("long_haul"))
			i++;
		if (i >= attrNames.length)
			throw new Exception("Missing attribute 'long_haul'");

		// Only Y, in either case, counts as long haul. Every other value, including an empty one,
		// means not long haul.
		boolean longHaul = attValues[i].equalsIgnoreCase("Y");

		FeatureType f = null;
		int nFound = 0;

		// Each layer is cast to LayerTileLoaderMapDisplay, so every layer given to this selector
		// must be one. For example, type 7 with long_haul N matches only feature types with number
		// 7 and nationalImportance false.
		for (LayerTileLoader layer : layers)
			for (FeatureType ft : ((LayerTileLoaderMapDisplay) layer).featureTypes)
				if (ft.featureTypeNum == featureTypeNum && longHaul == ft.nationalImportance) {
					f = ft;
					nFound++;
				}

		if (nFound == 0)
			throw new Exception("CompileLineLayers: Undefined feature type "
					+ featureTypeNum + ", long haul " + longHaul);

		if (nFound > 1)
			throw new Exception("Found " + nFound
					+ " matching featureType layers for feature type="
					+ featureTypeNum + " and long haul " + longHaul
					+ " instead of 1");

		return f;
	}

}
