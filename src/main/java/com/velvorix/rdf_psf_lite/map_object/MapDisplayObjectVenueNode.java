/*
 * Represents a venue routing node as a map point whose name holds its ID, together with an
 * accessor reference, a point-location reference and a reference to another route node. The two
 * shorter constructors leave tiled key -1 and no feature type or layer. The accessor and
 * point-location references can be changed later through setters, while the other-route-node
 * reference stays as constructed.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapDisplayObjectVenueNode extends MapDisplayObjectPoint {
	private String m_strAccessorRef;
	private String m_strPointLocationRef;
	private String m_strReferenceToOtherRouteNode;
	
	/**
	 * Contructor. Sets the properties of the venue node.
	 * @param dlatLonZ Position of the node.
	 */
	public MapDisplayObjectVenueNode(long tiledKey, double[] dlatLonZ, FeatureType featureType, LayerTileLoader layer,
									 String strId, String strAccessorRef, String strPointLocationRef, String strReferenceToOtherRouteNode) {
		super(tiledKey, dlatLonZ, featureType, layer, strId);
		m_strAccessorRef = strAccessorRef;
		m_strPointLocationRef = strPointLocationRef;
		m_strReferenceToOtherRouteNode = strReferenceToOtherRouteNode;
	}
	
	public MapDisplayObjectVenueNode(double[] dLatLonZ, String strId, 
			                         String strAccessorRef, String strPointLocationRef, String strReferenceToOtherRouteNode) {
		this(-1l, dLatLonZ, null, null, strId, strAccessorRef, strPointLocationRef, strReferenceToOtherRouteNode);
	}
	
	/**
	 * Leaves the accessor and point-location references null until their setters are called.
	 */
	public MapDisplayObjectVenueNode(double[] dLatLonZ, String strId, String strReferenceToOtherRouteNode) {
		this(-1l, dLatLonZ, null, null, strId, null, null, strReferenceToOtherRouteNode);
	}


	/**
	 * The ID is the name that was passed to the point superclass.
	 */
	public String getId() {
		return name;
	}
	
	public String getAccessorRef() {
		return m_strAccessorRef;
	}
	
	public void setAccessorRef(String strAccessorRef) 
	{
		m_strAccessorRef = strAccessorRef;
	}
	
	public String getPointLocationRef() {
		return m_strPointLocationRef;
	}
	
	public void setPointLocationRef(String strPointLocationRef) {
		m_strPointLocationRef = strPointLocationRef;
	}

	public String getReferenceToOtherRouteNode() {
		return m_strReferenceToOtherRouteNode;
	}
}
