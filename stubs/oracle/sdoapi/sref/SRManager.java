/* Stand-in for the Oracle Spatial Java API (oracle.sdoapi), which no registry serves, with
 * only the members this project calls. */
package oracle.sdoapi.sref;

public class SRManager {
	/** Geodetic longitude/latitude on WGS 84, Oracle SRID 8307. */
	public static final SpatialReference gcsWGS84 = new Wgs84();

	private static class Wgs84 implements SpatialReference {
		private static final long serialVersionUID = 1L;

		public int getID() {
			return 8307;
		}

		public String getName() {
			return "Longitude / Latitude (WGS 84)";
		}

		public String getWellKnowText() {
			return "GEOGCS [ \"Longitude / Latitude (WGS 84)\", DATUM [\"WGS 84\", "
					+ "SPHEROID [\"WGS 84\", 6378137, 298.257223563]], "
					+ "PRIMEM [ \"Greenwich\", 0.000000 ], "
					+ "UNIT [\"Decimal Degree\", 0.01745329251994330]]";
		}

		public int getDimension() {
			return 2;
		}

		public boolean isGeographicCS() {
			return true;
		}

		public boolean isProjectedCS() {
			return false;
		}

		public boolean isNonEarthCS() {
			return false;
		}

		public boolean sameAs(SpatialReference otherSR) {
			return otherSR != null && (otherSR.getID() == getID()
					|| getWellKnowText().equals(otherSR.getWellKnowText()));
		}
	}
}
