/*
 * Stores one destination link of a MapObjectGJVLat, with a back-reference to that parent, its
 * position and bearing, and the flags given at creation. The constructor sets only the values it
 * receives. signElements, straightOnSign and the two exit-number strings keep their defaults
 * (null, false) until code outside this class assigns them.
 */
package com.velvorix.rdf_psf_lite.map_object;

import java.util.List;

public class MapObjectGJVLat_DestLink {
	public MapObjectGJVLat parent;
	public int dest_link_id;
	
	public boolean ramp;
	public boolean bif;
	public boolean ca;



	public char side;
	public int sign_dest;
	public String gms_template;
	public double latitude;
	public double longitude;
	public boolean tunnel_dest_link;
	public double dest_bearing;
	public List<MapObjectGJVLat_DestLinkSignElement> signElements;
	public boolean straightOnSign;
	public String exitNumberLanCode;
	public String exitNumber;
	
	
	public MapObjectGJVLat_DestLink(MapObjectGJVLat parent, int dest_link_id, boolean ramp,
			boolean bif, boolean ca, char side, int sign_dest, String gms_template,
			double latitude, double longitude, boolean tunnel_dest_link, double dest_bearing)
	{
		this.parent = parent;
		this.dest_link_id = dest_link_id;
		this.ramp = ramp;
		this.bif = bif;
		this.ca = ca;
		this.side = side;
		this.sign_dest = sign_dest;
		this.gms_template = gms_template;
		this.latitude = latitude;
		this.longitude = longitude;
		this.tunnel_dest_link = tunnel_dest_link;
		this.dest_bearing = dest_bearing;
	}
}
