/*
 * Represents one link of a transit line as a polyline that is drawn offset to one side of its
 * geometry. The constructor builds the display name from system, line and IDs, derives a color
 * from hex keys and turns the segment shift into an offset in meters. Render then passes that
 * color, the shift side and the offset to the context's shifted-polyline call.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.renderer.MDContext;

import java.awt.Color;

public class MapDisplayObjectTransitLink extends MapDisplayObjectPolyline
{		
	// Members.
	public int m_iLineId;
	public int m_iRouteId;
	public int m_iLinkId;
	public String m_strLineName;
	public String m_strCompanyName;
	public String m_strSystemName;
	public String m_strGroundLevel;
	public String m_strTunnel;
	public Color m_ptrColor;
	public double m_dSegmentShift;
	public int m_iShiftOffsetMeters;
		
	// Constructor.
	public MapDisplayObjectTransitLink(long lTiledKey, int iLineId, int iRouteId, int iLinkId, FeatureType ptrFeatureType, String strLineName,
									   String strCompanyName, String strSystemName, String strColorKey, String strColorKeyDashed,
									   String strGroundLevel, String strTunnel, double[] latLonZ, double dSegmentShift, LayerTileLoader ptrLayer)
	{
		// The name becomes, for example, "Metro: U2 [Line: 7 Route: 3]"; a null system or line
		// name appears as the text "null".
		super(lTiledKey, latLonZ, ptrFeatureType, ptrLayer, strSystemName + ": " + strLineName + " [Line: " + iLineId + " Route: " + iRouteId + "]");
		
		// Store parameters in members.
		m_iLineId = iLineId;
		m_iRouteId = iRouteId;
		m_iLinkId = iLinkId;
		m_strLineName = strLineName;
		m_strCompanyName = strCompanyName;
		m_strSystemName = strSystemName;
		m_strGroundLevel = strGroundLevel;
		m_strTunnel = strTunnel;
		m_dSegmentShift = dSegmentShift;		
		// The cast applies to dSegmentShift before doubling, so a shift of -1.7 truncates to -1
		// and gives an offset of 2 meters; the sign only picks the side in render.
		m_iShiftOffsetMeters = Math.abs((int)dSegmentShift*2);
		
		// Parse color and dashed color key.
		String strColor = strColorKey;
		// The dashed key wins over the plain key when both are given.
		if (strColorKeyDashed != null)
			strColor = strColorKeyDashed;
				
		// With neither key given, the feature type's line color is used, so ptrFeatureType must
		// then be non-null.
		if (strColor == null)
			m_ptrColor = ptrFeatureType.pointOrLineColor;
		else
		{
			// Keys are read as RRGGBB hex pairs, so "FF8000" gives (255,128,0); a shorter key
			// leaves the missing channels 0, and non-hex text throws NumberFormatException.
			int r = (strColor.length() >= 2) ? Integer.parseInt(strColor.substring(0, 2), 16) : 0;
			int g = (strColor.length() >= 4) ? Integer.parseInt(strColor.substring(2, 4), 16) : 0;
			int b = (strColor.length() >= 6) ? Integer.parseInt(strColor.substring(4, 6), 16) : 0;
			
			m_ptrColor = new Color(r,g,b);
		}				
	}
		
	// How to render itself in a graphics context.
	@Override
	public void render(MDContext context) throws Exception
	{
		// Return if lines should not be rendered or when there are not enough nodes.
		if (context.renderSettings.drawLines == false ||
			latLonZ.length <= 3)
			return;
				
		// Render shifted polyline.
		context.renderShiftedPolyLine(latLonZ, m_ptrColor, m_ptrColor, featureType.stroke, 
								      name, 2200 /*nameImportance*/, true, 1.0, m_dSegmentShift > 0.0, 
								      m_iShiftOffsetMeters);
	}
}
