/*
 * Loads 2D landmark points for a tile range and resolves each image path against a root directory.
 * The root prefix is computed on the first call and kept. The select is prepared once and reused.
 * Every object gets the layer's first feature type rather than one read from the row.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectLandmark2D;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LayerTileLoaderLandmark2D extends LayerTileLoaderMapDisplay {
    private PreparedStatement readStmt;
    private GraphicsConfiguration graphicsConfiguration;
	
	public boolean showBackground = true;
	public boolean highResolution = true;
	public boolean outline = true;
	public boolean drawIcon = true;
	public double scaleFactor = 1f;
	public String rootDirPrefix;
	
	@Override
	public List<MapObject> readTileObjects(Map map, long minTileId, long maxTileId) throws Exception {
		// A prefix set before the first call is used as given. Otherwise the absolute file root,
		// or "." if that is null, gets a trailing slash: "." yields "./", so a file_path of
		// a/b.png becomes ./a/b.png.
		if(rootDirPrefix == null) {
			rootDirPrefix = getAbsoluteFileRootDir();
			if(rootDirPrefix == null) {
				rootDirPrefix = ".";
			}
			rootDirPrefix +="/";
		}
		List<MapObject> objects = new ArrayList<>();
        if (readStmt==null) {
        	readStmt = map.prepareForAnyDB(
        			"select tiled_key, poi_id, name, file_path, lat, lon from "+tableName+" "+
        			"where tiled_key between ? and ?"
        	);
        }
        readStmt.setLong(1,getMinTiledKey(minTileId));
        readStmt.setLong(2,getMaxTiledKey(maxTileId));
        try (ResultSet rs = readStmt.executeQuery()) {
            while (rs.next()) {
                long tiledKey = rs.getLong(1);
                int poiId = rs.getInt(2);
                String name = rs.getString(3);
                String filePath = rs.getString(4);
                int lat = rs.getInt(5);
                int lon = rs.getInt(6);
                // Requires at least one feature type added to the layer, because get(0) throws on
                // an empty list.
                FeatureType featureType = featureTypes.get(0);
                objects.add(new MapObjectLandmark2D(this, tiledKey,
                		poiId, lat/100000.0, lon/100000.0, featureType, this, name,rootDirPrefix+filePath));
            }
        }
        return objects;
    }
    
	@Override
	public int getMapObjectType() {
		return MAP_OBJECT_TYPE_POINT;
	}
	public GraphicsConfiguration getGraphicsConfiguration() {
		// Looked up once from the default screen device and cached for later calls.
		if(graphicsConfiguration == null) {
			graphicsConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment().
						getDefaultScreenDevice().getDefaultConfiguration();
		}
		return graphicsConfiguration;
	}
}
