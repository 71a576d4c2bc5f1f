package com.velvorix.rdf_psf_lite.three_d_objects;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * One link/lane pair of a lane-based guidance path; driving direction is 1 for from-ref, 2 for
 * to-ref and 3 for both, with 0 meaning not yet known.
 */
public class LinkLanePathElement
{
	public int linkId;
	public byte laneNumber;
	private byte drivingDir = 0;
	private PreparedStatement stmtLaneDrivingDir, stmtLaneDrivingDirByLinkAttributes;
	
	public LinkLanePathElement(int linkId, int laneNumber, int drivingDir)
	{
	    this.linkId = linkId;
	    // Narrowed to byte, so lane numbers above 127 wrap to negative values; the -1 passed for
	    // link-based splines stays -1.
	    this.laneNumber = (byte)laneNumber;
	    this.drivingDir = (byte)drivingDir;
	}
	
	public int getLaneDrivingDir(Map map) throws Exception
	{
	    // Any positive direction, given or looked up before, is cached and returned without
	    // querying again.
	    if (drivingDir > 0) 
	    	return drivingDir;
	    
	    if (stmtLaneDrivingDir == null) 
	    {
	    	String sql = "select lane_travel_direction from rdf_lane where link_id = ? and lane_number = ?";
	        // Prepared once per element on first use and then reused with new parameters.
	        stmtLaneDrivingDir = map.prepareForAnyDB(sql);
	    }
	    
	    stmtLaneDrivingDir.setInt(1, linkId);
	    stmtLaneDrivingDir.setInt(2, laneNumber);
	    
	    try (ResultSet rs = stmtLaneDrivingDir.executeQuery()) 
	    {
		    if (rs.next()) 
		    {
		    	// Only the first character is read, so a null or empty value throws; codes other
		    	// than F, T or B leave drivingDir at 0 and it is queried again next time.
		    	switch (rs.getString(1).charAt(0)) 
		    	{
		
		    	case 'F':
		    		drivingDir = 1;
		    		break;
		    	case 'T':
		    		drivingDir = 2;
		    		break;
		    	case 'B':
		    		drivingDir = 3;
		    		break;
		    	}
	
		    } 
		    else 
		    {
		        // We haven't found appropriate record in rdf_lane table.
		        // Let's try to guess the lane direction by link direction and number of lanes from link attributes.
		    	rs.close();
		        // With no rdf_lane row the direction comes from link attributes, which throws if
		        // the link itself is missing.
		        drivingDir = (byte)getLaneDrivingDirByLinkAttributes(map);
		    }
	    }
		return drivingDir;
	}
	
	/**
	 * Returns only 1 or 2, never 3, even for links driven both ways.
	 */
	private int getLaneDrivingDirByLinkAttributes(Map map) throws Exception
	{
	    if (stmtLaneDrivingDirByLinkAttributes == null) 
	    {
	    	String sql = "select travel_direction, lane_category, from_ref_num_lanes, to_ref_num_lanes"
	                + " from rdf_nav_link where link_id = ?";
	        stmtLaneDrivingDirByLinkAttributes = map.prepareForAnyDB(sql);
	    }
	    
	    stmtLaneDrivingDirByLinkAttributes.setInt(1, linkId);
	    int fromLanes = 0;
	    int toLanes = 0;
	    try (ResultSet rs = stmtLaneDrivingDirByLinkAttributes.executeQuery())
	    {
		    if (rs.next()) 
		    {
		    	char d = rs.getString(1).charAt(0);
		    	int laneCat = rs.getInt(2);
		    	fromLanes = rs.getInt(3);
		    	toLanes = rs.getInt(4);
		    	// Extra rows are drained and reported; only the first row's values are used.
		    	while (rs.next()) 
			    {
			    	// there are more records in the result set than expected
			    	System.out.println("??? 2 more records than expected ???");
			    }
		        if (d == 'F') 
		        	return 1;
		
		        if (d == 'T') 
		        	return 2;
		
		        // TF -> use number of lanes
		        if (fromLanes > 0 || toLanes > 0) ; // TODO: need something more accurate. Take from_ref_num_lanes or to_ref_num_lanes?
		        else 
		        {
		            // Lane category 3 is raised to 4 before being used as the lane count in each
		            // direction.
		            if (laneCat == 3) 
		            	laneCat = 4;
		            // Assume lanes are equally separated in both driving directions:
		            fromLanes = laneCat;
		            toLanes = laneCat;
		        }
		    } 
		    else 
		    {
		        throw new Exception("Link " + linkId + " not found in map");
		    }
	    }
	    boolean rightSideDrive = map.isRightSideDrivingCountry(linkId);
	    // On right-side driving, lanes numbered above the to-ref lane count are taken as from-ref;
	    // e.g. toLanes 2 gives lane 3 -> 1, lane 2 -> 2.
	    if (rightSideDrive && laneNumber > toLanes) 
	    	return 1;
	    
	    // On left-side driving the sides swap: lanes numbered up to the from-ref lane count are
	    // from-ref.
	    if (!rightSideDrive && laneNumber <= fromLanes) 
	    	return 1;
	    else
	    	return 2;
	}
	
}
