/*
 * Represents a venue link as a road link whose name holds the venue map link ID. It adds its from
 * and to node IDs and two drive-allowed flags tied to the reference node. All extra state is set
 * once in the constructor and is only read through getters.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

public class MapDisplayObjectVenueLink extends MapDisplayObjectRoadLink {
	private String m_strFromNodeId;
	private String m_strToNodeId;
	private boolean m_bDriveFromRefAllowed;
	private boolean m_bDriveToRefAllowed;
		
	/**
	 * Contructor. Sets the properties of the venue link.
	 * @param dlatLonZ Contains the geometry of the polyline. 
	 */
	public MapDisplayObjectVenueLink(long tiledKey, double[] dlatLonZ, FeatureType featureType, LayerTileLoader layer,
									int iFakeLinkId, String strVenueMapLinkId,  
									String strFromNodeId, String strToNodeId, boolean bDriveFromRefAllowed, boolean bDriveToRefAllowed) {
		super(tiledKey, iFakeLinkId, dlatLonZ, featureType, layer, strVenueMapLinkId);
		m_strFromNodeId = strFromNodeId;
		m_strToNodeId = strToNodeId;
		m_bDriveFromRefAllowed = bDriveFromRefAllowed;
		m_bDriveToRefAllowed = bDriveToRefAllowed;
	}
	
	public MapDisplayObjectVenueLink(int iFakeLinkId, String strVenueMapLinkId, double[] dLatLonZ, 
									 String strFromNodeId, String strToNodeId, boolean bDriveFromRefAllowed, boolean bDriveToRefAllowed) {
		// Objects built this way carry tiled key -1 and no feature type or layer, so getTileId in
		// MapObject would throw NullPointerException on the null layer.
		this(-1l, dLatLonZ, null, null, iFakeLinkId, strVenueMapLinkId, strFromNodeId, strToNodeId, 
 			 bDriveFromRefAllowed, bDriveToRefAllowed);
	}
	
	/**
	 * Always 8, whatever the layer, unlike the road link's value, which comes from the layer and
	 * defaults to 6.
	 */
	@Override
	public int getFunctionalClass() {
		return 8;
	}

	public String getVenueMapLinkId() {
		return name;
	}
	
	public String getFromRefNodeId() {
		return m_strFromNodeId;
	}
	
	public String getToRefNodeId() {
		return m_strToNodeId;
	}

	public boolean getDriveFromRefAllowed() {
		return m_bDriveFromRefAllowed;
	}

	public boolean getDriveToRefAllowed() {
		return m_bDriveToRefAllowed;
	}

}
