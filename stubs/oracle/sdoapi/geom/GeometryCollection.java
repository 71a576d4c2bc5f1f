/* Stand-in for the Oracle Spatial Java API (oracle.sdoapi), which no registry serves, with
 * only the members this project calls. */
package oracle.sdoapi.geom;

public interface GeometryCollection extends Geometry {
	int getNumGeometries();
	Geometry getGeometryAt(int index);
}
