package com.velvorix.rdf_psf_lite.router;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;

/**
 * Lets a caller override the speed the router uses for a link; modifiers are collected in
 * RoutingParameters.linkSpeedModifiers.
 */
public interface RouteLinkSpeedModifier {
    /**
     *
     * @param line
     * @param functionalClass
     * @param drivingFromRef
     * @param timestampMillis
     * @param defaultSpeed  speed that will be modefied or 0.0 if there are no restrictions
     * @return a speed that has been modified, or 0.0 if there are no restrictions, or -1.0 if the router should fall back to the standard speed
     * @throws Exception
     */
    double modifyLinkSpeed(MapDisplayObjectRoadLink line, int functionalClass, boolean drivingFromRef,
                           long timestampMillis,
                           double defaultSpeed) throws Exception;
}
