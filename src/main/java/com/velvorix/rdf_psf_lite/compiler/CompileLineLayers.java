package com.velvorix.rdf_psf_lite.compiler;

import com.velvorix.rdf_psf_lite.LineFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;

/**
 * Compiles line layers (roads, carto lines) from a source table, e.g. road links with LINK_ID,
 * FEATURE_TYPE and LONG_HAUL; the LineFeatureTypeSelector picks the feature type.
 */
public class CompileLineLayers extends LayersCompiler {
    /**
     * fileNames is ignored. tableName is inserted into the SQL unquoted, and the selector chooses
     * among layersToCompile only.
     */
    @Override
    public MapObjectQueryInterface compilePrepare(String[] fileNames, String tableName) throws Exception {
        // The geometry id columns stay in the layer tables, where the loaders read them.
        return new MapObjectQuery(map, "select * from " + tableName, false,
            new LineFeatureTypeSelector(layersToCompile), false,
            System.getProperty("java.io.tmpdir"));
    }
}
