/*
 * Abstract base for drawable map objects. It holds a flat array of lat, lon, z triples plus a
 * feature type and name, lazily derives and caches a bounding box, and resolves which click
 * listener handles the object. Subclasses supply distance measurement and rendering.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.MapObjectClickListener;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.renderer.MDContext;

import java.awt.Color;

public abstract class MapDisplayObject extends MapObject
{
	public double[] latLonZ;
	public FeatureType featureType;
	public String name;
	protected double[] bbox;

	private MapObjectClickListener m_ptrObjectSpecificClickListener;
	
	public MapDisplayObject(long keyInRawTileInHashMap, double[] dLatLonZ, FeatureType featureType, LayerTileLoader layer, String name)
	{
		super(keyInRawTileInHashMap, layer);
		this.latLonZ = dLatLonZ;
		this.featureType = featureType;
		this.name = name;
		m_ptrObjectSpecificClickListener = null;
	}
	
	public Color getPointOrLineColor()
	{
		return featureType.pointOrLineColor;
	}
	
	public Color getFillColor()
	{
		return featureType.fillColor;
	}
	
	public Color getTextColor()
	{
		return featureType.textColor;
	}
	
	public abstract double distanceTo(double dLon, double dLat, boolean bTreatPolygonAsLine) throws Exception;
	
	/**
	 * Computed on the first call and cached, so later edits to latLonZ are not reflected. The
	 * layout is {minLon, maxLon, minLat, maxLat}, reading the second element of each triple as
	 * longitude, which isPointInBBox relies on. For an empty array the box stays inverted and
	 * contains no point.
	 */
	public double[] getBoundingBox()
	{
		if(bbox == null)
		{
			int nPoints = latLonZ.length / 3;
			double c;
			bbox = new double[4];
			bbox[0] = Integer.MAX_VALUE;
			bbox[1] = Integer.MIN_VALUE;
			bbox[2] = Integer.MAX_VALUE;
			bbox[3] = Integer.MIN_VALUE;
			for(int i=0; i<nPoints; i++)
			{
				c = latLonZ[i*3+1];
				if(c<bbox[0])
					bbox[0]=c;
				if(c>bbox[1])
					bbox[1]=c;
				c = latLonZ[i*3];
				if(c<bbox[2])
					bbox[2]=c;
				if(c>bbox[3])
					bbox[3]=c;
			}
		}
		return bbox;
	}

	public boolean isPointInBBox(double dLon, double dLat)
	{
		double[] bBox = getBoundingBox();
		return (dLon>=bBox[0] && dLon<=bBox[1] && dLat>=bBox[2] && dLat<=bBox[3]);
	}

	public abstract void render(MDContext mdContext) throws Exception;

	/**
	 * An object-specific listener wins. Otherwise the layer-wide listener is used, but only for
	 * display layers; any other layer yields null.
	 */
	public MapObjectClickListener getClickListener()
	{
		if(m_ptrObjectSpecificClickListener != null)
			return m_ptrObjectSpecificClickListener;
		else if(layer instanceof LayerTileLoaderMapDisplay)
			return ((LayerTileLoaderMapDisplay)layer).layerWideClickListener;
		return null;
	}
	
	public void setObjectSpecificClickListener(MapObjectClickListener ptrObjectSpecificClickListener)
	{
		m_ptrObjectSpecificClickListener = ptrObjectSpecificClickListener;
	}
	
	public String toString()
	{
		// A null feature type or name becomes empty text, so a named object without a feature type
		// prints with a leading space.
		return (featureType!=null ? featureType.descr : "") + " " + (name != null ? name : "");
	}
}
