/* Stand-in for the Oracle Spatial Java API (oracle.sdoapi), which no registry serves, with
 * only the members this project calls. */
package oracle.sdoapi.geom;

public interface Polygon extends Geometry {
	CurveString getExteriorRing();
	/** Returns null when the polygon has no interior rings. */
	CurveString[] getInteriorRingArray();
}
