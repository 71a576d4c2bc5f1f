/*
 * Picks the one 3D-object feature type whose number matches and whose national importance flag
 * equals the object's national_importance attribute, searching the feature types of every display
 * layer.
 */
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

public class ThreeDObjectFeatureTypeSelector extends FeatureTypeSelector {

	public ThreeDObjectFeatureTypeSelector(LayerTileLoader[] layers) {
		super(layers);
	}

	@Override
	public FeatureType selectFeatureType(CompilableMapObject o,
			int featureTypeNum, String[] attrNames, String[] attValues) throws Exception
	{
		int i;
		for ( i = 0; i < attrNames.length; i++ )
			if ( attrNames[i].equalsIgnoreCase( "national_importance" ) )
				break;
		// The attribute name is matched case-insensitively, and without it no feature type can be
		// chosen, so the call fails.
		if ( i >= attrNames.length )
			throw new Exception( "Missing attribute 'national_importance'" );
		boolean nationalImportance = attValues[i].equalsIgnoreCase("Y");
		FeatureType f = null;
		int nFound = 0;
		for ( LayerTileLoader layer : layers )
			for ( FeatureType ft : ((LayerTileLoaderMapDisplay)layer).featureTypes )
				if ( ft.featureTypeNum == featureTypeNum &&
				     nationalImportance == ft.nationalImportance )
				{
					f = ft;
					nFound++;
				}
		// Zero matches and several matches are both errors, so each number and flag pair must be
		// defined exactly once across the layers.
		if (nFound == 0)
			throw new Exception("Compile3DObjectLayers: Undefined feature type " + featureTypeNum + ", national_importance " + nationalImportance);
		else if (nFound > 1)
			throw new Exception("Found "+nFound+" matching featureType layers for feature type=" + featureTypeNum + " and national_importance " + nationalImportance + " instead of 1");
		return f;
	}

}
