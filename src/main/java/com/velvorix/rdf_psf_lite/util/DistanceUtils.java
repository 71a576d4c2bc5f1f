package com.velvorix.rdf_psf_lite.util;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPoint;

/**
 * Util class to calculate distances between two {@link MapDisplayObjectPoint}
 */
public class DistanceUtils
{

	/**
	 * Calculates the distance in m between two points in WGS84 taking into
	 * account / considering the map datum.
	 *
	 * @param ptrGC1
	 *            line with the first point
	 * @param ptrGC2
	 *            line with the second point
	 * @return distance between those 2 points in m
	 */
	public static double getGeographicDistanceInMeterWGS( final MapDisplayObject ptrGC1,
					final MapDisplayObject ptrGC2 )
	{
		// Compares lat, lon and z directly, so both objects need at least three values in latLonZ.
		double dDeltaLat = ( ptrGC2.latLonZ[0] - ptrGC1.latLonZ[0] );
		double dDeltaLon = ( ptrGC2.latLonZ[1] - ptrGC1.latLonZ[1] );
		double dDeltaZ = ( ptrGC2.latLonZ[2] - ptrGC1.latLonZ[2] );

		if ( dDeltaLat == 0 && dDeltaLon == 0 && dDeltaZ == 0 )
		{
			return 0;
		}

		double dLatM = ( ptrGC1.latLonZ[0] * Math.PI / 180 + ptrGC2.latLonZ[0] * Math.PI / 180 )
						/ 2;

		// Kilometres per degree of latitude (dK1) and of longitude (dK2) at the mean latitude,
		// from series in the mean latitude.
		double dK1 = 111.132090 - 0.566050 * cos( 2 * dLatM ) + 0.0012 * cos( 4 * dLatM );
		double dK2 = 111.41513 * cos( dLatM ) - 0.09455 * cos( 3 * dLatM ) + 0.00012
						* cos( 5 * dLatM );

		double dDistance = sqrt( dK1 * dDeltaLat * dK1 * dDeltaLat + dK2 * dDeltaLon * dK2
						* dDeltaLon ) * 1000;

		// Adds the z difference, taken as metres, on top of the horizontal distance.
		dDistance = sqrt( dDistance * dDistance + dDeltaZ * dDeltaZ );

		return dDistance;
	}

	/**
	 * Calculates the distance between two points in WGS84 taking into account
	 * the map datum.
	 *
	 * @param dLat1
	 *            latitude of the first point
	 * @param dLon1
	 *            longitude of the first point
	 * @param dLat2
	 *            latitude of the second point
	 * @param dLon2
	 *            longitude of the second point
	 * @return distance between those 2 points in m
	 */
	public static double getGeographicDistanceInMeterWGS( final double dLat1, final double dLon1,
					final double dLat2, final double dLon2 )
	{
		// z is set to 0 so that only the horizontal distance counts.
		final MapDisplayObject ptrCoord1 = new MapDisplayObjectPoint( new double[] { dLat1, dLon1, 0 }, null );
		final MapDisplayObject ptrCoord2 = new MapDisplayObjectPoint( new double[] { dLat2, dLon2, 0 }, null );

		return ( getGeographicDistanceInMeterWGS( ptrCoord1, ptrCoord2 ) );
	}

	/**
	 * Calculates the distance between two points in WGS84 taking into account
	 * the map datum.
	 *
	 * @param dLat1
	 *            latitude of the first point
	 * @param dLon1
	 *            longitude of the first point
	 * @param dZ1
	 *            Z of the first point
	 * @param dLat2
	 *            latitude of the second point
	 * @param dLon2
	 *            longitude of the second point
	 * @param dZ2
	 *            Z of the second point
	 * @return distance between those 2 points in m
	 */
	public static double getGeographicDistanceInMeterWGS( final double dLat1, final double dLon1,
					final double dZ1, final double dLat2, final double dLon2, final double dZ2 )
	{
		final MapDisplayObject ptrCoord1 = new MapDisplayObjectPoint(  new double[] { dLat1, dLon1, dZ1 }, null );
		final MapDisplayObject ptrCoord2 = new MapDisplayObjectPoint(  new double[] { dLat2, dLon2, dZ2 }, null );

		return ( getGeographicDistanceInMeterWGS( ptrCoord1, ptrCoord2 ) );
	}

	/**
	 * Calculates the distance between two points in 111Km grid.
	 *
	 * @param ptrGC1
	 *            first point
	 * @param ptrGC2
	 *            second point
	 * @return distance between those 2 points in 111Km grid
	 */
	public static double getKartesianDistanceInMeterWGS( final MapDisplayObject ptrGC1,
					final MapDisplayObject ptrGC2 )
	{
		// Scales longitude by cos(lat1); at latitude 60 a degree of longitude counts as half.
		final double gridSizeXReduction = Math.abs(Math.cos(ptrGC1.latLonZ[0] * Math.PI / 180.0));

		return Math.sqrt(
				  (ptrGC2.latLonZ[1] - ptrGC1.latLonZ[1]) * (ptrGC2.latLonZ[1] - ptrGC1.latLonZ[1]) * gridSizeXReduction * gridSizeXReduction +
				  (ptrGC2.latLonZ[0] - ptrGC1.latLonZ[0]) * (ptrGC2.latLonZ[0] - ptrGC1.latLonZ[0])
		) * 1.113238715696961 * 100000.0;
	}

	/**
	 * Calculates the distance between two coordinates in 111Km grid.
	 *
	 * @param lat1
	 *            latitude of the first point
	 * @param lon1
	 *            longitude of the first point
	 * @param lat2
	 *            latitude of the second point
	 * @param lon2
	 *            longitude of the second point
	 * @return distance between those 2 points in m
	 */
	public static double getKartesianDistanceInMeter( final double lat1, final double lon1,
					final double lat2, final double lon2 )
	{
		final double gridSizeXReduction = Math.abs(Math.cos(lat1 * Math.PI / 180.0));

		// 1.113238715696961 * 100000 is about 111324 metres per degree.
		return Math.sqrt( (lon2 - lon1) * (lon2 - lon1) * gridSizeXReduction * gridSizeXReduction + (lat2 - lat1) * (lat2 - lat1) )
				  * 1.113238715696961 * 100000.0;
	}

	/**
	 * Calculates the distance between two points in WGS84 taking into account
	 * the map datum.
	 *
	 * @param dLat1
	 *            latitude of the first point
	 * @param dLon1
	 *            longitude of the first point
	 * @param dLat2
	 *            latitude of the second point
	 * @param dLon2
	 *            longitude of the second point
	 * @return distance between those 2 points in m
	 */
	public static double getGeodesicDistanceInMeterWGS( final double dLat1, final double dLon1,
					final double dLat2, final double dLon2 )
	{
		// These points carry only lat and lon; the object overload below reads just indices 0 and
		// 1.
		final MapDisplayObject ptrCoord1 = new MapDisplayObjectPoint( new double[] { dLat1, dLon1 }, null );
		final MapDisplayObject ptrCoord2 = new MapDisplayObjectPoint( new double[] { dLat2, dLon2 }, null );

		return ( getGeodesicDistanceInMeterWGS( ptrCoord1, ptrCoord2 ) );
	}

	/**
	 * Calculates the distance in m between two points in WGS84 taking into
	 * account / considering the map datum.
	 *
	 * @param ptrGC1
	 *            line with the first point
	 * @param ptrGC2
	 *            line with the second point
	 * @return distance between those 2 points in m
	 */
	public static double getGeodesicDistanceInMeterWGS( final MapDisplayObject ptrGC1,
					final MapDisplayObject ptrGC2 )
	{
		double dLat1 = ptrGC1.latLonZ[0];
		double dLong1 = ptrGC1.latLonZ[1];
		double dLat2 = ptrGC2.latLonZ[0];
		double dLong2 = ptrGC2.latLonZ[1];

		final double dEarthMajorAxis = 6378137;
		final double dMinorAxis = 6356752.31420;

		final double dFlattening = (dEarthMajorAxis - dMinorAxis) / dEarthMajorAxis;
		// This is the squared eccentricity e^2 = 2f - f^2, about 0.00669.
		final double dEccentricity = 2 * dFlattening - dFlattening * dFlattening;

		dLat1 = dLat1 * 2 * Math.PI / 360;
		dLong1 = dLong1 * 2 * Math.PI / 360;
		dLat2 = dLat2 * 2 * Math.PI / 360;
		dLong2 = dLong2 * 2 * Math.PI / 360;

		// Prime-vertical radius of curvature; the point is turned into Earth-centred XYZ.
		double dBeta = dEarthMajorAxis / sqrt( 1 - dEccentricity * sin( dLat1 ) * sin( dLat1 ) );
		double dCos = cos( dLat1 );
		double dX = dBeta * dCos * cos( dLong1 );
		double dY = dBeta * dCos * sin( dLong1 );
		double dZ = dBeta * ( 1 - dEccentricity ) * sin( dLat1 );

		dBeta = dEarthMajorAxis / sqrt( 1 - dEccentricity * sin( dLat2 ) * sin( dLat2 ) );
		dCos = cos( dLat2 );
		dX -= dBeta * dCos * cos( dLong2 );
		dY -= dBeta * dCos * sin( dLong2 );
		dZ -= dBeta * ( 1 - dEccentricity ) * sin( dLat2 );

		// Straight chord through the ellipsoid, slightly shorter than the surface distance over
		// long spans.
		return sqrt( dX * dX + dY * dY + dZ * dZ );
	}

	/**
	 * method to return the mid point between 2 geo-coordinates.
	 *
	 * @param lat1t
	 *            (First Point)
	 * @param lon1t
	 *            (First Point)
	 * @param lat2t
	 *            (Second Point)
	 * @param lon2t
	 *            (Second Point)
	 * @return The Mid Point.
	 */

	public static double[] calcMidPoint(final double lat1t, final double lon1t, final double lat2t, final double lon2t) {
		final double[] midPoint = new double[2];

		final double dLon = Math.toRadians(lon2t - lon1t);

		double lat1 = Math.toRadians(lat1t);
		double lat2 = Math.toRadians(lat2t);
		final double lon1 = Math.toRadians(lon1t);

		// Spherical midpoint: (Bx, By) is point 2 projected into the plane of point 1's meridian.
		final double Bx = cos(lat2) * cos(dLon);
		final double By = cos(lat2) * sin(dLon);

		lat2 = atan2(sin(lat1) + sin(lat2), sqrt( (cos(lat1) + Bx) * (cos(lat1) + Bx) + By * By ) );
		final double lon2 = lon1 + atan2(By, cos(lat1) + Bx);

		midPoint[0] = Math.toDegrees(lat2);
		midPoint[1] = Math.toDegrees(lon2);

		return midPoint;

	}
}
