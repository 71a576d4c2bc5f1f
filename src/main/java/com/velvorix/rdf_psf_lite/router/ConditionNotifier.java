package com.velvorix.rdf_psf_lite.router;

/**
 * To avoid certain links totally during the route calculations and to
 * handle some buggy link<->link connections this ConditionNotifier
 * can be registered.
 * @see RoutingParameters#replaceStandardConditionHandler
 */
public interface ConditionNotifier {
    /**
     * Implement this function to block travelling onto the given link (curRouteLink).
     */
    public boolean conditionBlocksTravelOntoLink(RouteLink curRouteLink) throws Exception;
}
