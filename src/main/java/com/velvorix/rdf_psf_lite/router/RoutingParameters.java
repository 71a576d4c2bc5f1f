package com.velvorix.rdf_psf_lite.router;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapObjectRouteBasicAttr;

import java.util.ArrayList;
import java.util.List;

/** The object contains the required parameters for the routing.

 After the creation of the parameters object you can change/set parameters, like at which skip level an optimal link can be used (when routing far away).
 */
public class RoutingParameters {

    /**
     * The values are single-bit flags, so vehicle types combine with OR into vehicleMask and
     * avoidMask; VT_THROUGH_TRAFFIC is also tested against link access masks.
     */
    public static final int VT_AUTOMOBILES = 1;
    public static final int VT_BUSES = 2;  
    public static final int VT_TAXIS = 4;
    public static final int VT_CARPOOLS = 8;
    public static final int VT_PEDESTRIANS = 16;
    public static final int VT_TRUCKS = 32;
    public static final int VT_DELIVERIES = 64;
    public static final int VT_EMERGENCY_VEHICLES = 128;
    public static final int VT_THROUGH_TRAFFIC = 256;
    public static final int VT_TOLLWAY = 512;
    public static final int VT_BOAT_FERRY = 1024;
    public static final int VT_RAIL_FERRY = 2048;
    public static final int VT_CONTROLLED_ACCESS = 4096;
    public static final int VT_MULTI_DIGITIZED = 8192;
    /**
     * The entries are for functional classes 2 through 5 in order: 200, 100, 20 and 10 km.
     */
    public static final int[] DEFAULT_SKIP_LAYER_DISTANCE_KM = { 200, 100, 20, 10 }; // distance is in kilometer

    // specify the categories. They are orthogonal to each other
    public int avoidMask;
    /**
     * Set from the constructor argument; route links are checked against these vehicle-type bits.
     */
    public int vehicleMask;

    // Skip distance in kilometer per functional class, indexed by (functional class - 2).
    public int[]     fcSkipKilometerDistance;

    // allowUTurns is false if a routing should avoid to drive on the u-turn edges of the route graph.
    //
    public boolean        allowUTurns;
    public List<RouteLinkSpeedModifier> linkSpeedModifiers;                   // link speed modifiers that change the speed of a link
    public ConditionNotifier replaceStandardConditionHandler;  // replaces the standard check whether travelling onto a link is blocked

    public List<MapDisplayObjectRoadLink> listWithKnownLinks;                     // contains tested roads that are used in the calculated route
    public List<MapObjectRouteBasicAttr>      listWithRouteAttrToKnownLinks;  // contains additional route attributes to the listWithKnownLinks if available


    /** Constructor
     @param vehicleMask The vehicle mask defines the type of used vehicle (e.g. pedestrian, bus, truck)
     @exception Exception on failure
     */
    public RoutingParameters(int vehicleMask) throws Exception {
        this.vehicleMask = vehicleMask;

        avoidMask = 0;

        // Sized for 8 entries, but only indices 0 through 3 (classes 2 to 5) get defaults; the
        // remaining entries stay 0.
        fcSkipKilometerDistance = new int[8];
        for (int fc = 2; fc <= 5; fc++) {
            fcSkipKilometerDistance[fc - 2] = DEFAULT_SKIP_LAYER_DISTANCE_KM[fc - 2];
        }

        allowUTurns = true;
        
        linkSpeedModifiers = new ArrayList<>();
    }

    /** Sets the distance values of skip level
    @param fc The functional class for which the skip level should be set
    @param distanceKilometer The distance value in kilometer 
    */
    public void setFcSkipValue(int fc, int distanceKilometer) {
        // Expects fc in 2 to 9; any other value throws ArrayIndexOutOfBoundsException.
        fcSkipKilometerDistance[fc - 2] = distanceKilometer;
    }

}
