package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.ThreeDObject;
import com.velvorix.rdf_psf_lite.three_d_objects.OBJ_Loader;
import com.velvorix.rdf_psf_lite.three_d_objects.ThreeDObjectLoader;
import com.velvorix.rdf_psf_lite.three_d_objects.collada_loader.ColladaLoader;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *	Used to load 3D objects like 3D city models, landmarks and motorway junctions
 */
public class LayerTileLoader3DObject extends LayerTileLoaderMapDisplay {
    private PreparedStatement readStmt; // Connects to the datadbase and fetches the single elements.
    private int threeDtype;
    public boolean detailedPolygons; // True if the 3d object will be displayed with more details
    public boolean useZCoordOffset;
    /**
     * Entries are kept until clearCache is called.
     */
    private Map <String, ThreeDObject> loadedColladaFiles; //!< Caches each Collada file per layer to avoid re-loading/re-parsing the file which contains multiple interiors/exteriors
    public boolean realisticWallColor;	// calculate the color of the wall in 3D city models using the fix/corresponding color of the real texture
    public boolean microLandUse; //!< If landuse textures should be used on microlevel (building level) instead on the macro level (macroscopic view)
    /**
     * An empty string means no filter.
     */
    public String filterMeshName; // only load 3D Objects with this name (if '' load all)
    public String filterTexturePath;

    
    public LayerTileLoader3DObject () {
        this.readStmt = null;
        this.threeDtype = -1;
        this.detailedPolygons = false;
        this.useZCoordOffset = false;
        this.loadedColladaFiles = new HashMap <String, ThreeDObject> ();
        realisticWallColor = true;
        microLandUse = true;
        filterMeshName = "";
        filterTexturePath = "";
    }

    public List<MapObject> readTileObjects (com.velvorix.rdf_psf_lite.Map map, long minTileId, long maxTileId) throws Exception {
    	// Variables:
        List<MapObject> objects = new ArrayList<MapObject>();
        ThreeDObject obj = null;
        // Assigns the parts of the select statement:
        if (this.readStmt == null) {
            // Prepared once per loader and reused; the file name column is called differently in
            // RDF and non-RDF databases.
            this.readStmt = map.prepareForAnyDB (
                "select tiled_key, cf_id, poi_id, feature_type, lat, lon, " +
                (map.getDbIsRdf() ? "filename" : "file_name") + " " +
                "from " + this.tableName + " " +
                "where tiled_key between ? and ?");
        }
        // Both ends are inclusive, so the query covers every key from minTileId through maxTileId.
        this.readStmt.setLong (1, getMinTiledKey(minTileId));
        this.readStmt.setLong (2, getMaxTiledKey(maxTileId));
        try (ResultSet rs = this.readStmt.executeQuery()) {
        	// Executes the select statement and loop through each of the entries returned by the database:
            while (rs.next()) {
            	// Assigns the fields of each entry to local attributes:
                long tiledKey = rs.getLong(1);
                int cfId = rs.getInt(2);
                int poiId = rs.getInt(3);
                int featureTypeNum = rs.getInt(4);
                // Coordinates are stored in 1E-5 degree units and are divided back into degrees
                // below.
                int lat = rs.getInt(5);
                int lon = rs.getInt(6);
                String filename = rs.getString(7);
                // Find feature type:
                FeatureType featureType = map.featureTypes.findFeatureTypeInLayer (featureTypeNum, this, true);
                // An unknown feature type stops the whole tile read; the other objects already
                // read are not returned.
                if (featureType == null)
                    throw new Exception ("TileLoader: Skipping object with Unknown feature type " + featureTypeNum);
                // The type is taken from the table name once and cached, so a changed tableName
                // would need threeDtype reset to -1.
                if (this.threeDtype == -1) {
                	//The 3D Object Type is determined from the table name. An exception is thrown if the type cannot be determined.
                    String strLandmark = null;
                    String strMotorwayJunction = null;
                    String str3DCityModel = null;
                    if (map.getDbIsRdf()) {
                    	strLandmark = "RDFPL_LANDMARK";
                    	strMotorwayJunction = "RDFPL_MOTORWAY_JUNCTION";
                    	str3DCityModel = "RDFPL_3D_CITY_MODEL";
                    }
                    else {
                    	strLandmark = "LDMPL_LANDMARK";
                    	strMotorwayJunction = "LDMPL_MOTORWAY_JUNCTION";
                    	str3DCityModel = "LDMPL_3D_CITY_MODEL";
                    }
                    // Landmarks match by prefix, so several landmark tables are possible; the
                    // other two types need an exact name match.
                    if (this.tableName.startsWith(strLandmark))
                        this.threeDtype = 1;
                    else if (this.tableName.equals(strMotorwayJunction))
                        this.threeDtype = 2;
                    else if (this.tableName.equals(str3DCityModel))
                        this.threeDtype = 3;
                    else
                        throw new Exception ("ThreeDObjectLayer: Cannot determine 3D Object Type for layer " + this.tableName);
                }
                // Create the 3D Object with the given type for each of the files:
                obj = new ThreeDObject(this.threeDtype, tiledKey, poiId, cfId, lat / 100000.0, lon / 100000.0,
                    featureType, this, filename, this.detailedPolygons, this.realisticWallColor, this.microLandUse,
                    this.useZCoordOffset, false);
                ThreeDObjectLoader loader = null;
                switch (this.threeDtype) {
                    case 2:
                    case 3:
                    	// Determine the loader for Collada objects:
                    	// 2 = Junction, 3 = City model
                        loader = new ColladaLoader (obj, getAbsoluteFileRootDir(), null, false, this.loadedColladaFiles, map);
                        break;
                    case 1:
                    	// Determine the loader for OBJ-file objects:
                    	// 1 = Landmark
                        loader = new OBJ_Loader (obj, getAbsoluteFileRootDir(), null, false, map);
                        break;
                    default:
                        throw new Exception ("Unknown 3D object type " + (this.threeDtype));
                }
                // Load the 3D Object using the previously initialized Class:
                obj = loader.load3DObject();
                // Add the loaded 3D Object to the list, if the loading was successful:
                if (obj != null)
                	objects.add (obj);
            }
        }
        return objects;
    }

    public void clearCache() {
        // Call after the Collada files change on disk, otherwise objects are still built from the
        // parsed copies.
        this.loadedColladaFiles.clear();
    }

    public int getMapObjectType() { return MAP_OBJECT_TYPE_POINT; }
}
