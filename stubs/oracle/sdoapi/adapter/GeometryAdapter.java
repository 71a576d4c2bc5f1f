/* Stand-in for the Oracle Spatial Java API (oracle.sdoapi), which no registry serves, with
 * only the members this project calls. */
package oracle.sdoapi.adapter;

import java.sql.SQLException;

import oracle.sdoapi.geom.Geometry;
import oracle.sdoapi.sref.SpatialReference;

public interface GeometryAdapter {
	/** Decodes a database geometry object, here an SDO_GEOMETRY as java.sql.Struct. */
	Geometry importGeometry(Object dbGeometry) throws SQLException;
	void setDefaultSRS(SpatialReference sr);
}
