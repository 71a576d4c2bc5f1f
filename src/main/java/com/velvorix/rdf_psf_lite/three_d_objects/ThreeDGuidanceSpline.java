package com.velvorix.rdf_psf_lite.three_d_objects;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * This class holds the guidance spline that is used to control the placement of a 3D object.
 * There are two kinds of guidance: link-based and lane-based, indicated by the constants TYPE_LINK and TYPE_LANE.
 * For a lane-based spline, we store a list of link/lane pairs that indicate the drivable surface for which this lane-based spline applies.
 */
public class ThreeDGuidanceSpline 
{
    public static final int TYPE_LINK = 1;
    public static final int TYPE_LANE = 2;

    public double[] pointsLatLonZ;
    public int type;
    public List<LinkLanePathElement> linkLanePathElements = new ArrayList<LinkLanePathElement>();
    /**
     * Tangent arrays keep Y, X, Z order as the names indicate.
     */
    public float[] intangentsYXZ, outtangentsYXZ;
    
    /**
     * Elements must arrive with 1-based sequence numbers in strict order; e.g. the third call
     * needs seqNum 3.
     */
    public void addLinkLanePathElement(String seqNum, String linkPVID, String laneCount, String linkDirection) throws SAXException 
    {
        if (Integer.parseInt(seqNum) - 1 != linkLanePathElements.size())
            throw new SAXException("Link Lane Path Elements out of order in Collada file (" + 
                    "seqNum=" + seqNum + " linkPVID=" + linkPVID + " laneCount=" + laneCount + " linkDirection=" + linkDirection + ")");
        
        // Missing direction gives 0, meaning look it up later; any text other than the two node
        // names gives 3.
        int dir = linkDirection == null ? 0 : linkDirection.equals("FROM_REF_NODE") ? 1 : linkDirection.equals("TO_REF_NODE") ? 2 : 3; 
        linkLanePathElements.add(new LinkLanePathElement (
                Integer.parseInt(linkPVID), type == ThreeDGuidanceSpline.TYPE_LANE ? Integer.parseInt(laneCount) : -1, dir ));
    }

}
