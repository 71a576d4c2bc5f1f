package com.velvorix.rdf_psf_lite.router;

/**
 * Describes one guidance item attached to a route segment; the creator decides how the item is
 * shown and hidden.
 */
public class GuidanceInfo {
    public RouteListener creator;     // control for this guidance info
    public Object objectInfo;         // information handed over to the creator in showGuidance/hideGuidance
    public int activateSecondsBeforeEnteringLink;       // activate guidance info maximal 'activateSecondsBeforeEnteringLink' before entering the link
    public int activateMetersBeforeEnteringLink;        // activate guidance info maximal 'activateMetersBeforeEnteringLink' before entering the link
    public long showAtLeastMilliSeconds;              // information is shown at least 'showAtLeastMilliSeconds' afterwards
    /**
     * Never set in this class; it is left for code that records when the item was shown, so the
     * minimum display time can be measured from it.
     */
    public long showedAtMilliSecTimestamp;

    public GuidanceInfo(RouteListener creator, Object objectInfo, int activateSecondsBeforeEnteringLink, int activateMetersBeforeEnteringLink, long showAtLeastMilliSeconds) {
        this.creator = creator;
        this.objectInfo = objectInfo;
        this.activateSecondsBeforeEnteringLink = activateSecondsBeforeEnteringLink;
        this.activateMetersBeforeEnteringLink = activateMetersBeforeEnteringLink;
        this.showAtLeastMilliSeconds = showAtLeastMilliSeconds;
    }
}
