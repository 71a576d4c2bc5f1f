package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.renderer.MDContext;

import java.awt.Stroke;

/**
 * Knows how to:
 * <ul>
 * <li>Calculate the distance to a point.
 * <li>How to render itself on a AWT drawing context.
 * </ul>
 *
 */
public class MapDisplayObjectSignpost extends MapDisplayObjectPoint {
	public int signId;
	
	/**
	 * Constructor.
	 * @param signId ID of the signpost
	 * @param dLatLonZ Ground position of the signpost.
	 * @param featureType Feature type information.
	 * @param layer Back-reference to the LayerTileLoader.
	 */
	public MapDisplayObjectSignpost(long tiledKey, int signId, double[] dLatLonZ, FeatureType featureType,
			LayerTileLoader layer, String strName) {
		super(tiledKey, dLatLonZ, featureType, layer, strName);
		this.signId = signId;
	}

	/**
	 * How to calculate the distance between the signpost and a point.
	 */
	@Override
	public double distanceTo(double dLon, double dLat, boolean treatPolygonAsLine) throws Exception {
		// Scales longitude differences by cos(latitude) so both axes count alike, e.g. at 60
		// degrees one degree of longitude weighs 0.5.
		double dGridSizeXReduction = Math.abs(Math.cos(dLat * Math.PI / 180));
		double dRed2 = dGridSizeXReduction*dGridSizeXReduction;

		double dMinDist2 = Double.MAX_VALUE;

		double dLat1 = this.latLonZ[0];
		double dLon1 = this.latLonZ[1]; 

		// Planar distance in degrees; the result is not in meters and is comparable only between
		// objects near the same latitude.
		dMinDist2 = (dLon-dLon1) * (dLon-dLon1) *dRed2 + (dLat-dLat1)*(dLat-dLat1);

		return Math.sqrt(dMinDist2);
	}
	
	/**
	 * How to render itself on a AWT drawing context.
	 */
	@Override
	public void render(MDContext context) throws Exception {
		// Signposts are hidden together with points of interest.
		if (context.renderSettings.drawPois == false)
			return;
		int nameImportance = featureType.displayOrder;
		
		Stroke stroke = featureType.stroke;

		// Feature type 1111 goes through the longer renderPoint overload with zero offsets; every
		// other type uses the short form.
		if (featureType.featureTypeNum == 1111) {
			context.renderPoint(latLonZ[0], latLonZ[1], 0, 0, 0, 0, 0, true, featureType.pointOrLineColor, featureType.textColor, stroke, name, nameImportance, null);
			} else {
			context.renderPoint(latLonZ[0], latLonZ[1], featureType.pointOrLineColor, featureType.textColor, stroke, name, nameImportance, null);
		}
	}
	
	@Override
	public String toString() {
		return super.toString() + " " + signId;
	}
}
