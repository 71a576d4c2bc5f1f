package com.velvorix.rdf_psf_lite.router;

/**
 * One lane record of a link, used by RouteSegment for the lane checks on entering and leaving.
 */
public class Lane {
    public int laneId;             // laneId = SDF: routingEdgeIdRef, laneId = RDF: TrafficIncidentId
    public int laneNumber;         // position of the lane, if all lanes of a link are in the LDM data  starting with 1 from the outer to the middle lane, else starting with 0 from outer to inner lane

                                  // if e.g. a link contains 3 lanes, but only 1 lane data record is in the LDM it has 'laneNumber' 0
    public Lane(int laneId, int laneNumber) {
        this.laneId = laneId;
        // Whether numbering starts at 1 or at 0 depends on whether the data holds all lanes of the
        // link; see the field comment.
        this.laneNumber = laneNumber;
    }
}
