/*
 * Holds one point map object, placed by its lat/lon/z array, together with the attributes given at
 * construction and a growing list of destination links. Callers construct it once and then call
 * addDestinationLink for each destination. Each call appends a child MapObjectGJVLat_DestLink that
 * points back at this object, and it may also fill in jv_origin.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

import java.util.ArrayList;

public class MapObjectGJVLat extends MapDisplayObjectPoint
{
	public int dp_node_id;
	public int originating_link_id;
	public String gjvFilePath;
	public int jv_origin;
	public String iso_country_code;
	public String gmsFilePath;
	public boolean mdps;
	public boolean mdps_approx;
	public boolean tunnel_origin_link;
	public String  origin_bearing;
	
	
	/**
	 * Starts with room for two links and grows as addDestinationLink is called.
	 */
	public ArrayList<MapObjectGJVLat_DestLink> destinationLinks = new ArrayList<MapObjectGJVLat_DestLink>(2);

	public MapObjectGJVLat(long tiledKey, LayerTileLoader layerTileLoader, int dp_node_id, int originating_link_id,
			String gjvFilePath, int jv_origin,  String iso_country_code, 
			String gmsFilePath, boolean mdps, boolean mdps_approx,
			boolean tunnel_origin_link, String origin_bearing, double[] dLatLonZ, FeatureType featureType, String label)
	{
		super(tiledKey, dLatLonZ, featureType, layerTileLoader, label);
		this.dp_node_id = dp_node_id;
		this.originating_link_id = originating_link_id;
		this.gjvFilePath = gjvFilePath;
		this.jv_origin = jv_origin;
		this.iso_country_code = iso_country_code;
		this.gmsFilePath = gmsFilePath;
		this.mdps = mdps;
		this.mdps_approx = mdps_approx;
		this.tunnel_origin_link = tunnel_origin_link;
		this.origin_bearing = origin_bearing;
	}
	
	public void addDestinationLink(int dest_link_id, boolean ramp, boolean bif, boolean ca,
			char side, int sign_dest, String gms_template, double latitude, double longitude,
			boolean tunnel_dest_link, double dest_bearing, int jvOriginLink) {
		// A negative jv_origin is replaced by the jvOriginLink of the current call; once it is
		// non-negative, later calls leave it alone. For example, -1 followed by calls with 77 and
		// 88 ends at 77.
		if(jv_origin < 0)
			jv_origin = jvOriginLink;
		
		destinationLinks.add(new MapObjectGJVLat_DestLink(this, dest_link_id, ramp, bif, ca, side, sign_dest, gms_template, latitude, longitude, tunnel_dest_link, dest_bearing));
	}

}
