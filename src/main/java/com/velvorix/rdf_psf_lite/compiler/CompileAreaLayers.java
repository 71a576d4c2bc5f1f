package com.velvorix.rdf_psf_lite.compiler;

import com.velvorix.rdf_psf_lite.AreaFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;

/**
 * Compiles area layers from a source table, e.g. faces with FACE_ID and FEATURE_TYPE; the
 * AreaFeatureTypeSelector spreads a feature type over the layers by the area's size.
 */
public class CompileAreaLayers extends LayersCompiler {
    /**
     * fileNames is ignored. tableName is inserted into the SQL unquoted, and the selector spreads
     * types over layersToCompile only.
     */
    @Override
    public MapObjectQueryInterface compilePrepare(String[] fileNames, String tableName) throws Exception {
        // The geometry id columns stay in the layer tables, where the loaders read them.
        return new MapObjectQuery(map, "select * from " + tableName, false,
            new AreaFeatureTypeSelector(layersToCompile), false,
            System.getProperty("java.io.tmpdir"));
    }
}
