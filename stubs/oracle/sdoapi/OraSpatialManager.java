/* Stand-in for the Oracle Spatial Java API (oracle.sdoapi), which no registry serves, with
 * only the members this project calls. */
package oracle.sdoapi;

import java.sql.Connection;
import java.sql.Struct;

import oracle.sdoapi.adapter.GeometryAdapter;

public class OraSpatialManager {
	/**
	 * Returns an adapter that decodes SDO_GEOMETRY objects (oracle.sql.STRUCT or any other
	 * java.sql.Struct). The data model must be "SDO" or "LDM_SDO"; version, output type, factory
	 * and connection are not needed for decoding and are ignored.
	 */
	public static GeometryAdapter getGeometryAdapter(String dataModel, String version,
			Class<?> inputType, Class<?> outputType, Object factory, Connection conn) {
		if (!"SDO".equals(dataModel) && !"LDM_SDO".equals(dataModel))
			throw new IllegalArgumentException("Unsupported data model " + dataModel);
		if (inputType != null && !Struct.class.isAssignableFrom(inputType))
			throw new IllegalArgumentException("Unsupported input type " + inputType.getName());
		return new SdoGeometryAdapter();
	}
}
