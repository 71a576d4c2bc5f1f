package com.velvorix.rdf_psf_lite.compiler;

import com.velvorix.rdf_psf_lite.ThreeDObjectFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;

/**
 * Compiles 3D object and landmark layers from a source table, e.g. objects with LAT, LON,
 * FEATURE_TYPE, NATIONAL_IMPORTANCE and their file names; the ThreeDObjectFeatureTypeSelector picks
 * the feature type.
 */
public class Compile3DObjectLayers extends LayersCompiler {
    /**
     * fileNames is not used. tableName goes into the SQL as it stands, and the selector sees only
     * the layers being compiled.
     */
    @Override
    public MapObjectQueryInterface compilePrepare(String[] fileNames, String tableName) throws Exception {
        // The geometry id columns stay in the layer tables, where the loaders read them.
        return new MapObjectQuery(map, "select * from " + tableName, false,
            new ThreeDObjectFeatureTypeSelector(layersToCompile), false,
            System.getProperty("java.io.tmpdir"));
    }
}
