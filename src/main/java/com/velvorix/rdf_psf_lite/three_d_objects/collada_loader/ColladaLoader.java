/*
 * Parses a COLLADA document with SAX, using this object as the handler, and turns its scene nodes
 * into triangle meshes on threeDObject. startElement sets a flag for each open element name and
 * reads attributes according to the combination of open flags; characters collects text that
 * endElement hands to the current mesh, scene node, effect or image. After parsing,
 * loadColladaFile resolves each node's instanced geometry, vertex sources and material chain into
 * ThreeDMesh objects, then loads instance_node references. Level-of-detail files also pull in
 * spline, xref, building and micro land use files through child loaders that share the projection
 * and the loadedColladaFiles map.
 */
package com.velvorix.rdf_psf_lite.three_d_objects.collada_loader;

import com.velvorix.rdf_psf_lite.map_object.ThreeDObject;
import com.velvorix.rdf_psf_lite.three_d_objects.ThreeDMesh;
import com.velvorix.rdf_psf_lite.three_d_objects.ThreeDObjectLoader;

import java.awt.geom.Point2D;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * All parse state lives in instance fields, so one instance parses one document; every companion
 * or referenced file is read by a fresh ColladaLoader.
 */
public class ColladaLoader extends ThreeDObjectLoader implements ContentHandler {

    /**
     * Each flag is true while an element with that name is open: set in startElement, cleared in
     * endElement. The flags record which element names are open, not how deeply they are nested.
     */
    private boolean COLLADA;
    private boolean library_visual_scenes;
    private boolean visual_scene;
    private boolean node;
    private boolean instance_geometry;
    private boolean bind_material;
    private boolean technique_common;
    private boolean instance_material;
    private boolean bind_vertex_input;
    private boolean library_geometries;
    private boolean mesh;
    private boolean geometry;
    private boolean source;
    private boolean float_array;
    private boolean vertices;
    private boolean input;
    private boolean triangles;
    private boolean p;
    private boolean library_materials;
    private boolean material;
    private boolean instance_effect;
    private boolean library_effects;
    private boolean effect;
    private boolean profile_COMMON;
    private boolean init_from;
    private boolean library_images;
    private boolean image;
    private boolean extra;
    /**
     * Tracks the projection_coordinate_system element.
     */
    private boolean proj_c_s;
    private boolean crf_junction;
    private boolean instance_node;
    /**
     * Tracks the matrix element.
     */
    private boolean matrix1;
    /**
     * Text gathered by characters since the last end tag. endElement trims and clears it, so leaf
     * elements such as float_array, p, matrix and init_from see exactly their own content.
     */
    private StringBuffer stringBufferChars;
    /**
     * Set when an outer node element opens and set to null when a node closes; instance URLs,
     * material bindings and the matrix are stored on it.
     */
    private SceneNode currentSceneNode;

    /**
     * Scene nodes in document order, read twice after parsing: first for geometry, then for
     * instance nodes.
     */
    private List<SceneNode> sceneNodes = new ArrayList<>();

    private Geometry currentGeometry;
    private List<Geometry> geometries = new ArrayList<>();
    /**
     * Receives sources, vertices, triangles, inputs and coordinate text while a mesh element is
     * being read.
     */
    private Mesh currentMesh;
    private String currentMaterialId;
    /**
     * Maps a material id to the effect id from its instance_effect URL, with the leading '#'
     * removed.
     */
    private Map<String, String> materials = new HashMap<>();
    private String currentEffectId;
    /**
     * Maps an effect id to the trimmed init_from text found inside library_effects, which is then
     * looked up in imageFileNames.
     */
    private Map<String, String> effects = new HashMap<>();
    /**
     * Maps an image id to its init_from path after the rewriting in endElement.
     */
    private Map<String, String> imageFileNames = new HashMap<>();
    private String currentImage;
    /**
     * Keeps Double.MIN_VALUE unless a CENTRAL_MERIDIAN parameter is parsed; the value goes
     * straight into the projection constructor.
     */
    private double projectionCoordinateSystemCentralMeridian = Double.MIN_VALUE;
    private double projectionCoordinateSystemLatitudeOfOrigin = Double.MIN_VALUE;
    private double projectionScaleFactor;
    private double projectionFalseEasting;
    private double projectionFalseNorthing;
    /**
     * Subtracted from every vertex z; set only when a crf_junction carries Z_coord_offset and
     * threeDObject.useZCoordOffset is true.
     */
    private double zCoordOffset = 0;

    /**
     * The zip archive last opened by openFileWithinZip, kept open so that lookups in the same
     * archive reuse it.
     */
    private String currentZipFilePath;
    private ZipFile currentZipFile;

    /**
     * Passes every argument to the base loader; projectionInstance may be null for a top-level
     * file, in which case loadColladaFile builds one.
     */
    public ColladaLoader(ThreeDObject threeDObject, String rootDir, VelvorixColladaProjection projectionInstance,
                         boolean searchXRefContent, Map<String, ThreeDObject> loadedColladaFiles, com.velvorix.rdf_psf_lite.Map map) {
        super(threeDObject, rootDir, projectionInstance, searchXRefContent, loadedColladaFiles,map);
        this.map =map;
    }

    /**
     * The main file is parsed first so that projectionInstance is set before loadColladaSplineFile
     * receives it. The suffix test uppercases the name, so "Town_h.dae" matches as well.
     */
    @Override
    public void load3DObjectTypeSpecific(InputStream is, String filePath) throws Exception {
        // Level-of-detail files (_L, _M, _H) come with spline, xref, building and optional micro land use files.
        loadColladaFile(is);
        if (threeDObject.name.toUpperCase().endsWith("_L.DAE") ||
                threeDObject.name.toUpperCase().endsWith("_M.DAE") ||
                threeDObject.name.toUpperCase().endsWith("_H.DAE")) {

            loadColladaSplineFile(projectionInstance);
            loadColladaXRefFile();
            loadColladaBuildingFile();
            if (threeDObject.microLandUse) {
                loadColladaMicroLandUseFile();
            }
        }
    }

    // scratch buffers for the parsed vertex, normal, texture and color coordinates
    double[] vert = new double[369000];
    float[] normal = new float[369000];
    float[] vertTex = new float[369000];
    float[] color = new float[492000];

    /**
     * Runs the SAX parse to fill the fields, creates the projection if none was supplied, then
     * builds one ThreeDMesh per materialised triangles block of every instanced geometry.
     */
    private void loadColladaFile(InputStream is) throws Exception {
        stringBufferChars = new StringBuffer();
        XMLReader reader = XMLReaderFactory.createXMLReader();
        // External general and parameter entities are switched off, so the parser does not fetch
        // entity content from outside the document.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        InputSource inputSource = new InputSource(new BufferedInputStream(is));
        // Registering this as the content handler makes the startElement, endElement and
        // characters callbacks fill the fields during parse.
        reader.setContentHandler(this);
        reader.parse(inputSource);

        // The object's latitude and longitude become the origin handed to a newly built
        // projection.
        double originLatWgs = threeDObject.latLonZ[0];
        double originLonWgs = threeDObject.latLonZ[1];
        // A projection passed in by a parent loader is kept, so child files are transformed
        // exactly like their parent. Only a top-level file builds one from its own
        // projection_coordinate_system parameters.
        if (projectionInstance == null) {
            projectionInstance = new VelvorixColladaProjection(
                    projectionCoordinateSystemLatitudeOfOrigin,
                    projectionCoordinateSystemCentralMeridian, projectionScaleFactor,
                    projectionFalseEasting, projectionFalseNorthing, originLatWgs, originLonWgs);
        }

        for (SceneNode sn : sceneNodes) {
            // Nodes that only carry an instance_node URL have no geometry and are handled by the
            // loop at the end.
            if (sn.instanceGeometryUrl == null) continue; // may be instanceNodeUrl
            // With micro land use on, nodes whose id starts with "TERRAIN" are left out of this
            // file's meshes.
            if (threeDObject.microLandUse && sn.nodeId.startsWith("TERRAIN")) continue; // ignore terrain when loading micro land use
            // Drops the leading '#': "#roof 1" becomes "roof 1", which is compared with geometry
            // ids.
            String geomUrl = sn.instanceGeometryUrl.substring(1);
            Geometry geom = null;
            // The scan does not stop at a match, so if two geometries share an id the later one is
            // used.
            for (Geometry g : geometries) {
                if (g.geometryId.equals(geomUrl)) geom = g;
            }
            if (geom == null) {
                throw new Exception("Error parsing Collada file: Instance geometry url '" +
                        geomUrl + "' not found as geometry ID among the geometries");
            }

            // Every triangles block that has a material becomes a separate ThreeDMesh named after
            // the scene node.
            for (Mesh m : geom.meshes) {
                for (Triangles tris : m.triangles) {
                    ThreeDMesh newSubMesh = new ThreeDMesh(sn.nodeId);

                    // The counters restart at zero for every triangles block, so the scratch
                    // arrays are refilled from index 0 and the start offsets below are 0.
                    int nvert = 0;
                    int nvertTex = 0;
                    int nnorm = 0;
                    int nColor = 0;
                    List<double[]> polygons = new ArrayList<>();
                    List<float[]> polygonsNormals = new ArrayList<>();
                    List<float[]> polygonTextures = new ArrayList<>();
                    List<float[]> polygonColors = new ArrayList<>();

                    String triangleMaterialSymbol = tris.material;
                    // Entries without a material are the mesh's vertices blocks, kept in the same
                    // list. They are searched below but produce no mesh of their own.
                    if (triangleMaterialSymbol == null) continue;
                    // The VERTEX input names the vertices block to use and gives the position of
                    // the vertex index within each index group of p.
                    Input sourceVertex = tris.inputs.get("VERTEX");

                    int inputOffsetVertices = sourceVertex.offset;
                    String trianglesCoord = tris.coords;

                    Input sourcePosition = null;
                    Input sourceTexCoord = tris.inputs.get("TEXCOORD");
                    Input sourceNormal = tris.inputs.get("NORMAL");
                    Input sourceColor = tris.inputs.get("COLOR");
                    // Finds the vertices block whose id equals the VERTEX source. It supplies the
                    // POSITION source and fills in TEXCOORD, NORMAL or COLOR only where the
                    // triangles block did not name them.
                    for (Triangles trisOrverts : m.triangles) {
                        if (trisOrverts.material == null &&
                                trisOrverts.id.equals(sourceVertex.source)) {
                            sourcePosition = trisOrverts.inputs.get("POSITION");
                            if (sourceTexCoord == null) {
                                sourceTexCoord = trisOrverts.inputs.get("TEXCOORD");
                            }
                            if (sourceNormal == null) {
                                sourceNormal = trisOrverts.inputs.get("NORMAL");
                            }
                            if (sourceColor == null) {
                                sourceColor = trisOrverts.inputs.get("COLOR");
                            }
                        }
                    }

                    // These offsets select which number in each index group refers to texture,
                    // normal and colour. Colour falls back to offset 0, but its index is never
                    // read when there is no colour source.
                    int inputOffsetTexCoords = sourceTexCoord.offset;
                    int inputOffsetNormals = sourceNormal.offset;
                    int inputOffsetColors = (sourceColor == null) ? 0 : sourceColor.offset;

                    int nvertStart = nvert;
                    Point2D.Double p = new Point2D.Double();
                    for (Source so : m.sources) {
                        // The check sits inside the loop, so a missing POSITION input raises this
                        // exception as soon as the mesh has any source.
                        if (sourcePosition == null) {
                            throw new Exception("<Triangle> '" + tris.id +
                                    "': An <Input> references a <source> but no source exists with " +
                                    "this id");
                        }
                        if (!so.id.equals(sourcePosition.source)) continue;

                        // Source text is split on single spaces and read as x y z triples.
                        String[] coordS = so.coords.split(" ");
                        for (int nn = 0; nn < coordS.length; nn += 3) {
                            double x, y;
                            x = Double.parseDouble(coordS[nn]);
                            y = Double.parseDouble(coordS[nn + 1]);
                            double z = Double.parseDouble(coordS[nn + 2]);
                            // Checked before writing. With 369000 slots, nvert 123000 gives 369002
                            // >= 369000, so at most 123000 positions fit in one block.
                            if (nvert * 3 + 2 >= vert.length) {
                                throw new Exception("SceneNode " + sn.nodeId + " mesh " + m.id + " triangles " + tris.id + " has more than " + vert.length / 3 + " vertex coordinates.\nPlease increase array size constant.");
                            }
                            // Projected input keeps x and y as given. Otherwise the pair is
                            // inverse-transformed through the projection and multiplied by 100000;
                            // z is never projected.
                            if (threeDObject.coordsProjected) {
                                vert[nvert * 3] = x;
                                vert[nvert * 3 + 1] = y;
                            } else {
                                p.x = x;
                                p.y = y;
                                projectionInstance.inverseTransform(p);
                                vert[nvert * 3] = p.x * 100000.0;
                                vert[nvert * 3 + 1] = p.y * 100000.0;
                            }
                            vert[nvert * 3 + 2] = z - zCoordOffset;
                            nvert++;
                        }
                    }

                    int nvertTexStart = nvertTex;
                    for (Source so : m.sources) {
                        if (!so.id.equals(sourceTexCoord.source)) continue;
                        String[] coordS = so.coords.split(" ");
                        // Texture coordinates are read as pairs into vertTex, indexed 2 * n.
                        for (int nn = 0; nn < coordS.length; nn += 2) {
                            vertTex[nvertTex * 2] = Float.parseFloat(coordS[nn]);
                            vertTex[nvertTex * 2 + 1] = Float.parseFloat(coordS[nn + 1]);
                            nvertTex++;
                        }
                    }

                    int nnormStart = nnorm;
                    for (Source so : m.sources) {
                        if (!so.id.equals(sourceNormal.source)) continue;
                        String[] coordS = so.coords.split(" ");
                        // Normals are parsed as doubles and narrowed to float, three per entry.
                        for (int nn = 0; nn < coordS.length; nn += 3) {
                            double dx = Double.parseDouble(coordS[nn]);
                            double dy = Double.parseDouble(coordS[nn + 1]);
                            double dz = Double.parseDouble(coordS[nn + 2]);
                            normal[nnorm * 3] = (float) dx;
                            normal[nnorm * 3 + 1] = (float) dy;
                            normal[nnorm * 3 + 2] = (float) dz;
                            nnorm++;
                        }
                    }

                    int nColorStart = nColor;
                    if (sourceColor != null) {
                        for (Source so : m.sources) {
                            if (!so.id.equals(sourceColor.source)) continue;
                            String[] coordS = so.coords.split(" ");
                            // Colours are read four numbers per entry; this is skipped entirely
                            // when no COLOR input exists.
                            for (int nn = 0; nn < coordS.length; nn += 4) {
                                color[nColor * 4] = (float) Double.parseDouble(coordS[nn]);
                                color[nColor * 4 + 1] = (float) Double.parseDouble(coordS[nn + 1]);
                                color[nColor * 4 + 2] = (float) Double.parseDouble(coordS[nn + 2]);
                                color[nColor * 4 + 3] = (float) Double.parseDouble(coordS[nn + 3]);
                                nColor++;
                            }
                        }
                    }

                    // Resolves the texture through a chain of lookups. Triangle material symbol,
                    // then the node's instance_material target, then the material's effect id,
                    // then the effect's init_from id, then the image file name. Any missing link
                    // yields null and no texture.
                    String instanceMaterialTarget = sn.instanceMaterialTarget.get(triangleMaterialSymbol);
                    String effectUrl = materials.get(instanceMaterialTarget);
                    String fileId = effects.get(effectUrl);

                    // The texture path is the directory of objFilePath plus the image path. For
                    // example, "/maps/x.dae" with "../TEXTURES/a.jpg" gives
                    // "/maps/../TEXTURES/a.jpg".
                    if (fileId != null) {
                        String fileDir = new File(threeDObject.objFilePath).getParent();
                        String fileName = imageFileNames.get(fileId);
                        newSubMesh.textureFile = fileDir + "/" + fileName;
                    }

                    String[] triangleCoordIndexes = trianglesCoord.split(" ");
                    // Each triangle corner has maxOffset + 1 indices, one per input offset, and a
                    // triangle has three corners. With maxOffset 2, triangle t uses 9 numbers,
                    // corner i starts at 9t + 3i, and its normal index is at that start plus the
                    // normal offset.
                    int numbersPerTriangle = 3 * (tris.maxOffset + 1);
                    // The integer division drops any trailing numbers that do not form a full
                    // triangle.
                    for (int t = 0; t < triangleCoordIndexes.length / numbersPerTriangle; t++) {
                        double[] poly = new double[9];
                        float[] polyNormal = new float[9];
                        float[] polyTex = new float[6];
                        // Without a colour source, polyColor is null and null rows are added, so
                        // polygonColors stays the same length as polygons.
                        float[] polyColor = (sourceColor == null) ? null : new float[12];
                        for (int i = 0; i < 3; i++) {
                            int pos = numbersPerTriangle * t + i * (tris.maxOffset + 1);
                            // Parsed indices are relative to their source, so the block's start
                            // offsets are added before reading the scratch arrays.
                            int n = nvertStart + Integer.parseInt(triangleCoordIndexes[pos + inputOffsetVertices]);
                            int nn = nnormStart + Integer.parseInt(triangleCoordIndexes[pos + inputOffsetNormals]);
                            int nt = nvertTexStart + Integer.parseInt(triangleCoordIndexes[pos + inputOffsetTexCoords]);
                            int nc = nColorStart + Integer.parseInt(triangleCoordIndexes[pos + inputOffsetColors]);

                            double x0 = vert[3 * n];
                            double y0 = vert[3 * n + 1];
                            double z0 = vert[3 * n + 2];
                            poly[i * 3] = x0;
                            poly[i * 3 + 1] = y0;
                            poly[i * 3 + 2] = z0;

                            polyNormal[i * 3] = normal[3 * nn];
                            polyNormal[i * 3 + 1] = normal[3 * nn + 1];
                            polyNormal[i * 3 + 2] = normal[3 * nn + 2];

                            polyTex[i * 2] = vertTex[2 * nt];
                            polyTex[i * 2 + 1] = vertTex[2 * nt + 1];

                            if (polyColor != null) {
                                polyColor[i * 4] = color[4 * nc];
                                polyColor[i * 4 + 1] = color[4 * nc + 1];
                                polyColor[i * 4 + 2] = color[4 * nc + 2];
                                polyColor[i * 4 + 3] = color[4 * nc + 3];
                            }
                        }
                        polygons.add(poly);
                        polygonsNormals.add(polyNormal);
                        polygonTextures.add(polyTex);
                        polygonColors.add(polyColor);
                    }

                    // The four lists are copied into arrays with one row per triangle. Row k of
                    // polygons, normals, textures and colours all describe the same triangle.
                    newSubMesh.polygons = new double[polygons.size()][];
                    for (int i = 0; i < polygons.size(); i++) {
                        newSubMesh.polygons[i] = polygons.get(i);
                    }

                    newSubMesh.polygonNormals = new float[polygonsNormals.size()][];
                    for (int i = 0; i < polygonsNormals.size(); i++) {
                        newSubMesh.polygonNormals[i] = polygonsNormals.get(i);
                    }
                    newSubMesh.polygonTextures = new float[polygonTextures.size()][];
                    for (int i = 0; i < polygonTextures.size(); i++) {
                        newSubMesh.polygonTextures[i] = polygonTextures.get(i);
                    }
                    newSubMesh.polygonColors = new float[polygonColors.size()][];
                    for (int i = 0; i < polygonColors.size(); i++) {
                        newSubMesh.polygonColors[i] = polygonColors.get(i);
                    }
                    threeDObject.meshes.add(newSubMesh);
                }
            }
        }
        // Instance nodes are loaded only after all geometry of this file has been turned into
        // meshes; each one becomes a referenced object with its matrix.
        for (SceneNode sn : sceneNodes) {
            if (sn.instanceNodeUrl == null) continue;
            loadColladaReferencedFile(sn.instanceNodeUrl, sn.matrix);
        }
    }

    /**
     * The spline file name swaps the level suffix for "_S", so "Town_H.dae" becomes "Town_S.dae".
     * Unlike the other companion files, a missing spline file raises an exception.
     */
    private void loadColladaSplineFile(VelvorixColladaProjection projectionInstance) throws Exception {
        String splineFilename = threeDObject.name.replace("_l.", "_s.").replace("_m.", "_s.").replace("_h.", "_s.");
        splineFilename = splineFilename.replace("_L.", "_S.").replace("_M.", "_S.").replace("_H.", "_S.");
        String[] filePathHolder = new String[1];
        InputStream splineInputStream = findFile(splineFilename, filePathHolder);

        if (splineInputStream == null) {
            throw new Exception("Couldn't find DAE spline file " + splineFilename + " under directory " + rootDir);
        }

        // The spline loader gets the same projection as the meshes, so splines and geometry use
        // the same coordinates.
        ColladaSplineLoader colladaSplineLoader = new ColladaSplineLoader(projectionInstance);
        threeDObject.guidanceSplines = colladaSplineLoader.load(splineInputStream);
    }

    /**
     * Both the name and the full path are rewritten, "Town_L.dae" to "Town_XREF.dae". The path is
     * used to open the file and the name is given to the new object.
     */
    private void loadColladaXRefFile() throws Exception {
        String xrefFilename = threeDObject.name.replace("_l.", "_xref.").replace("_m.", "_xref.").replace("_h.", "_xref.");
        xrefFilename = xrefFilename.replace("_L.", "_XREF.").replace("_M.", "_XREF.").replace("_H.", "_XREF.");

        String xrefFilepath = threeDObject.objFilePath.replace("_l.", "_xref.").replace("_m.", "_xref.").replace("_h.", "_xref.");
        xrefFilepath = xrefFilepath.replace("_L.", "_XREF.").replace("_M.", "_XREF.").replace("_H.", "_XREF.");

        InputStream tis;
        // A path that passes through a ".zip" segment is read from inside the archive. For
        // "/maps/a.zip/b/t_xref.dae", the archive is "/maps/a.zip" (up to zipPos + 4) and the
        // entry is "b/t_xref.dae" (from zipPos + 5).
        int zipPos = xrefFilepath.toUpperCase().indexOf(".ZIP/");
        if (zipPos < 0) zipPos = xrefFilepath.toUpperCase().indexOf(".ZIP\\");
        if (zipPos >= 0) {
            tis = openFileWithinZip(xrefFilepath.substring(0, zipPos + 4), xrefFilepath.substring(zipPos + 5));
        } else {
            // If the plain file cannot be opened, tis is null and only a message is printed;
            // loading carries on.
            try {
                tis = new FileInputStream(xrefFilepath);
            } catch (Exception e) {
                tis = null;
            }
        }

        if (tis == null) {
            System.out.println("Couldn't find an according XRef file");
        } else {
            ThreeDObject xrefObject = new ThreeDObject(threeDObject.threeDtype, threeDObject.tiledKey,
                    threeDObject.poiId, threeDObject.cfId, threeDObject.latLonZ[0], threeDObject.latLonZ[1], threeDObject.featureType,
                    threeDObject.layer, xrefFilename, threeDObject.detailedPolygons, threeDObject.realisticWallColor, threeDObject.microLandUse, threeDObject.useZCoordOffset, true);

            // The child loader shares this loader's projection and the loadedColladaFiles map.
            ColladaLoader cl = new ColladaLoader(xrefObject, rootDir, projectionInstance, true, loadedColladaFiles,map);
            xrefObject = cl.load3DObject();

            // Only the xref's references and matrices are merged, not its meshes. Both lists are
            // appended in the same order, so each object stays paired with its matrix.
            threeDObject.referencedObjects.addAll(xrefObject.referencedObjects);
            threeDObject.referencedObjectMatrices.addAll(xrefObject.referencedObjectMatrices);
        }
    }

    private void loadColladaReferencedFile(String instanceNodeUrl, String matrixString) throws Exception {
        // matrixString holds a 4x4 row-major transformation, instanceNodeUrl has the form "<file>#<node id>"
        String[] matrixValues = matrixString.split(" ");
        // Needs at least 16 numbers separated by single spaces; fewer, or a null matrix, makes
        // this method throw.
        double[] matrix = new double[16];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                matrix[r * 4 + c] = Double.parseDouble(matrixValues[r * 4 + c]);
            }
        }

        // Indices 3 and 7 hold the x and y translation in row-major order. They are
        // inverse-projected and multiplied by 100000 like vertex x and y, so the referenced object
        // is placed in the same coordinates as the meshes.
        Point2D.Double p = new Point2D.Double();
        p.x = matrix[3];
        p.y = matrix[7];
        projectionInstance.inverseTransform(p);
        matrix[3] = p.x * 100000.0;
        matrix[7] = p.y * 100000.0;

        // cut off the node id, keeping the file name
        int hashPos = instanceNodeUrl.indexOf('#');
        // For "lib.dae#tree1" this keeps "lib.dae"; a URL without '#' gives index -1 and substring
        // throws.
        instanceNodeUrl = instanceNodeUrl.substring(0, hashPos);

        ThreeDObject referencedObject = new ThreeDObject(threeDObject.threeDtype, threeDObject.tiledKey,
                threeDObject.poiId, threeDObject.cfId, threeDObject.latLonZ[0], threeDObject.latLonZ[1], threeDObject.featureType,
                threeDObject.layer, instanceNodeUrl, threeDObject.detailedPolygons, threeDObject.realisticWallColor, threeDObject.microLandUse, threeDObject.useZCoordOffset, true);

        ColladaLoader cl = new ColladaLoader(referencedObject, rootDir, projectionInstance, true, loadedColladaFiles,map);
        referencedObject = cl.load3DObject();

        // The object and its matrix are appended together, keeping referencedObjects and
        // referencedObjectMatrices parallel.
        threeDObject.referencedObjects.add(referencedObject);
        threeDObject.referencedObjectMatrices.add(matrix);
    }

    /**
     * Drops the level suffix and adds "_b3" for realistic wall colours or "_b2" otherwise. For
     * example, "Town_H.dae" becomes "Town.dae" and then "Town_b3.dae".
     */
    private void loadColladaBuildingFile() throws Exception {
        String buildingFilename = threeDObject.name.replace("_l.", ".").replace("_m.", ".").replace("_h.", ".");
        buildingFilename = buildingFilename.replace("_L.", ".").replace("_M.", ".").replace("_H.", ".");

        buildingFilename = (threeDObject.realisticWallColor) ? buildingFilename.replace(".dae", "_b3.dae").replace(".DAE", "_B3.DAE") : buildingFilename.replace(".dae", "_b2.dae").replace(".DAE", "_B2.DAE");

        String buildingFilepath = threeDObject.objFilePath.replace("_l.", ".").replace("_m.", ".").replace("_h.", ".");
        buildingFilepath = buildingFilepath.replace("_L.", ".").replace("_M.", ".").replace("_H.", ".");
        buildingFilepath = (threeDObject.realisticWallColor) ? buildingFilepath.replace(".dae", "_b3.dae").replace(".DAE", "_B3.DAE") : buildingFilepath.replace(".dae", "_b2.dae").replace(".DAE", "_B2.DAE");

        InputStream tis;
        int zipPos = buildingFilepath.toUpperCase().indexOf(".ZIP/");
        if (zipPos < 0) zipPos = buildingFilepath.toUpperCase().indexOf(".ZIP\\");
        if (zipPos >= 0) {
            tis = openFileWithinZip(buildingFilepath.substring(0, zipPos + 4), buildingFilepath.substring(zipPos + 5));
        } else {
            try {
                tis = new FileInputStream(buildingFilepath);
            } catch (Exception e) {
                tis = null;
            }
        }

        if (tis == null) {
            System.out.println("Couldn't find an according buildings file " + buildingFilepath);
        } else {

            ThreeDObject buildingObject = new ThreeDObject(threeDObject.threeDtype, threeDObject.tiledKey,
                    threeDObject.poiId, threeDObject.cfId, threeDObject.latLonZ[0], threeDObject.latLonZ[1], threeDObject.featureType,
                    threeDObject.layer, buildingFilename, threeDObject.detailedPolygons, threeDObject.realisticWallColor, threeDObject.microLandUse, threeDObject.useZCoordOffset, false);

            ColladaLoader cl = new ColladaLoader(buildingObject, rootDir, projectionInstance, true, loadedColladaFiles,map);
            buildingObject = cl.load3DObject();

            // The building file's meshes are added to this object's own meshes rather than kept as
            // a reference.
            threeDObject.addMeshes(buildingObject.meshes);
        }
    }

    /**
     * Reuses the open archive while the same zip path is requested. Asking for a different one
     * closes the old archive first. A missing entry or FileNotFoundException returns null; other
     * IOExceptions propagate. The returned stream reads from currentZipFile.
     */
    private InputStream openFileWithinZip(String zipFilePath, String filePathWithinZip)
            throws IOException {
        if (currentZipFilePath != null && !currentZipFilePath.equals(zipFilePath)) {
            currentZipFile.close();
            currentZipFilePath = null;
        }
        try {
            if (currentZipFilePath == null) {
                currentZipFile = new ZipFile(zipFilePath);
                currentZipFilePath = zipFilePath;
            }

            ZipEntry ze = currentZipFile.getEntry(filePathWithinZip);
            if (ze == null) {
                return null;
            }
            return currentZipFile.getInputStream(ze);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Inserts "_MLU" before the extension, so "Town_H.DAE" becomes "Town_H_MLU.DAE". That name no
     * longer ends in a level suffix, so the child loads no companion files of its own.
     */
    private void loadColladaMicroLandUseFile() throws Exception {
        String mluFilename = threeDObject.name.replace(".DAE", "_MLU.DAE").replace(".dae", "_mlu.dae");
        String mluFilepath = threeDObject.objFilePath.replace(".DAE", "_MLU.DAE").replace(".dae", "_mlu.dae");

        InputStream tis;
        int zipPos = mluFilepath.toUpperCase().indexOf(".ZIP/");
        if (zipPos < 0) zipPos = mluFilepath.toUpperCase().indexOf(".ZIP\\");
        if (zipPos >= 0) {
            tis = openFileWithinZip(mluFilepath.substring(0, zipPos + 4), mluFilepath.substring(zipPos + 5));
        } else {
            try {
                tis = new FileInputStream(mluFilepath);
            } catch (Exception e) {
                tis = null;
            }
        }

        if (tis == null) {
            System.out.println("Couldn't find an according micro land use file " + mluFilepath);
        } else {

            // The child is built with microLandUse false, so the TERRAIN skip in loadColladaFile
            // does not apply to its nodes.
            ThreeDObject mluObject = new ThreeDObject(threeDObject.threeDtype, threeDObject.tiledKey,
                    threeDObject.poiId, threeDObject.cfId, threeDObject.latLonZ[0], threeDObject.latLonZ[1], threeDObject.featureType,
                    threeDObject.layer, mluFilename, threeDObject.detailedPolygons, threeDObject.realisticWallColor, false, threeDObject.useZCoordOffset, false);

            ColladaLoader cl = new ColladaLoader(mluObject, rootDir, projectionInstance, true, loadedColladaFiles,map);
            mluObject = cl.load3DObject();

            threeDObject.addMeshes(mluObject.meshes);
        }
    }

    @Override
    public void startDocument() throws SAXException {
    }

    /**
     * The first chain sets the flag for the element just opened, before the second chain runs.
     * That is why a test such as geometry && !mesh matches the geometry element itself and not its
     * children.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes atts)
            throws SAXException {
        if (name.equals("COLLADA"))
            COLLADA = true;
        else if (name.equals("library_visual_scenes"))
            library_visual_scenes = true;
        else if (name.equals("visual_scene"))
            visual_scene = true;
        else if (name.equals("node"))
            node = true;
        else if (name.equals("instance_geometry"))
            instance_geometry = true;
        else if (name.equals("matrix"))
            matrix1 = true;
        else if (name.equals("instance_node"))
            instance_node = true;
        else if (name.equals("bind_material"))
            bind_material = true;
        else if (name.equals("technique_common"))
            technique_common = true;
        else if (name.equals("instance_material"))
            instance_material = true;
        else if (name.equals("bind_vertex_input"))
            bind_vertex_input = true;
        else if (name.equals("library_geometries"))
            library_geometries = true;
        else if (name.equals("geometry"))
            geometry = true;
        else if (name.equals("mesh"))
            mesh = true;
        else if (name.equals("source"))
            source = true;
        else if (name.equals("float_array"))
            float_array = true;
        else if (name.equals("vertices"))
            vertices = true;
        else if (name.equals("input"))
            input = true;
        else if (name.equals("triangles"))
            triangles = true;
        else if (name.equals("p"))
            p = true;
        else if (name.equals("library_materials"))
            library_materials = true;
        else if (name.equals("material"))
            material = true;
        else if (name.equals("instance_effect"))
            instance_effect = true;
        else if (name.equals("library_effects"))
            library_effects = true;
        else if (name.equals("effect"))
            effect = true;
        else if (name.equals("profile_COMMON"))
            profile_COMMON = true;
        else if (name.equals("init_from"))
            init_from = true;
        else if (name.equals("library_images"))
            library_images = true;
        else if (name.equals("image"))
            image = true;
        else if (name.equals("extra"))
            extra = true;
        else if (name.equals("projection_coordinate_system"))
            proj_c_s = true;
        else if (name.equals("crf_junction"))
            crf_junction = true;

        // A node element opening starts a new scene node; elements nested inside it land in the
        // later branches.
        if (name.equals("node") && COLLADA && library_visual_scenes && visual_scene && !instance_geometry &&
                !instance_node && !matrix1 && !extra) {
            currentSceneNode = new SceneNode(atts.getValue("id"));

            sceneNodes.add(currentSceneNode);
        } else if (COLLADA && library_visual_scenes && visual_scene && node && instance_geometry && !bind_material) {
            currentSceneNode.instanceGeometryUrl = atts.getValue("url").replace("%20", " ");
        } else if (COLLADA && library_visual_scenes && visual_scene && node && instance_node) {
            currentSceneNode.instanceNodeUrl = atts.getValue("url");
        } else if (COLLADA && library_visual_scenes && visual_scene && node && instance_geometry && bind_material && technique_common && instance_material && !bind_vertex_input) {
            currentSceneNode.instanceMaterialTarget.put(atts.getValue("symbol"), atts.getValue("target").substring(1));
        } else if (COLLADA && library_visual_scenes && visual_scene && node && instance_geometry && bind_material && technique_common && instance_material && bind_vertex_input) {
            // Any bind_vertex_input whose semantic is not TEXCOORD aborts the parse with a
            // SAXException.
            if (!atts.getValue("input_semantic").equals("TEXCOORD")) throw new SAXException("unknown input_semantic '" + atts.getValue("input_semantic") + "'");
        } else if (COLLADA && library_geometries && geometry && !mesh) {
            currentGeometry = new Geometry(atts.getValue("id"));
            geometries.add(currentGeometry);
        } else if (COLLADA && library_geometries && geometry && mesh && !source && !vertices && !triangles) {
            currentMesh = new Mesh(atts.getValue("id"));
            currentGeometry.addMesh(currentMesh);
        } else if (COLLADA && library_geometries && geometry && mesh && source && !float_array && !technique_common) {
            currentMesh.addSource(atts.getValue("id"));
        } else if (COLLADA && library_geometries && geometry && mesh && vertices && !input) {
            currentMesh.addVertices(atts.getValue("id"));
        } else if (COLLADA && library_geometries && geometry && mesh && triangles && !input && !p) {
            currentMesh.addTriangles(atts.getValue("material"));
        } else if ((COLLADA && library_geometries && geometry && mesh && vertices && input) || (COLLADA && library_geometries && geometry && mesh && triangles && input)) {
            currentMesh.addTrianglesOrVerticesInput(atts.getValue("source").replace("%20", " "), atts.getValue("semantic"), atts.getValue("offset"));
        } else if (COLLADA && library_materials && material && !instance_effect) {
            currentMaterialId = atts.getValue("id");
        } else if (COLLADA && library_materials && material && instance_effect) {
            materials.put(currentMaterialId, atts.getValue("url").substring(1));
        } else if (COLLADA && library_effects && effect && !profile_COMMON) {
            currentEffectId = atts.getValue("id");
        } else if (COLLADA && library_images && image && !init_from) {
            currentImage = atts.getValue("id");
        } else if (COLLADA && proj_c_s && atts.getValue("name").equals("SCALE_FACTOR")) {
            projectionScaleFactor = Double.parseDouble(atts.getValue("value"));
        } else if (COLLADA && proj_c_s && atts.getValue("name").equals("X_FALSE")) {
            projectionFalseEasting = Double.parseDouble(atts.getValue("value"));
        } else if (COLLADA && proj_c_s && atts.getValue("name").equals("Y_FALSE")) {
            projectionFalseNorthing = Double.parseDouble(atts.getValue("value"));
        } else if (COLLADA && proj_c_s && atts.getValue("name").equals("CENTRAL_MERIDIAN")) {
            projectionCoordinateSystemCentralMeridian = Double.parseDouble(atts.getValue("value"));
        } else if (COLLADA && proj_c_s && atts.getValue("name").equals("LATITUDE_OF_ORIGIN")) {
            projectionCoordinateSystemLatitudeOfOrigin = Double.parseDouble(atts.getValue("value"));
        } else if (COLLADA && crf_junction && atts.getValue("Z_coord_offset") != null && threeDObject.useZCoordOffset) {
            zCoordOffset = Double.parseDouble(atts.getValue("Z_coord_offset"));
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        String text = stringBufferChars.toString().trim();
        stringBufferChars.setLength(0);
        if (name.equals("COLLADA"))
            COLLADA = false;
        else if (name.equals("library_visual_scenes"))
            library_visual_scenes = false;
        else if (name.equals("visual_scene"))
            visual_scene = false;
        else if (name.equals("node")) {
            // Closing a node clears currentSceneNode, so elements after it cannot be attached to
            // that node.
            node = false;
            currentSceneNode = null;
        } else if (name.equals("instance_geometry"))
            instance_geometry = false;
        else if (name.equals("matrix")) {
            currentSceneNode.matrix = text;
            matrix1 = false;
        } else if (name.equals("instance_node"))
            instance_node = false;
        else if (name.equals("bind_material"))
            bind_material = false;
        else if (name.equals("technique_common"))
            technique_common = false;
        else if (name.equals("instance_material"))
            instance_material = false;
        else if (name.equals("bind_vertex_input"))
            bind_vertex_input = false;
        else if (name.equals("library_geometries"))
            library_geometries = false;
        else if (name.equals("geometry")) {
            geometry = false;
            currentGeometry = null;
        } else if (name.equals("mesh"))
            mesh = false;
        else if (name.equals("source"))
            source = false;
        else if (name.equals("float_array")) {
            // The coordinate text of a source goes to the current mesh, which stores it for the
            // source being read.
            currentMesh.addCoords(text);
            float_array = false;
        } else if (name.equals("vertices"))
            vertices = false;
        else if (name.equals("input"))
            input = false;
        else if (name.equals("triangles"))
            triangles = false;
        else if (name.equals("p")) {
            // The index list of the triangles block is handed to the current mesh.
            currentMesh.addTrianglesCoordIndexes(text);
            p = false;
        } else if (name.equals("library_materials"))
            library_materials = false;
        else if (name.equals("material"))
            material = false;
        else if (name.equals("instance_effect"))
            instance_effect = false;
        else if (name.equals("library_effects"))
            library_effects = false;
        else if (name.equals("effect"))
            effect = false;
        else if (name.equals("profile_COMMON"))
            profile_COMMON = false;
        else if (name.equals("init_from") && library_effects) {
            effects.put(currentEffectId, text);
            init_from = false;
        } else if (name.equals("library_images"))
            library_images = false;
        else if (name.equals("image"))
            image = false;
        else if (name.equals("init_from") && library_images) {
            if (text.startsWith("file:///")) {
                text = "../" + text.substring(8);
            } else {
                int texPos = text.indexOf("TEXTURES");
                if (texPos >= 0) {
                    text = "../" + text.substring(texPos);
                } else if (text.startsWith("./")) {
                    text = text.substring(2);
                }
            }
            imageFileNames.put(currentImage, text);
            currentImage = null;
            init_from = false;
        } else if (name.equals("extra"))
            extra = false;
        else if (name.equals("projection_coordinate_system"))
            proj_c_s = false;
        else if (name.equals("crf_junction"))
            crf_junction = false;
    }

    /**
     * A parser may split one text run over several calls; appending joins the pieces until the
     * next end tag.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        stringBufferChars.append(ch, start, length);
    }

    /**
     * This and the remaining ContentHandler callbacks do nothing, as the loader needs no namespace
     * mapping, locator, processing instructions or skipped entities.
     */
    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }
}
