package com.velvorix.rdf_psf_lite.router;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapObjectRouteBasicAttr;

import java.util.List;

/**
 * One node of the route search; prevPoint links back toward the start so the path can be rebuilt.
 */
public class RouteLink {
    static final byte WITHIN_NO_THRU_TRAF_ZONE_SINCE_START = 0;
    static final byte WITHIN_NO_THRU_TRAF_ZONE = 1;
    static final byte OUTSIDE_NO_THRU_TRAF_ZONE = 2;

    public double headingXWhenEntering, headingYWhenEntering;   // normalized direction vector how the route is driven on this link
    public double headingXWhenLeaving, headingYWhenLeaving;     // normalized direction vector how to leave this link or a u-turn
    public double speedDrivenOnTheLinkMPS;                      // speed with that the link is driven in meter per second
    public double lengthMeter;                                  // how much meter we are driving on the link starting at 0 and possible > link legth


    public MapDisplayObjectRoadLink line;                      // road segment
    public List<MapDisplayObjectRoadLink> lines;
    public boolean drivingFromRef;
    RouteLink prevPoint;
    double airDistFromStart;
    double airDistToTarget;
    int timeLeftToDestination;
    public double timeToReachFirstNodeSeconds;
    public double timeToReachLastNodeSeconds;
    int withinNoThroughTrafficZone;

    public boolean drivenPartOfPermittedUTurn;

    public boolean inFrontOfIntersection;

    public MapObjectRouteBasicAttr routeAttrs;       // there is one value per RouteLink that means we must not have two entries if the route drives over a road section two times

    public double turnAngleLeavingLink;              // angle degree between the drive direction and turning to the following road link (left 190..225 degree, 270 straight forward, right 315..350 degree)

    public RouteLink(
                     MapDisplayObjectRoadLink line,
                     MapObjectRouteBasicAttr routeAttrs,
                     boolean drivingFromRef,
                     double airDistFromStart, double airDistToTarget,
                     double timeToReachFirstNodeSeconds,
                     int timeLeftToDestination,
                     RouteLink prevPoint)
    {
    this.line = line;
    this.routeAttrs = routeAttrs;
    this.drivingFromRef = drivingFromRef;
    this.airDistFromStart = airDistFromStart;
    this.airDistToTarget = airDistToTarget;
    this.timeToReachFirstNodeSeconds = timeToReachFirstNodeSeconds;
    this.timeLeftToDestination = timeLeftToDestination;
    this.prevPoint = prevPoint;

    // The no-through-traffic state is inherited along the path. The first link starts inside a
    // zone when its access mask lacks VT_THROUGH_TRAFFIC; every later link copies its
    // predecessor's state.
    if (routeAttrs != null) {
        if (prevPoint == null) {
            withinNoThroughTrafficZone = (routeAttrs.accessMask & RoutingParameters.VT_THROUGH_TRAFFIC) == 0 ? WITHIN_NO_THRU_TRAF_ZONE_SINCE_START : OUTSIDE_NO_THRU_TRAF_ZONE;
        }
        else {
            withinNoThroughTrafficZone = prevPoint.withinNoThroughTrafficZone;
        }
    }

    // latLonZ holds lat, lon, z triples, so it needs at least two points (six values); otherwise
    // the index 4 or len-6 reads fail. The X heading is taken from lon and the Y heading from lat.
    int len = line.latLonZ.length;
        double[] latLonZ = line.latLonZ;
        headingXWhenEntering = latLonZ[4] - latLonZ[1];
        headingYWhenEntering = latLonZ[3] - latLonZ[0];
        headingXWhenLeaving = latLonZ[len - 2] - latLonZ[len - 5];
        headingYWhenLeaving = latLonZ[len - 3] - latLonZ[len - 6];

        // When driving against the digitizing direction, entry and exit swap roles and both
        // vectors flip. For example, an entering X of 1 and a leaving X of 2 become an entering X
        // of -2 and a leaving X of -1.
        if (drivingFromRef == false) {
            double t = -headingXWhenEntering;
            headingXWhenEntering = -headingXWhenLeaving;
        headingXWhenLeaving = t;

            t = -headingYWhenEntering;
            headingYWhenEntering = -headingYWhenLeaving;
            headingYWhenLeaving = t;
        }

        // Normalized to unit length; a zero-length vector, which occurs when the points repeat,
        // stays at 0 to avoid division by zero.
        double size = Math.sqrt(headingXWhenEntering * headingXWhenEntering + headingYWhenEntering * headingYWhenEntering);
        if (size != 0) {
            headingXWhenEntering /= size;
            headingYWhenEntering /= size;
        }
        size = Math.sqrt(headingXWhenLeaving * headingXWhenLeaving + headingYWhenLeaving * headingYWhenLeaving);
        if (size != 0) {
            headingXWhenLeaving /= size;
            headingYWhenLeaving /= size;
        }
    }

    /**
     * Returns the node reached at the end of this link in the driving direction: the last point
     * when driving from the reference node, otherwise the first.
     */
    public double getLat() {
        int n = line.latLonZ.length;
        return drivingFromRef ? line.latLonZ[n - 3] : line.latLonZ[0];
    }

    public double getLon() {
        int n = line.latLonZ.length;
        return drivingFromRef ? line.latLonZ[n-2] : line.latLonZ[1];
    }

    public double getZ() {
        int n = line.latLonZ.length;
        return drivingFromRef ? line.latLonZ[n-1] : line.latLonZ[2];
    }

    /**
     * The key joins the link id, the rounded end-node coordinates and either the tile id or, for
     * untiled links, the name, so one link reached at different ends gives different keys.
     */
    public String getRouteNodeUniqueId() {
        if (drivingFromRef) {
            int n = line.latLonZ.length;
            return line.linkId + "|" + roundCoords(line.latLonZ[n-3]) + "|" + roundCoords(line.latLonZ[n-2]) + "|" + roundCoords(line.latLonZ[n-1]) + "|" + (line.tiledKey != -1 ? line.getTileId() : line.name);
        }
        else {
            return line.linkId + "|" + roundCoords(line.latLonZ[0]) + "|" + roundCoords(line.latLonZ[1]) + "|" + roundCoords(line.latLonZ[2]) + "|" + (line.tiledKey != -1 ? line.getTileId() : line.name);
        }
    }

    /**
     * Scales by 1e7 and rounds, so coordinates that agree to seven decimals give the same key; for
     * example, 52.12345678 becomes 521234568.
     */
    public static long roundCoords(double d) {
        return Math.round(d * 10000000);
    }
}
