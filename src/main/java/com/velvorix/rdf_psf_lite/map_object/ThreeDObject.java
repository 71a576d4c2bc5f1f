/*
 * Represents a 3D map object as triangle meshes plus referenced objects, each placed by its own
 * matrix. addMeshes clears the cached bounding box, getBBoxLatLonZ rebuilds it on demand and
 * getBoundingBox reorders it into extents. render draws the object's own meshes and then those of
 * each non-null referenced object, sending each through renderMesh. renderMesh applies the layer's
 * name and texture filters before passing the mesh to the render context.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader3DObject;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.three_d_objects.ThreeDGuidanceSpline;
import com.velvorix.rdf_psf_lite.three_d_objects.ThreeDMesh;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/*
 A ThreeDObject is a map object built of 3D meshes.
 The source of this information can be 3LDM .obj file, MJO (Collada) or E3DCM (Collada).
 */
public class ThreeDObject extends MapDisplayObject {

    /**
     * Values for threeDtype, naming the source format of the meshes.
     */
    public static final int THREE_D_OBJECT_TYPE_3LDM_OBJ = 1;
    public static final int THREE_D_OBJECT_TYPE_MJO_COLLADA = 2;
    public static final int THREE_D_OBJECT_TYPE_E3DCM_COLLADA = 3;

    public long poiId;
    public int cfId;
    public int threeDtype;
    public List<ThreeDMesh> meshes;
    public boolean detailedPolygons;
    public String objFilePath;
    public ThreeDGuidanceSpline[] guidanceSplines;
    public boolean useZCoordOffset;
    /**
     * Corner ring cached by getBBoxLatLonZ; null means it must be rebuilt.
     */
    private double[] bboxLatLonZ;

    public BufferedImage iconImage;
    public List<ThreeDObject> referencedObjects;
    public List<double[]> referencedObjectMatrices;

    public boolean coordsProjected;
    public boolean realisticWallColor; // the color of walls should be "realistic"
    public boolean microLandUse;

    public ThreeDObject(int threeDtype, long tiledKey, long poiId, int cfId,
            double lat, double lon, FeatureType featureType, LayerTileLoader layer,
            String name, boolean detailedPolygons, boolean realisticWallColor, boolean microLandUse,
            boolean useZCoordOffset, boolean coordsProjected) {
        super(tiledKey, new double[]{lat, lon, 0}, featureType, layer, name);
        this.poiId = poiId;
        this.cfId = cfId;
        this.threeDtype = threeDtype;
        this.meshes = new ArrayList<>();
        this.detailedPolygons = detailedPolygons;
        this.realisticWallColor = realisticWallColor;
        this.microLandUse = microLandUse;
        this.useZCoordOffset = useZCoordOffset;
        this.coordsProjected = coordsProjected;
        this.referencedObjects = new ArrayList<>();
        this.referencedObjectMatrices = new ArrayList<>();
    }

    @Override
    public double distanceTo(double lon, double lat, boolean treatPolygonAsLine) throws Exception {
        // rough approximation of distance between two coordinates
        // TODO: look into using correct Lat/lon distance and area
        double gridSizeXReduction = Math.abs(Math.cos(lat * Math.PI / 180));
        double red2 = gridSizeXReduction * gridSizeXReduction;
        double minDist2 = Double.MAX_VALUE;

        if (!(layer instanceof LayerTileLoader3DObject)) {
            throw new Exception("ThreeDObject.distanceTo called, but layer is not 3DOBJ layer");
        }

        // With no meshes the distance is Double.MAX_VALUE, so the object never counts as nearest.
        if (meshes.size() == 0) {
            return Double.MAX_VALUE;
        }
        // Only the first vertex of the first mesh's first polygon is measured. Coordinates are
        // scaled by 100000 with x (longitude) before y (latitude), so 1234567 becomes 12.34567
        // degrees.
        double lat1 = meshes.get(0).polygons[0][1] / 100000.0;
        double lon1 = meshes.get(0).polygons[0][0] / 100000.0;
        minDist2 = (lon - lon1) * (lon - lon1) * red2 + (lat - lat1) * (lat - lat1);

        return Math.sqrt(minDist2);
    }

    @Override
    public double[] getBoundingBox() {
        // Indices 1 and 7 are minx and maxx, the longitudes of the first and third corners.
        // Indices 0 and 3 are miny and maxy, the latitudes of the first and second corners.
        double[] bboxWithZ = getBBoxLatLonZ();
        // return an array with min lon, max lon, min lat, max lat
        return new double[]{bboxWithZ[1], bboxWithZ[7], bboxWithZ[0], bboxWithZ[3]};
    }

    public double[] getBBoxLatLonZ() {
        // The box is rebuilt only after addMeshes clears it, so meshes added straight to the
        // public list are not reflected.
        if (this.bboxLatLonZ == null) {
            // The start values are the int extremes, so with no polygons the minimum ends up above
            // the maximum.
            double minx = Integer.MAX_VALUE, maxx = Integer.MIN_VALUE,
                    miny = Integer.MAX_VALUE, maxy = Integer.MIN_VALUE;
            for (ThreeDMesh m : meshes) {
                for (int p = 0; p < m.polygons.length; p++) {
                    double[] coords = m.polygons[p];
                    // Each polygon row holds three vertices as x, y, z triples. Only x and y are
                    // read, at offsets 3c and 3c+1, and z is ignored.
                    for (int c = 0; c < 3; c++) {
                        double x = coords[3 * c] / 100000.0;
                        if (x < minx) {
                            minx = x;
                        }
                        if (x > maxx) {
                            maxx = x;
                        }
                        double y = coords[3 * c + 1] / 100000.0;
                        if (y < miny) {
                            miny = y;
                        }
                        if (y > maxy) {
                            maxy = y;
                        }
                    }
                }
            }
            // closed ring of the four corners, each as latitude, longitude, z
            this.bboxLatLonZ = new double[]{miny, minx, 0, maxy, minx, 0, maxy, maxx, 0, miny, maxx, 0, miny, minx, 0};
        }
        return this.bboxLatLonZ;
    }
    
    /*
     * Adds meshes and invalidates the cached bounding box
     */
    public void addMeshes(List<ThreeDMesh> newMeshes) {
        this.meshes.addAll(newMeshes);
        this.bboxLatLonZ = null;
    }

    @Override
    public void render(MDContext context) throws Exception {

        // The cast throws ClassCastException on any other layer type.
        LayerTileLoader3DObject layer3DO = (LayerTileLoader3DObject) this.layer;

        // Render geometrical polygons
        for (ThreeDMesh m : this.meshes) {
            // Render individual object meshes
            renderMesh(context, m, null, layer3DO);
        }
        // Render the referenced external objects using the relevant matrix
        for (int eo = 0; eo < this.referencedObjects.size(); eo++) {
            // The two referenced lists are paired by index. Null entries are skipped but still
            // advance the index, so each matrix stays with its own object.
            ThreeDObject o3e = this.referencedObjects.get(eo);
            if (o3e != null) {
                double[] matrixE = this.referencedObjectMatrices.get(eo);
                // Only this referenced object's own meshes are drawn, not the objects it
                // references, and the filters still come from this object's layer.
                for (ThreeDMesh m : o3e.meshes) {
                    // Render individual external object meshes
                    renderMesh(context, m, matrixE, layer3DO);
                }
            }
        }
    }

    private void renderMesh(MDContext context, ThreeDMesh m, double[] matrixE, LayerTileLoader3DObject layer3DO) throws Exception {
        // Skip meshes whose name matches none of the filter patterns
        if (m.name != null && !layer3DO.filterMeshName.isEmpty()) {
            boolean matches = false;
            for (String regexp : layer3DO.filterMeshName.split(";")) {
                matches |= m.name.matches(regexp);
                if (matches) {
                    break;
                }
            }
            if (!matches) {
                return;
            }
        }
        // Skip meshes whose texture path matches none of the filter patterns
        if (m.textureFile != null && !layer3DO.filterTexturePath.isEmpty()) {
            boolean matches = false;
            for (String regexp : layer3DO.filterTexturePath.split(";")) {
                matches |= m.textureFile.matches(regexp);
                if (matches) {
                    break;
                }
            }
            if (!matches) {
                return;
            }
        }
        // Detail comes from the layer's detailedPolygons, not this object's field. The last
        // argument is true when texture drawing is off in the render settings.
        context.renderTexturedPolygons(m.polygonTextures, m.polygonNormals, m.polygons, m.polygonColors,
                m.textureFile, layer3DO.detailedPolygons, this.featureType.pointOrLineColor, this.featureType.stroke,
                m.name, this.featureType.displayOrder, matrixE, !context.renderSettings.drawTextures);
    }
}
