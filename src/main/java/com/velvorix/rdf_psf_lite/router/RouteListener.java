package com.velvorix.rdf_psf_lite.router;

/**
 * A RouteListener can be registered for the route calculation in order to show some guidance information.
 * It is called also by the routing algorithm at the early route creation already to allow to handle both cases
 * in the same way.
 */
public interface RouteListener {
    /**
     * Is called by the routing (and also by some specific internal classes) in order to show a guidance information.
     * @param routeSegments  could be used to show a street path arrow
     * @param notNecessarilyFirstTriggeringLink  index in the routeSegemnts if the guidance information is shown later for guidances that temporarily suppressed for the first link (or non if guidance is shown for the first link)
     * @param info
     * @throws Exception
     */
    void showGuidance(RouteSegment[] routeSegments, int notNecessarilyFirstTriggeringLink, GuidanceInfo info) throws Exception;
    /**
     * Called for an item that was earlier passed to showGuidance, with the same GuidanceInfo
     * instance.
     */
    void hideGuidance(GuidanceInfo info) throws Exception;
    /**
     * Receives the whole route once it is calculated, as the same segment array that showGuidance
     * receives.
     */
    void routeCalculated(RouteSegment[] routeSegments) throws Exception;
}
