/* Stand-in for the Oracle Spatial Java API (oracle.sdoapi), which no registry serves, with
 * only the members this project calls. */
package oracle.sdoapi;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;

import oracle.sdoapi.adapter.GeometryAdapter;
import oracle.sdoapi.geom.*;
import oracle.sdoapi.sref.SpatialReference;

/**
 * Decodes SDO_GEOMETRY(SDO_GTYPE, SDO_SRID, SDO_POINT, SDO_ELEM_INFO, SDO_ORDINATES). Supported:
 * points (also from SDO_POINT, point clusters; oriented-point vectors are skipped), straight
 * lines, rings with straight edges or as optimized rectangles, and the gtypes 1-7. Arcs,
 * circles, compound elements and solids are rejected. Only x and y are kept; further
 * dimensions (z, measure) are skipped.
 */
class SdoGeometryAdapter implements GeometryAdapter {
	/** Kind of the parts per gtype digits 1-7. */
	private static final Class<?>[] KINDS = { null, Point.class, LineString.class, Polygon.class,
			Geometry.class, Point.class, LineString.class, Polygon.class };
	/** Kept for geometries without SDO_SRID; the project never asks a geometry for its SRS. */
	private SpatialReference defaultSRS;

	public void setDefaultSRS(SpatialReference sr) {
		defaultSRS = sr;
	}

	public Geometry importGeometry(Object dbGeometry) throws SQLException {
		if (!(dbGeometry instanceof Struct))
			throw new SQLException("Not an SDO_GEOMETRY: " + (dbGeometry == null ? "null"
					: dbGeometry.getClass().getName()));
		Object[] attrs = ((Struct) dbGeometry).getAttributes();
		if (attrs.length < 5 || attrs[0] == null)
			throw new SQLException("SDO_GEOMETRY without SDO_GTYPE");
		int gtype = ((Number) attrs[0]).intValue();
		// Dimension is the thousands digit; gtypes without it are taken as 2D.
		int dim = gtype / 1000 == 0 ? 2 : gtype / 1000;
		int type = gtype % 100;
		if (dim < 2 || dim > 4 || type < 1 || type > 7)
			throw new SQLException("SDO_GTYPE " + gtype + " is not supported");
		Object[] info = elements(attrs[3]);
		Object[] ords = elements(attrs[4]);

		if (info.length == 0) {
			if (type != 1 || !(attrs[2] instanceof Struct))
				throw new SQLException("SDO_GEOMETRY " + gtype + " has no SDO_ELEM_INFO");
			Object[] xyz = ((Struct) attrs[2]).getAttributes();
			if (xyz[0] == null || xyz[1] == null)
				throw new SQLException("SDO_POINT without x or y");
			return new SdoPoint(num(xyz[0]), num(xyz[1]));
		}
		if (info.length % 3 != 0)
			throw new SQLException("SDO_ELEM_INFO length " + info.length + " is not a multiple of 3");

		List<Geometry> parts = new ArrayList<Geometry>();
		SdoPolygon polygon = null;
		for (int i = 0; i < info.length; i += 3) {
			int start = (int) num(info[i]) - 1;
			int end = i + 3 < info.length ? (int) num(info[i + 3]) - 1 : ords.length;
			int etype = (int) num(info[i + 1]);
			int interp = (int) num(info[i + 2]);
			if (start < 0 || end > ords.length || start > end || (end - start) % dim != 0)
				throw new SQLException("Bad SDO_ELEM_INFO offset " + (start + 1));
			double[] xy = new double[(end - start) / dim * 2];
			for (int k = 0; k < xy.length / 2; k++) {
				xy[2 * k] = num(ords[start + k * dim]);
				xy[2 * k + 1] = num(ords[start + k * dim + 1]);
			}
			if (etype == 1) {
				// interpretation 0 is the orientation vector of an oriented point
				for (int k = 0; interp > 0 && k < xy.length / 2; k++)
					parts.add(new SdoPoint(xy[2 * k], xy[2 * k + 1]));
			} else if (etype == 2 && interp == 1) {
				parts.add(new SdoLine(xy));
			} else if ((etype == 1003 || etype == 2003) && (interp == 1 || interp == 3)) {
				if (interp == 3) {
					if (xy.length != 4)
						throw new SQLException("Rectangle needs 2 points, not " + xy.length / 2);
					double x1 = xy[0], y1 = xy[1], x2 = xy[2], y2 = xy[3];
					// exterior counter-clockwise, interior clockwise, as Oracle stores rings
					xy = etype == 1003 ? new double[] { x1, y1, x2, y1, x2, y2, x1, y2, x1, y1 }
							: new double[] { x1, y1, x1, y2, x2, y2, x2, y1, x1, y1 };
				}
				if (etype == 1003) {
					polygon = new SdoPolygon(new SdoCurve(xy));
					parts.add(polygon);
				} else if (polygon == null) {
					throw new SQLException("Interior ring before any exterior ring");
				} else {
					polygon.holes.add(new SdoCurve(xy));
				}
			} else {
				throw new SQLException("SDO element etype " + etype + ", interpretation " + interp
						+ " is not supported");
			}
		}

		// a single point, line or polygon for 1-3, a collection of such parts for 4-7
		only(parts, KINDS[type], type < 4, gtype);
		return type < 4 ? parts.get(0) : type == 6 ? new SdoMultiLine(parts)
				: type == 7 ? new SdoMultiPolygon(parts) : new SdoCollection(parts);
	}

	private static void only(List<Geometry> parts, Class<?> kind, boolean single, int gtype)
			throws SQLException {
		if (parts.isEmpty() || (single && parts.size() > 1))
			throw new SQLException("SDO_GTYPE " + gtype + " with " + parts.size() + " elements");
		for (Geometry g : parts)
			if (!kind.isInstance(g))
				throw new SQLException("SDO_GTYPE " + gtype + " contains a " + g.getClass().getName());
	}

	private static Object[] elements(Object varray) throws SQLException {
		return varray == null ? new Object[0] : (Object[]) ((Array) varray).getArray();
	}

	private static double num(Object value) throws SQLException {
		if (value == null)
			throw new SQLException("NULL number in SDO_GEOMETRY");
		return ((Number) value).doubleValue();
	}

	static class SdoPoint implements Point {
		private final double x, y;

		SdoPoint(double x, double y) {
			this.x = x;
			this.y = y;
		}

		public double getX() {
			return x;
		}

		public double getY() {
			return y;
		}
	}

	static class SdoCurve implements CurveString {
		private final double[] xy;

		SdoCurve(double[] xy) {
			this.xy = xy;
		}

		public int getNumPoints() {
			return xy.length / 2;
		}

		public Point getPointAt(int index) {
			return new SdoPoint(xy[2 * index], xy[2 * index + 1]);
		}
	}

	static class SdoLine extends SdoCurve implements LineString {
		SdoLine(double[] xy) {
			super(xy);
		}
	}

	static class SdoPolygon implements Polygon {
		private final CurveString exterior;
		final List<CurveString> holes = new ArrayList<CurveString>();

		SdoPolygon(CurveString exterior) {
			this.exterior = exterior;
		}

		public CurveString getExteriorRing() {
			return exterior;
		}

		public CurveString[] getInteriorRingArray() {
			return holes.isEmpty() ? null : holes.toArray(new CurveString[holes.size()]);
		}
	}

	static class SdoCollection implements GeometryCollection {
		private final List<Geometry> parts;

		SdoCollection(List<Geometry> parts) {
			this.parts = parts;
		}

		public int getNumGeometries() {
			return parts.size();
		}

		public Geometry getGeometryAt(int index) {
			return parts.get(index);
		}
	}

	static class SdoMultiLine extends SdoCollection implements MultiLineString {
		SdoMultiLine(List<Geometry> parts) {
			super(parts);
		}
	}

	static class SdoMultiPolygon extends SdoCollection implements MultiPolygon {
		SdoMultiPolygon(List<Geometry> parts) {
			super(parts);
		}
	}
}
