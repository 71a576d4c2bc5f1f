/*
 * Converts projected COLLADA coordinates back to longitude and latitude in place, using either a
 * UTM zone chosen from a WGS84 origin or a transverse Mercator with given parameters.
 */
package com.velvorix.rdf_psf_lite.three_d_objects.collada_loader;

import com.jhlabs.map.proj.Projection;

import java.awt.geom.Point2D;

public class VelvorixColladaProjection {
	
	private boolean isUTM;
	private Projection proj;
	private double utmProjectedOriginX;
	private double utmProjectedOriginY;

	public VelvorixColladaProjection(double projectionCoordinateSystemLatitudeOfOrigin,
			double projectionCoordinateSystemCentralMeridian, double scaleFactor,
			double falseEasting, double falseNorthing, double wgsOriginLat, double wgsOriginLon) throws Exception {
		// A central meridian of exactly Double.MIN_VALUE selects UTM; the other projection
		// parameters are then unused.
		isUTM = projectionCoordinateSystemCentralMeridian == Double.MIN_VALUE;

		if (isUTM) {
			// UTM zone from longitude, truncated: e.g. 13.4 / 6 + 31 = 33.23 gives zone 33; the
			// loops wrap results into 1..60.
			int zone = (int)(wgsOriginLon / 6 + 31);
			while (zone > 60)
				zone -= 60;
			while (zone < 1)
				zone += 60;
			String[] args = null;
			if (wgsOriginLat >= 0)
				args = new String[] {"-f%.8f", "+proj=utm", "+zone=" + zone, "+ellps=WGS84"};
			else
				args = new String[] {"-f%.8f", "+proj=utm", "+zone=" + zone, "+ellps=WGS84", "+y_0=10000000"};
			
			proj = com.jhlabs.map.proj.ProjectionFactory.fromPROJ4Specification(args);
			if (proj == null)
				throw new Exception("Can't find UTM projection");
			System.out.println(proj.getPROJ4Description());
			
			Point2D.Double p = new Point2D.Double();
			Point2D.Double pp = new Point2D.Double();
			p.x = wgsOriginLon;
			p.y = wgsOriginLat;
			// The origin is projected once so that inverseTransform can add it back to
			// origin-relative coordinates.
			proj.transform(p, pp);

			utmProjectedOriginX = pp.x;
			utmProjectedOriginY = pp.y;
		} else {
			String[] args = new String[] {
					"-f%.8f",
					"+proj=tmerc",
					"+lat_0=" + projectionCoordinateSystemLatitudeOfOrigin,
					"+lon_0=" + projectionCoordinateSystemCentralMeridian,
					"+k=" + scaleFactor,
					"+x_0=" + falseEasting,
					"+y_0=" + falseNorthing,
					"+ellps=GRS80"
					};
			proj = com.jhlabs.map.proj.ProjectionFactory.fromPROJ4Specification(args);
			if (proj == null)
				throw new Exception("Can't find transverse mercator projection");
		}
	}
	
	public void inverseTransform(Point2D.Double p) {
		if (isUTM) {
			// In UTM mode input is relative to the origin, e.g. (0, 0) maps back to the origin's
			// longitude and latitude.
			p.x += utmProjectedOriginX;
			p.y += utmProjectedOriginY;
		}
		proj.inverseTransform(p, p);
	}
}
