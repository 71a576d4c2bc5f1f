package com.velvorix.rdf_psf_lite.renderer;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.awt.event.MouseEvent;
import java.util.List;

/**
 * The basic map content, registered by MDContext at DISPLAY_BASIC_MAP_CONTENT: every map display
 * layer that is visible at the current scale, in display order, with the cached objects of the
 * current view, each drawn by its own render method. Objects with a click listener become
 * clickable.
 */
public class BasicMapContent implements MDWorkflowElement {

	/** A click reaches objects up to this many pixels away */
	private static final int CLICK_DISTANCE_PIXEL = 5;

	private Map map;

	public BasicMapContent(Map map) {
		this.map = map;
	}

	public void render(MDContext context) throws Exception {
		double scale = context.getScaleYMeterPerPixel();
		for (LayerTileLoaderMapDisplay layer : map.layers.getLayerTileLoaderMapDisplaysInDisplayOrder()) {
			// Visibility is decided by the vertical scale in metres per pixel.
			if (!layer.visible(scale))
				continue;
			// Without waiting, only cached tiles are drawn. Missing tiles are just queued for the
			// loader.
			for (List<MapObject> tile : map.getMapObjects(layer, context.mapWestWGS, context.mapEastWGS, context.mapSouthWGS, context.mapNorthWGS, false).values()) {
				for (MapObject o : tile) {
					if (!(o instanceof MapDisplayObject))
						continue;
					MapDisplayObject d = (MapDisplayObject) o;
					d.render(context);
					// Clickables are added in drawing order, which mouseClicked relies on for
					// ties.
					if (d.getClickListener() != null)
						context.addClickableMapDisplayObject(d);
				}
			}
		}
	}

	/**
	 * Hands a mouse click on the panel to the click listener of the nearest clickable object under
	 * the cursor, with the click's lon and lat; of equally near objects the one drawn last wins.
	 */
	public static void mouseClicked(MDContext context, MouseEvent e) throws Exception {
		double[] lonLat = new double[3];
		context.screenToMap(e.getX(), e.getY(), lonLat);
		// The pixel radius is converted with the vertical scale. At 1000 pixels per degree it is
		// 0.005 degrees.
		double maxDist = CLICK_DISTANCE_PIXEL / context.getScaleYPixelPerDegree();
		MapDisplayObject nearest = null;
		double nearestDist = maxDist;
		for (MapDisplayObject o : context.clickableMapDisplayObjects) {
			double d = o.distanceTo(lonLat[0], lonLat[1], false);
			// "<=" lets a later object at equal distance win, and an object exactly at the limit
			// still counts.
			if (d <= nearestDist) {
				nearest = o;
				nearestDist = d;
			}
		}
		if (nearest != null)
			nearest.getClickListener().mouseClicked(nearest, lonLat[0], lonLat[1], e);
	}
}
