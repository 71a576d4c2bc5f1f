/*
 * Represents a transit stop as a map point that draws an icon with its name when zoomed in and a
 * bare point when zoomed out. The constructor builds the display name, fixes the station colors
 * and stroke, and tries to load both icons from paths relative to the working directory. Render
 * then picks the icon and label from the group ID and group name.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.renderer.MDContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class MapDisplayObjectTransitStop extends MapDisplayObjectPoint
{
	// Members.
	public int m_iStopId;
	public int m_iStopGroupId;
	public String m_strStopName;
	public String m_strStopGroupName;
	public String m_strSystemName;
	public String m_strGroundLevel;
	public String m_strTunnel;
	public Color m_ptrColor;
	
	// Station icon.
	private BufferedImage m_ptrDefaultImg;
	private BufferedImage m_ptrStopGroupImg;
	private int m_iTextYMinusOffset;
	private Color m_ptrTextColor;
	private Color m_ptrStationColor;
	private Stroke m_ptrStationStroke;

	// Constructor.
	public MapDisplayObjectTransitStop(long lTiledKey, int iStopId, int iStopGroupId, FeatureType ptrFeatureType,
									   String strStopName, String strStopGroupName, double[] latLonZ, LayerTileLoader ptrLayer)
	{
		// A stop without a group name is labelled just "Station: " plus the stop name.
		super(lTiledKey, latLonZ, ptrFeatureType, ptrLayer, "Station: " + strStopName + 
						   (strStopGroupName != null ? " [" + strStopGroupName + "]" : ""));
		// Store parameters in members.
		m_iStopId = iStopId;
		m_iStopGroupId = iStopGroupId;
		m_strStopName = strStopName;
		m_strStopGroupName = strStopGroupName;

		// Prepare for icon rendering.
		m_ptrDefaultImg = null;
		m_ptrStopGroupImg = null;

		m_iTextYMinusOffset = 0;
		m_ptrTextColor = new Color(0, 0, 0);
		m_ptrStationColor = new Color(123, 123, 123);
		m_ptrStationStroke = new BasicStroke(2.0f);
		// Load station images.
		try
		{			
			// Icons are read once for every stop object. If the first read throws, the group icon
			// is not tried and both stay null; ImageIO.read also returns null for a file it cannot
			// decode.
			m_ptrDefaultImg = ImageIO.read(new File("icons/plugins/transit/icon_shuttle.png"));
			m_ptrStopGroupImg = ImageIO.read(new File("icons/plugins/transit/icon_group_shuttle.png"));
		}
		catch(IOException e)
		{
		}
		
		// Did we successfully load images? Then move the text above the icon.
		if (m_ptrDefaultImg != null)			
		{
		     // The negative offset lifts the label above the icon; only the default icon decides
		     // whether this happens.
		     m_iTextYMinusOffset = -28;
		}			
	}

	// Render the POI.
	@Override
	public void render(MDContext context) throws Exception 
	{
		// Below 10 meters per pixel the group name is preferred as the label, and group ID 0 picks
		// the default icon; otherwise neither text nor an icon is drawn.
		if (context.getScaleYMeterPerPixel() < 10.0)
			context.renderPoint(latLonZ[0], latLonZ[1], latLonZ[2], 0, 0, 0, m_iTextYMinusOffset, true, 
					m_ptrStationColor, m_ptrTextColor, m_ptrStationStroke, 
					(m_strStopGroupName == null) ? m_strStopName : m_strStopGroupName, 2200, 
					(m_iStopGroupId == 0) ? m_ptrDefaultImg: m_ptrStopGroupImg);
		else
			context.renderPoint(latLonZ[0], latLonZ[1], latLonZ[2], 0, 0, 0, 0, true, m_ptrStationColor, 
					null /*paint no text*/, m_ptrStationStroke, null, 2200, null);
	}
}
