/*
 * Represents a toll-cost condition that is located either by a road link geometry or by a lat/lon
 * point, and hands its stored click listener to callers. Its distance to any point is 0.
 * geometryMapObject is a public field that callers may set after construction.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.MapObjectClickListener;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.renderer.MDContext;

/**
 * A toll rule on the map that is clickable through its click listener.
 */

public class MapObjectConditionTollCostXML extends MapDisplayObjectCondition {
	public String idType;
	public long conditionId;
	public Double lat;
	public Double lon;
	public MapObjectClickListener clickListener;
	public MapDisplayObjectRoadLink geometryMapObject;

	public MapObjectConditionTollCostXML(MapObjectClickListener clickListener, 
			                             String idType, long tiledKey, long conditionId, int featureTypeNum, int seqNum, 
										 int atRef, LayerTileLoader layer, Double lat, Double lon) {
		super(tiledKey, conditionId, featureTypeNum, seqNum, atRef, layer, lat, lon);
		this.clickListener = clickListener;
		this.idType = idType;
		this.conditionId = conditionId;
		this.lat = lat;
		this.lon = lon;
	}
	
	@Override
	public double distanceTo(double dLon, double dLat, boolean treatPolygonAsLine) throws Exception {
		
		return 0;
	}

	@Override
	public void render(MDContext context) throws Exception {
		System.out.println(".");
	}

	@Override
	public double[] getBoundingBox() {
		// With a linked road geometry, that geometry's box is reused. Otherwise a box of ±0.00001
		// degrees is built as {minLon, maxLon, minLat, maxLat}, so lon 8.5 spans 8.49999 to
		// 8.50001. A null lat or lon throws NullPointerException on unboxing.
		if (geometryMapObject != null)
			return geometryMapObject.getBoundingBox();
		else {
			double halfHeightDegree = 0.00001d;
			return new double[] { lon-halfHeightDegree, lon+halfHeightDegree, lat-halfHeightDegree, lat+halfHeightDegree };
		}
	}

	@Override
	public MapObjectClickListener getClickListener() {
		return clickListener;
	}

}
