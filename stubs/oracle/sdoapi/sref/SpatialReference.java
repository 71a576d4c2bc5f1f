/* Stand-in for the Oracle Spatial Java API (oracle.sdoapi), which no registry serves, with
 * only the members this project calls. */
package oracle.sdoapi.sref;

import java.io.Serializable;

public interface SpatialReference extends Serializable {
	int getID();
	String getName();
	String getWellKnowText();
	int getDimension();
	boolean isGeographicCS();
	boolean isProjectedCS();
	boolean isNonEarthCS();
	boolean sameAs(SpatialReference otherSR);
}
