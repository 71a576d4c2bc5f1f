/*
 * A cartographic polyline link that carries carto and link ids plus topology state. That state
 * covers the reference and non-reference node ids, whether the non-reference node is attached in a
 * list, face direction inversion and an exterior flag. The no-argument constructor and copy let
 * callers duplicate a link and then change that state independently.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapDisplayObjectCartoLink extends MapDisplayObjectPolyline
{
	public long cartoId;
	public int linkId;
	private int m_iRefNodeId;
	private int m_iNonRefNodeId;
	private boolean m_bNonRefNodeAttachedInList;
	private boolean m_bFaceDirectionInverted;
	private boolean m_bIsExterior;

	public MapDisplayObjectCartoLink(long keyInRawTileInHashMap, long cartoId, int linkId, double[] dLatLonZ, FeatureType featureType, LayerTileLoader layer, String name)
	{
		super(keyInRawTileInHashMap, dLatLonZ, featureType, layer, name);
		this.cartoId = cartoId;
		this.linkId = linkId;

		// Node ids default to -1 and every flag to false until a caller sets them.
		setRefNodeId(-1);
		setNonRefNodeId(-1);
		setNonRefNodeAttachedInList(false);
		setFaceDirectionInverted(false);
		setIsExterior(false);
	}

	/**
	 * Used by copy; all ids start at -1 and all flags at false.
	 */
	public MapDisplayObjectCartoLink()
	{
		super(null, null);

		setCartoId(-1);
		setLinkId(-1);
		setRefNodeId(-1);
		setNonRefNodeId(-1);
		setNonRefNodeAttachedInList(false);
		setFaceDirectionInverted(false);
		setIsExterior(false);
	}

	/**
	 * Shallow copy. The coordinate array and layer are shared by reference, so editing coordinates
	 * in place affects both links, while ids and flags are independent values. featureType and
	 * name are not set on the copy.
	 */
	public MapDisplayObjectCartoLink copy()
	{
		MapDisplayObjectCartoLink ptrCopy = new MapDisplayObjectCartoLink();
		ptrCopy.setCartoId(getCartoId());
		ptrCopy.setLinkId(getLinkId());
		ptrCopy.setRefNodeId(getRefNodeId());
		ptrCopy.setNonRefNodeId(getNonRefNodeId());
		ptrCopy.latLonZ = latLonZ;
		ptrCopy.layer = layer;
		ptrCopy.setFaceDirectionInverted(getFaceDirectionInverted());
		ptrCopy.setIsExterior(getIsExterior());
		ptrCopy.setNonRefNodeAttachedInList(getNonRefNodeAttachedInList());
		return ptrCopy;
	}

	public long getCartoId()
	{
		return cartoId;
	}

	public void setCartoId(long lCartoId)
	{
		cartoId = lCartoId;
	}

	public int getLinkId()
	{
		return linkId;
	}

	public void setLinkId(int iLinkId)
	{
		linkId = iLinkId;
	}

	public int getRefNodeId()
	{
		return m_iRefNodeId;
	}

	public void setRefNodeId(int iRefNodeId)
	{
		m_iRefNodeId = iRefNodeId;
	}

	public int getNonRefNodeId()
	{
		return m_iNonRefNodeId;
	}

	public void setNonRefNodeId(int iNonRefNodeId)
	{
		m_iNonRefNodeId = iNonRefNodeId;
	}

	public boolean getNonRefNodeAttachedInList()
	{
		return m_bNonRefNodeAttachedInList;
	}

	public void setNonRefNodeAttachedInList(boolean bNonRefNodeAttachedInList)
	{
		m_bNonRefNodeAttachedInList = bNonRefNodeAttachedInList;
	}

	public void setFaceDirectionInverted(boolean bInverted)
	{
		m_bFaceDirectionInverted = bInverted;
	}

	public boolean getFaceDirectionInverted()
	{
		return m_bFaceDirectionInverted;
	}

	public void setIsExterior(boolean bIsExterior)
	{
		m_bIsExterior = bIsExterior;
	}

	public boolean getIsExterior()
	{
		return m_bIsExterior;
	}
}
