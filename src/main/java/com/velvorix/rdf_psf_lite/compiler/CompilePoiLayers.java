package com.velvorix.rdf_psf_lite.compiler;

import com.velvorix.rdf_psf_lite.PoiFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;

/**
 * Compiles point of interest layers from a source table, e.g. POIs with POI_ID, FEATURE_TYPE,
 * CAPITAL_INDICATOR and POPULATION; the PoiFeatureTypeSelector picks the feature type.
 */
public class CompilePoiLayers extends LayersCompiler {
    /**
     * fileNames is ignored. tableName is inserted into the SQL unquoted, and the selector chooses
     * among layersToCompile only.
     */
    @Override
    public MapObjectQueryInterface compilePrepare(String[] fileNames, String tableName) throws Exception {
        // The geometry id columns stay in the layer tables, where the loaders read them.
        return new MapObjectQuery(map, "select * from " + tableName, false,
            new PoiFeatureTypeSelector(layersToCompile), false,
            System.getProperty("java.io.tmpdir"));
    }
}
