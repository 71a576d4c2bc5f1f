/*
 * Draws a building footprint polygon in one of two ways, chosen from the render settings and the
 * landmark flag. It is either extruded using its height and ground clearance, or drawn flat at
 * height 0. The building and cf ids make up its identifying string.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.renderer.MDContext;

import java.awt.Stroke;

public class MapDisplayBuildingPolygon extends MapDisplayObjectPolygon
{
	public int buildingId;
	public int cfId;
	public boolean has3DLM;
	public int height;
	public int groundClearance;

	public MapDisplayBuildingPolygon(long keyInRawTileInHashMap, int buildingId, int cfId, double[] dLatLonZ, boolean[] pointStartsAnInvisibleLine, FeatureType featureType, LayerTileLoader layer, String name, boolean has3DLM, int nHeight, int nGroundClearance)
	{
		super(keyInRawTileInHashMap, dLatLonZ, pointStartsAnInvisibleLine, featureType, layer, name);
		this.buildingId = buildingId;
		this.cfId = cfId;
		this.has3DLM = has3DLM;
		this.height = nHeight;
		this.groundClearance = nGroundClearance;
	}

	public void render(MDContext mdContext) throws Exception
	{
		int drawingOrder = featureType.displayOrder;
		Stroke stroke = featureType.stroke;

		// A fill applies only when the feature type defines a fill color. Without one the building
		// is never extruded and the flat polygon gets no fill.
		boolean bFill = (featureType.fillColor != null);

		if(mdContext.renderSettings.drawAreas)
		{
			// Extrusion needs extrusion and area fill switched on, a fill color, and either 3D
			// landmark layers off or no landmark for this building, so a landmark building is
			// drawn flat while its landmark layer is shown. In the flat case the outline color is
			// passed only when area boundaries are enabled.
			if(mdContext.renderSettings.extrudeBuildings && mdContext.renderSettings.fillAreas && bFill && 
					(!mdContext.renderSettings.threeDlandmarkLayersEnabled || !has3DLM))
			{
				mdContext.renderBuildingFootprintWithHeight(this, height, groundClearance, featureType.pointOrLineColor, featureType.fillColor, featureType.textColor, stroke, name, drawingOrder);
			}
			else
				mdContext.renderPolygonWithFixedHeight(this, 0, (mdContext.renderSettings.areaBoundaries ? featureType.pointOrLineColor : null), (mdContext.renderSettings.fillAreas && bFill ? featureType.fillColor : null), featureType.textColor, stroke, name, drawingOrder);
		}
	}

	 protected String getIdString()
	 {
		 return "buildingId=" + buildingId + ",cfId=" + cfId;
	 }
}
