package com.velvorix.rdf_psf_lite.compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

import org.apache.log4j.Logger;

/**
 *  Subclasses provide a query to extract data for creation of one or more layers. 
 *  The query is provided by compilePrepare().
 *
 */
public abstract class LayersCompiler {
    private boolean stopFlag = false;
    protected Map map;
    private CreateAndFillLayer[] layerFillers;
    public LayerTileLoader[] layersToCompile;
    protected Logger log;
    protected int estimatedNumMapObjects = -1;
    
    public final void init(Map map, LayerTileLoader[] layers, Logger log) 
    throws Exception {
        this.map = map;
        layersToCompile = layers;
        this.log = log;
        // There is one filler per layer, at the same index as in layersToCompile.
        layerFillers = new CreateAndFillLayer[layers.length];
        for(int i=0; i<layerFillers.length; i++)
            layerFillers[i] = new CreateAndFillLayer(layers[i], map, log);
    }
    
    /**
     * Get a query, create the required layers, and fill them with data
     * @throws Exception
     */
    public void compile(
        boolean ldmFlag, 
        MapObjectQueryInterface query
        // query to compile layers from, must implement getQueryText() (for error messages),
        // getColumnTypes(), and getColumnNames().
    ) throws Exception {
        // Create all layers and compile all features. 
        // Handle large polygons.
        // Write rows one at a time because that's simple and uniform for all layer classes.
        
        String compilerClassName = getClass().getSimpleName().substring(getClass().getSimpleName()
            .lastIndexOf('.') + 1);
        long timeFirstInsert = 0;
        // timeFirstInsert is start insertion time.

        for(CreateAndFillLayer lyr: layerFillers) {
            // Every layer gets its temporary table and insert statement before any row is read, so
            // any layer can receive rows.
            lyr.createTempTableAndInsertStmt(query.getColumnTypes(), query.getColumnNames(), 
                query.getColumnSizes());
        }
        // Autocommit is turned off so that the inserts can be batched. It is switched back on at the
        // end, also when the read loop fails, for the map's connection and the query's, which may
        // be a different one.
        map.getDatabaseConnection().setAutoCommit(false);
        try {
            int nMapObjsRead = 0;
            while(!isStopping()) {
                CompilableMapObject[] obj = query.readNext();
                if(obj == null)
                    break;
                for(int i=0; i<obj.length; i++) {
                    if(obj[i] != null) {
                        // Write object.
                        // Determine which layer the object goes into by the layer of its feature type. 
                        // Objects outside all layers are an error.
                        {
                            boolean found = false;
                            if(obj[i].featureType == null)
                                throw new Exception("Map display object without feature type");
                            LayerTileLoader ol = obj[i].featureType.layer;
                            for(CreateAndFillLayer compLyr: layerFillers) {
                                // An object belongs to a layer if it is in that layer or in the layer
                                // it is generalized from. It is written to every layer that matches,
                                // not only the first.
                                if(ol == compLyr.layer ||
                                   ol == 
                                    ((LayerTileLoaderMapDisplay)compLyr.layer).generalizeFromLayer
                                ) {
                                    found = true;
                                    compLyr.empty = false;
                                    if(((LayerTileLoaderMapDisplay)compLyr.layer).generalizeFromLayer != null) {
                                        // Generalize object if it is a candidate for generalization
                                        CompilableMapObject generalizedObj = obj[i].generalize();
                                        // Generalization can remove every point, and such a result is
                                        // skipped.
                                        if(generalizedObj.x.size() != 0)
                                            checkAndWrite(compLyr, generalizedObj);
                                    }
                                    else 
                                        checkAndWrite(compLyr, obj[i]);
                                }
                            }
                            if(!found)
                                throw new Exception("Error: object (feature type " + 
                                    (obj[i].featureType == null ? "null" : obj[i].featureType.featureTypeNum) 
                                    + ") doesn't "
                                    + "fit into any layer. Query="+query.getQueryText());
                        }
                    }
                }
                // Progress is logged every 50000 objects. At the first object the start time is
                // recorded instead of logging.
                if(nMapObjsRead % 50000 == 0) {
                    String status = "";
                    long now = System.currentTimeMillis();
                    if(nMapObjsRead == 0)
                        timeFirstInsert = now;
                    else {
                        // Linear estimate of the remaining time from the fraction of objects read so far
                        double timeSpentSoFar = (now - timeFirstInsert);
                        // Worked example: after 100000 of about 400000 objects in 10 minutes, the
                        // fraction is 0.25, giving 10/0.25 - 10 = 30 minutes left. The fraction is
                        // clamped to 1 when the estimate is too low. With no estimate (-1) the divisor
                        // becomes 1, and the time left is left out of the message.
                        double workDoneSoFar = (double)nMapObjsRead / Math.max(estimatedNumMapObjects, 1);
                        if(workDoneSoFar > 1)
                            workDoneSoFar = 1;
                        int minutesRemaining = 
                            (int)Math.round((timeSpentSoFar/workDoneSoFar - timeSpentSoFar) / 60000.);
                        status = "";
                        if(estimatedNumMapObjects > 0)
                            status = " of total ~" + estimatedNumMapObjects + ", " + 
                                minutesRemaining + " minutes left";
                        log.info(nMapObjsRead + " records read (" + compilerClassName + ")" + status);
                    }            
                }
                nMapObjsRead++;
            }
            // finish() is skipped when compilation was stopped, so a stopped run leaves its layers
            // unfinished.
            if(!isStopping())
                for(CreateAndFillLayer lyrFiller: layerFillers) {
                    lyrFiller.finish();
                    if(lyrFiller.empty)
                        log.error("Warning: Layer " + lyrFiller.layer.tableName + " is empty after "
                            + "compilation");
                }
        } finally {
            map.getDatabaseConnection().setAutoCommit(true);
            if(query.getConnection() != null)
                query.getConnection().setAutoCommit(true);
        }
    }

    private void checkAndWrite(
        CreateAndFillLayer layerFiller,
        CompilableMapObject mapObj
    ) throws Exception {
        // assumes that mapObj is in the correct layer
        switch(mapObj.featureType.layer.getMapObjectType()) {
        // The type codes are 1 for point, 2 for line and 3 for polygon. A point is written as
        // absolute lat and lon without tiling.
        case LayerTileLoaderMapDisplay.MAP_OBJECT_TYPE_POINT:
            if(mapObj.x.size() != 1) {
                throw new Exception("CompilableMapObject[Point] has " + mapObj.x.size() + " "
                        + "coordinates instead of 1: " + mapObj.toString());
            }
            layerFiller.writeMapObject(mapObj, 
                Integer.toString(mapObj.y.get(0)), Integer.toString(mapObj.x.get(0)), "");
            break;
        case LayerTileLoaderMapDisplay.MAP_OBJECT_TYPE_LINE:
            tileAndWriteLine(mapObj, layerFiller, 0);
            break;
        case LayerTileLoaderMapDisplay.MAP_OBJECT_TYPE_AREA:
            tileAndWritePolygon(mapObj, layerFiller);
            break;
        default:
            throw new Exception("Don't know how to write object type " + 
                mapObj.featureType.layer.getMapObjectType());
        }
    }
    
    /**
     * stopFlag is read and written under the object lock, so a stop requested from another thread
     * is seen by the read loop.
     */
    public boolean isStopping() {
        synchronized(this) {
            return stopFlag;
        }
    }
    
    public void stopCompilation() {
        synchronized(this) {
            stopFlag = true;
        }
    }
    
    private static void createPolygonCoordinateString(
        CompilableMapObject poly, 
        LayerTileLoader layer,
        StringBuffer lats, 
        StringBuffer lons
    ) throws Exception {
        lats.setLength(0);
        lons.setLength(0);
        
        // Create strings of the lat/lon changes
        if(poly.x.size() == 0)
            return;
        
        // Deltas start from the south-west corner of the tile holding the object's tiling point,
        // so the first delta is small. Coordinates are integers in units of 1e-5 degrees, so
        // dividing by 100000 gives degrees and multiplying back gives the integer corner.
        long tileId = layer.getTileId(poly.getTilingLat() / 100000., poly.getTilingLon() / 100000.);
        //round to 5 decimal places
        int prevLat = (int)Math.round(layer.getTileBorderSouth(tileId) * 100000.),
            prevLon = (int)Math.round(layer.getTileBorderWest(tileId) * 100000.);
            
        for(int i=0; i<poly.x.size(); i++) {
            int lat = poly.y.get(i),
                lon = poly.x.get(i);

            if(i > 0) {
                // For all except the first coordinate, add separating comma
                if(lat == prevLat && lon == prevLon)
                    continue;
                else {
                    lats.append(',');
                    lons.append(',');
                }
            }

            // If any of the input points between want-to-draw points occurs because of the 
            // tiling process, add a '0' prefix to lons as an indicator.

            boolean startsGeneratedLine = poly.lineToNextPointIsFromTiling.get(i);
            // A run of identical points is written only once, so a tiling mark on any duplicate in
            // the run is carried over to the point that is kept.
            for(int j = i+1; !startsGeneratedLine && j < poly.x.size() && 
                poly.y.get(j) == lat && poly.x.get(j) == lon; j++) 
            {
                startsGeneratedLine = startsGeneratedLine | poly.lineToNextPointIsFromTiling.get(j);
            }

            // A zero delta is left empty between the commas, which keeps the strings short.
            if(lat-prevLat != 0)
                lats.append(lat-prevLat);
            if(lon-prevLon != 0 || startsGeneratedLine) {
                boolean positive = lon >= prevLon;
                int delta = Math.abs(lon-prevLon);
                // A leading '0' after the sign marks an edge created by tiling, e.g. a westward
                // step of 12 is written "-012", and a zero step is written "0". The sign is
                // written before the marker so that the number still parses with its sign.
                lons.append((positive ? "" : "-") + (startsGeneratedLine ? "0" : "") + delta);
            }
        
            prevLat = lat;
            prevLon = lon;
        }
    }

    private void tileAndWritePolygon(
        CompilableMapObject poly, 
        CreateAndFillLayer compileLayer
    ) throws Exception  {
        // Splits into several rows and inserts if necessary.
        
        if(poly.x.size() == 0)
            return;
        
        // The polygon is closed before tiling, because tilePolygon checks that it is closed.
        poly.close();

        LayerTileLoader layer = compileLayer.layer;
        
        while(true) {
            // Split as often as possible until no more splitting is required (no polygon has 
            // points in more than one tile). Insert each resulting polygon.
            CompilableMapObject[] segm = new CompilableMapObject[2];
            // segm[1] stays null when the polygon already lies within a single tile. tilePolygon
            // does not reset segm, so a fresh array is needed on each pass.
            tilePolygon(poly, layer, segm);
            if(segm[1] == null) {
                // Nothing more to divide
                for(;;) {
                    // Polygons are capped at 125 points before their coordinates are encoded. Each
                    // split-off half is tiled and written on its own through recursion, while this
                    // loop keeps the remaining half.
                    while(poly.x.size() > 125) {
                        CompilableMapObject[] segm1 = new CompilableMapObject[2];
                        poly.splitMiddlePoly(segm1);
                        if(segm1[0] == null)
                            throw new Exception("Could not divide large polygon (1)");
                        poly = segm1[0];
                        tileAndWritePolygon(segm1[1], compileLayer);
                    }
                
                    StringBuffer lats = new StringBuffer(), lons = new StringBuffer();
                    createPolygonCoordinateString(poly, layer, lats, lons);
                    // Each coordinate string must fit a 4000-character column, so the polygon is
                    // halved until both strings fit. The strings are rebuilt after every split
                    // because the remaining half has new deltas.
                    for(;lats.length() > 4000 || lons.length() > 4000;) {
                        // If coordinate text doesn't fit into row, split to smaller polygons that
                        // do fit.
                        CompilableMapObject[] segm1 = new CompilableMapObject[2];
                        poly.splitMiddlePoly(segm1);
                        if(segm1[0] == null)
                            throw new Exception("Could not divide large polygon (2)");
                        poly = segm1[0];
                        tileAndWritePolygon(segm1[1], compileLayer);

                        createPolygonCoordinateString(poly, layer, lats, lons);
                    }
                    
                    String latsS = lats.toString();
                    if(latsS.length() > 4000)
                        throw new Exception("Latitudes string length " + latsS.length() + " exceeds max size " + 
                            4000 + ", " + poly.y.size() + " shape points: " + latsS);

                    String lonsS = lons.toString();
                    if(lonsS.length() > 4000)
                        throw new Exception("Longitudes string length " + lonsS.length() + " exceeds max size " + 
                            4000 + ", " + poly.x.size() + " shape points: " + lonsS);
            
                    // Skip polygons that reduce to a single coordinate.
                    if(latsS.contains(","))
                        compileLayer.writeMapObject(poly, latsS, lonsS, null);
                    // The surrounding for(;;) runs only once, because it always ends at this
                    // break.
                    break;
                }
                return;
            }

            poly = segm[0];
            tileAndWritePolygon(segm[1], compileLayer);
        }
    }

    private static void tilePolygon(
        CompilableMapObject poly, 
        LayerTileLoader layer,
        CompilableMapObject[] newPolygons
    ) throws Exception {
        int[] bboxNTU = poly.getBoundingBoxNTU();
        // Treat the upper bounding box bounds as exclusive.
        if(bboxNTU[0] != bboxNTU[1])
            bboxNTU[1]--;
        if(bboxNTU[2] != bboxNTU[3])
            bboxNTU[3]--;
        // This runs before the split, so splitting only ever sees a closed ring.
        poly.checkPolyClosed();

        // check segmentation in both directions and divide if necessary
        if(layer.getTileId(0, bboxNTU[0] / 100000.) != layer.getTileId(0, bboxNTU[1] / 100000.)) {
            // split at the west border of the tile containing the eastern bound
            poly.splitLeftRightPoly(
                (int)Math.round(layer.getTileBorderWest(layer.getTileId(0, bboxNTU[1] / 100000.)) * 100000.),
                newPolygons);
        } else if(layer.getTileId(bboxNTU[2] / 100000., 0) != layer.getTileId(bboxNTU[3] / 100000., 0)) {
            poly.splitUpperLowerPoly(
                (int)Math.round(layer.getTileBorderSouth(layer.getTileId(bboxNTU[3] / 100000., 0)) * 100000.),
                newPolygons);
        }
    }

    private static void createLineCoordinateString(
        CompilableMapObject mapObj, 
        LayerTileLoader layer,
        StringBuffer lats,
        StringBuffer lons,
        StringBuffer zlevels
    ) throws Exception {
        // Create strings of the lat/lon changes
        
        lats.setLength(0);
        lons.setLength(0);
        zlevels.setLength(0);
        
        if(mapObj.x.size() == 0)
            return;
        
        long tileId = layer.getTileId(mapObj.getTilingLat() / 100000., mapObj.getTilingLon() / 100000.);
        // round to 5 decimal places
        int prevLat = (int)Math.round(layer.getTileBorderSouth(tileId) * 100000.),
            prevLon = (int)Math.round(layer.getTileBorderWest(tileId) * 100000.),
            prevZlevel = 10000000;
            
        for(int i=0; i<mapObj.x.size(); i++) {
            int lat = mapObj.y.get(i),
                lon = mapObj.x.get(i),
                zLevel = mapObj.z.get(i);

            if(i > 0) {
                // For all except the first coordinate, add separating comma
                if(lat == prevLat && lon == prevLon && zLevel == prevZlevel)
                    continue;
                else {
                    lats.append(',');
                    lons.append(',');
                    zlevels.append(',');
                }
            }

            if(lat-prevLat != 0)
                lats.append(lat-prevLat);
            if(lon-prevLon != 0)
                lons.append(lon-prevLon);
            // Z-levels are absolute, not deltas, and a zero level is left empty.
            if(zLevel != 0)
                zlevels.append(zLevel);
                
            prevLat = lat;
            prevLon = lon;
            prevZlevel = zLevel;
        }
    }

    private void tileAndWriteLine(
        CompilableMapObject compilableMapObject, 
        CreateAndFillLayer compileLayer,
        int recursionDepth
    ) throws Exception {
        // Split into several rows and insert if necessary.
        if(recursionDepth > 500)
            System.out.println("Warning: Line Tiling recursion depth=" + recursionDepth + ", Layer " +
                compileLayer.layer.descr + " -> tiles too fine grained?");
        if(compilableMapObject.x.size() == 0) 
            return;
        
        LayerTileLoader layer = compileLayer.layer;
        
        for(;;) {
            // Split as often as possible until no more splitting is required (no line has 
            // points in more than one tile). Insert each resulting line.
            CompilableMapObject[] segm = new CompilableMapObject[2];
            tileLine(compilableMapObject, layer, segm);
            if(segm[1] == null) {
                // Nothing more to divide
            
                StringBuffer lats = new StringBuffer(), lons = new StringBuffer(),
                             zlevels = new StringBuffer();
                for(;;) {
                    createLineCoordinateString(compilableMapObject, layer, lats, lons, zlevels);
                    // All three strings, including z-levels, must fit within 4000 characters.
                    // Otherwise the line is halved, the second half is written recursively, and
                    // the first half is checked again.
                    if(lats.length() <= 4000 && lons.length() <= 4000 && zlevels.length() <= 4000)
                        break;
                    else {
                        // If coordinate text doesn't fit into row, split to smaller lines
                        CompilableMapObject[] segm1 = new CompilableMapObject[2];
                        compilableMapObject.splitMiddleLine(segm1);
                        // A line that can no longer be split would loop forever, so this throws an
                        // exception instead.
                        if(segm1[1] == null)
                            throw new Exception("Could not divide large line");
                        compilableMapObject = segm1[0];
                        tileAndWriteLine(segm1[1], compileLayer, recursionDepth+1);
                    }
                }
                
                String latsS = lats.toString();
                if(latsS.length() > 4000)
                    throw new Exception("Latitudes string length " + latsS.length() + " exceeds max size " + 
                        4000 + ", " + compilableMapObject.y.size() + " shape points: " + latsS);

                String lonsS = lons.toString();
                if(lonsS.length() > 4000)
                    throw new Exception("Longitudes string length " + lonsS.length() + " exceeds max size " + 
                        4000 + ", " + compilableMapObject.x.size() + " shape points: " + lonsS);
            
                String zlevelsS = zlevels.toString();
                if(zlevelsS.length() > 4000)
                    throw new Exception("Z-levels string length " + zlevelsS.length() + " exceeds max size " + 
                        4000 + ", " + compilableMapObject.z.size() + " shape points: " + zlevelsS);
            
                compileLayer.writeMapObject(compilableMapObject, latsS, lonsS, zlevelsS);
                return;
            }
            compilableMapObject = segm[0];
            tileAndWriteLine(segm[1], compileLayer, recursionDepth+1);
        }
    }

    private static void tileLine(
        CompilableMapObject mapObj, 
        LayerTileLoader layer,
        CompilableMapObject[] tiledLines
    ) throws Exception {
        // The default result means no split, and the caller checks tiledLines[1] == null to detect
        // that.
        tiledLines[0] = mapObj;
        tiledLines[1] = null;
        
        int[] bboxNTU = mapObj.getBoundingBoxNTU();
        // Treat the upper bounding box bounds as exclusive.
        if(bboxNTU[0] != bboxNTU[1])
            bboxNTU[1]--;
        if(bboxNTU[2] != bboxNTU[3])
            bboxNTU[3]--;

        // check segmentation in both directions and divide if necessary
        if(layer.getTileId(0, bboxNTU[0] / 100000.) != layer.getTileId(0, bboxNTU[1] / 100000.)) {
            // split at the west border of the tile containing the eastern bound
            mapObj.splitLeftRightLine(
                (int)Math.round(layer.getTileBorderWest(layer.getTileId(0, bboxNTU[1] / 100000.)) * 100000.),
                tiledLines);
        } else if(layer.getTileId(bboxNTU[2] / 100000., 0) != layer.getTileId(bboxNTU[3] / 100000., 0))
            mapObj.splitUpperLowerLine(
                (int)Math.round(layer.getTileBorderSouth(layer.getTileId(bboxNTU[3] / 100000., 0)) * 100000.),
                tiledLines);
    }


    // Methods used by all (most) layer compilers
    public String layerTableNameStrings() {
        String s = "";
        for(LayerTileLoader l: layersToCompile) 
            s += (s.length() == 0 ? "" : ", ") + l.tableName;
        return s;
    }
    
    //
    // Methods which subclasses need to implement
    //
    
    /**
     * Prepares compilation and returns the query to compile the layers from.
     * @param fileNames
     * @param tableName
     * @throws Exception
     */

    public abstract 
    MapObjectQueryInterface compilePrepare(
        String[] fileNames, 
        String tableName
        // E.g. TopoLinks
    ) throws Exception;

    /**
     * Performs additional non-standard post-compilation processing. Does nothing by default.
     * Can throw an exception to signal failure.
     */
    public void compileFinish() throws Exception { }
    
    /**
     * @return file root dir of the first layer, or null if there are no layers
     */
    public String getFileRootDir() throws Exception { 
        // Only the first layer's root dir is reported, while setFileRootDir applies a root dir to
        // all layers.
        return layersToCompile.length == 0 ? null : layersToCompile[0].getFileRootDir(); 
    }
    
    /**
     * @return name of property that holds file root dir
     */
    public String getFileRootDirPropName() throws Exception { 
        return layersToCompile.length == 0 ? null : layersToCompile[0].getFileRootDirPropName(); 
    }

    public boolean needsFileRootDir() {
        return layersToCompile.length == 0 ? false : layersToCompile[0].needsFileRootDir();
    }
    
    public void setFileRootDir(String dir) throws Exception { 
        for(LayerTileLoader l: layersToCompile)
            l.setFileRootDir(dir);
    }
}
