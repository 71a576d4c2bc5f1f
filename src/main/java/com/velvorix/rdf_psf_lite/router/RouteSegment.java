package com.velvorix.rdf_psf_lite.router;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;

import java.util.ArrayList;
import java.util.List;

/**
 * One link of a calculated route, together with its lane and guidance data as handed to the
 * RouteListener.
 */
public class RouteSegment {
    public int linkId;
    public List<MapDisplayObjectRoadLink> linkMapObjects;
    public boolean drivingFromRefNode;
    public double speedDrivenOnLinkMPS;
    public double timeToReachFirstNodeSeconds;
    public double turnAngleLeavingLink;                                        // angle degree between the drive direction and turning to the following road link (left 190..225 degree, 270 straight forward, right 315..350 degree)
    public boolean inFrontOfIntersection;                                      // this road link is in front of an intersection

    public List<Lane> enteringLanes;               // lanes list for the lane guidance
    public List<Lane> leavingLanes;                // lanes list for the lane guidance
    public boolean changeBetweenLanesPossible;     // changing between lanes on this link is possible / not possible

    public ArrayList<GuidanceInfo> guidances;  // guidance info lists to trigger e.g. an audio guidance Info

    public RouteSegment(int linkId, boolean drivingFromRefNode, double timeToReachFirstNodeSeconds, double speedDrivenOnLinkMPS, List<MapDisplayObjectRoadLink> linkMapObjects, double turnAngleLeavingLink, boolean inFrontOfIntersection)
    {
        this.linkId = linkId;
        this.drivingFromRefNode = drivingFromRefNode;
        this.timeToReachFirstNodeSeconds = timeToReachFirstNodeSeconds;
        this.speedDrivenOnLinkMPS = speedDrivenOnLinkMPS;
        this.linkMapObjects = linkMapObjects;
        this.turnAngleLeavingLink = turnAngleLeavingLink;
        this.inFrontOfIntersection = inFrontOfIntersection;
        // The lists start empty and never null, so the lane checks and index lookups can iterate
        // them without null checks.
        this.enteringLanes = new ArrayList<>();
        this.leavingLanes = new ArrayList<>();
        // Lane changes are allowed until the lane data says otherwise.
        this.changeBetweenLanesPossible = true;
        this.guidances = new ArrayList<>();
    }

    /**
     * An empty list means there is no lane restriction, so every lane number is accepted;
     * otherwise the number must match a listed lane exactly.
     */
    public boolean canLeaveOnLaneNum(int laneNumber) {
        if (leavingLanes.isEmpty()) {
            return true;
        }

        for (Lane l : leavingLanes) {
            if (l.laneNumber == laneNumber) {
                return true;
            }
        }

        return false;
    }

    /**
     * The rule is the same as for leaving: an empty list accepts any lane.
     */
    public boolean canEnterOnLaneNum(int laneNumber) {
        if (enteringLanes.isEmpty()) {
            return true;
        }

        for (Lane l : enteringLanes) {
            if (l.laneNumber == laneNumber) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first match, or -1 when the id is absent or the array is null; a link driven
     * twice is found only at its earlier position.
     */
    public static int getLinkIndexInTheRoute(RouteSegment[] routeSegments, int linkId) {
        for (int i = 0; routeSegments != null && i < routeSegments.length; i ++) {
            if (routeSegments[i].linkId == linkId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches on laneId, not on laneNumber, and returns -1 when no leaving lane has that id.
     */
    public static int getLeavingLaneLinkIndexInTheRoute(RouteSegment[] routeSegments, int laneId) {
        for (int i = 0; routeSegments != null && i < routeSegments.length; i ++) {
            for (Lane lane : routeSegments[i].leavingLanes) {
                if (lane.laneId == laneId) {
                    return i;
                }
            }
        }
        return -1;
    }
}
