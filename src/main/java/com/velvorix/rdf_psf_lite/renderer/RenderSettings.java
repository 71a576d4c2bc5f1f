package com.velvorix.rdf_psf_lite.renderer;

/**
 * With an instance of this class you can switch easily between
 * different render modes. It can be handed over to the MapPanel2D and
 * MapPanel3D.
 */
public class RenderSettings {
    public boolean fillAreas;            ///< true: paint the water areas
    public boolean drawAreas;            ///< true: paint the areas like parks, building outlines
    public boolean drawLines;            ///< true: paint the streets (with / without names)
    public boolean drawPois;             ///< true: paint the POI objects
    public boolean areaBoundaries;       ///< true: paint boundaries like country or state borders
    public boolean extrudeBuildings;     ///< true: extrude buildings if z values are included in the data
    public boolean drawTextures;         ///< true: paint textures (e.g. forest area) if available
    public boolean elevateDTM;           ///< true: elevate the DTM with z values if available
    public boolean threeDlandmarkLayersEnabled; ///< true: show the 3d buildings and 3d brand icons
    
    public boolean isRDF;                ///< true: all the map data is in RDF format
    public boolean mode3D;               ///< true: render in 3D mode the MapPanel is using 3D OpenGL rendering
    
    public double maxTriangleSideLengthMeter;  ///< Length of the polygon triangle edges are split if this split in meter is possible (3D and 2D)
    
    public boolean drawPolygonTriangleBoundaries;  ///< 3D and 2D: polygon triangles rendered with 1 pixel lines (allows to see if there are overlapping polygons)
    public boolean drawMeshNames;                  ///< 3D: the txt_part1 is drawn as text into the polygon triangle mesh (allows to see which tiles are rendered in 3D)
    
    /**
     * Defaults enable every 2D content layer, assume RDF data and 2D mode, and keep the 3D
     * landmark layers and the debug drawing (triangle boundaries, mesh names) off.
     */
    public RenderSettings() {
        fillAreas = true;
        drawAreas = true;
        drawLines = true;
        drawPois = true;
        areaBoundaries = true;
        extrudeBuildings = true;
        drawTextures = true;
        elevateDTM = true;
        
        isRDF = true;
        threeDlandmarkLayersEnabled = false;
        mode3D = false;
        // The 5000 m default splits any triangle edge longer than 5 km, where such a split is
        // possible.
        maxTriangleSideLengthMeter = 5000;
        drawPolygonTriangleBoundaries = false;
        drawMeshNames = false;
    }
}
