/*
 * Base for layers drawn on the map: it holds display order, scale range, visibility flags and the
 * layer's feature types, and subclasses supply the point, line or area kind. init must run before
 * addFeatureType, since it creates the feature type list and seeds the display order.
 */
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectClickListener;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

public abstract class LayerTileLoaderMapDisplay extends LayerTileLoader {
	public static final int MAP_OBJECT_TYPE_POINT = 1;
	public static final int MAP_OBJECT_TYPE_LINE = 2;
	public static final int MAP_OBJECT_TYPE_AREA = 3;

	public int displayOrder;
	public int minScale;
	public int maxScale;
    public List<FeatureType> featureTypes;
    protected PreparedStatement insertStmt;
    public LayerTileLoaderMapDisplay generalizeFromLayer;
    public boolean visible;
    public boolean gridVisible;
    public boolean visibleAtAnyScale;
    public MapObjectClickListener layerWideClickListener;
    public void init(Map map, String tableName, int numTilesVert, int objectsPerTileBits,
             int displayOrderBits, int minScale, int maxScale, String descr, LayerTileLoaderMapDisplay generalizeFromLayer) {
        super.init(map, tableName, numTilesVert, objectsPerTileBits, displayOrderBits, descr);
        this.minScale = minScale;
        this.maxScale = maxScale;
        featureTypes = new ArrayList<>();
        // Starts at the maximum so the first added feature type lowers it; with a generalized
        // source layer it starts from that layer's order instead.
        displayOrder = Integer.MAX_VALUE;
        this.generalizeFromLayer = generalizeFromLayer;
        if (generalizeFromLayer!=null) {
            //use the display order of the layer being generalized
            displayOrder = generalizeFromLayer.displayOrder;
        }
    }
	
    public void addFeatureType(FeatureType featureType) {
        featureTypes.add(featureType);
        // Keeps the smallest order seen: a start of 5, then types with 7 and 3, leaves 3.
        if (featureType.displayOrder<displayOrder) {
        	displayOrder = featureType.displayOrder;
        }
    }
    
    public boolean hasZLevel() {
        return this instanceof LayerTileLoaderRoadLine || this instanceof LayerTileLoaderCartoLine;
    }
    public boolean visible(double scaleYMeterPerPixel) {
    	if (!visible) return false;
    	if (visibleAtAnyScale) return true;
    	// Both scale bounds are inclusive: with 10 and 200, a scale of 10 shows and a scale of 250
    	// does not.
    	return scaleYMeterPerPixel>=minScale && scaleYMeterPerPixel<=maxScale;
    }
    public abstract int getMapObjectType();    
}
