/*
 * Splits a map polygon into convex pieces by cutting off triangles, and builds closed rings out of
 * an unordered set of carto links. The link path runs in a fixed order over one shared, mutable
 * list. First it adds connecting links on the ±180 longitude. Then it copies node ids between
 * links whose endpoints lie at the same lat/lon. Then it checks that every node has at least two
 * links. Last, it walks from node to node, picking the best-turning link each time, and appends
 * each closed ring to the caller's list. Links are changed in place: node ids, reversed
 * coordinates and attached-in-list flags.
 */
package com.velvorix.rdf_psf_lite.util;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectCartoLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class Tesselator {

	/**
	 * Longitudes counted as lying on the antimeridian. Every comparison against these is an exact
	 * ==, so only raw coordinates equal to these exact doubles qualify.
	 */
	private static double m_dMaxLon1 = 179.99999;
	private static double m_dMinLon1 = -179.99999;
	private static double m_dMaxLon2 = 180.0;
	private static double m_dMinLon2 = -180.0;

	/**
	 * Shoelace sum over points stored as lat, lon, z triples; z is ignored. With longitude as x
	 * and latitude as y, the points (0,0),(0,1),(1,1) give z = 0 + 1 + 0 = 1, so the result is -1.
	 * A counterclockwise ring yields -1, a clockwise one 1, and fewer than three points or zero
	 * area yields 0.
	 */
	public static int polygonRunsClockwise(double[] latLonZ) {

		int numP = latLonZ.length/3;
		if ( numP < 3 ) return 0;

		double z = 0.0;
		for ( int P = 0; P < numP; ++P ) {
			// The modulo pairs the last point with the first. If the ring already repeats its
			// first point, that pair adds a zero term, so open and closed rings give the same sum.
			int nextP = (P+1) % numP;   // next point
			z += latLonZ[P*3+1] * latLonZ[nextP*3] - latLonZ[nextP*3+1] * latLonZ[P*3];
		}

		// A positive sum maps to -1 and a negative sum to 1.
		return (z>0.0?-1:(z<0.0?1:0));

	}

	/**
	 * Clips triangles until the rest is convex. Each pass scans every vertex; a vertex counts as
	 * an ear when its turn is not left (cross <= 0) and no other vertex lies strictly inside its
	 * triangle. Of all ears, the one whose longest edge is shortest is emitted as a closed 4-point
	 * triangle and removed from the ring. The loop stops when no vertex turns left, when no ear
	 * exists, or when three points remain; the remainder is emitted last. So a ring whose every
	 * vertex turns left comes back whole as one piece.
	 */
	public static List<MapDisplayObjectPolygon> createConvexPolygon(MapDisplayObjectPolygon o) {

		int numP = o.latLonZ.length/3;
		// A last point equal to the first, at 1e-7 degree resolution, is a closing duplicate and
		// is dropped so the working ring is open.
		if ( roundCoords(o.latLonZ[0]) == roundCoords(o.latLonZ[o.latLonZ.length-3]) &&
				roundCoords(o.latLonZ[1]) == roundCoords(o.latLonZ[o.latLonZ.length-2]) &&
				roundCoords(o.latLonZ[2]) == roundCoords(o.latLonZ[o.latLonZ.length-1]) ) {
			--numP;
		}

		// Working copies; llz and invisible shrink in place as vertices are removed, with numP
		// tracking their live length.
		double[] llz = new double[3*numP];
		for ( int j=0; j < 3*numP; j++) {
			llz[j] = o.latLonZ[j];
		}

		boolean[] invisible = new boolean[numP];
		for ( int j=0; j < numP; j++) {
			invisible[j] = o.pointStartsAnInvisibleLine[j];
		}

		List<MapDisplayObjectPolygon> convexPolygons = new ArrayList<MapDisplayObjectPolygon>();
		// One scale for the whole polygon, taken from the first vertex's latitude, so longitude
		// steps shrink toward the poles. At latitude 60 the factor is 0.5, so 1 degree of
		// longitude counts as 0.5 degrees of latitude in all lengths and cross products below.
		double centerGridSizeXReduction = Math.abs( Math.cos( llz[0] * Math.PI / 180.0 ) );
		while ( numP > 3 ) {
			int lower = 0;
			int upper = 0;
			double minLongestEdgeLen2 = Double.MAX_VALUE;
			int bestI = -1;
			boolean isConvex = true;

			for ( int i = 0; i < numP; ++i ) {
				// Neighbours wrap around the open ring: for i = 0, lower is numP-1; for i =
				// numP-1, upper is 0.
				lower = (i-1);
				if ( lower < 0 ) lower += numP;
				upper = (i+1);
				if ( upper >= numP ) upper -= numP;
				double lat0 = llz[lower*3];
				double lon0 = llz[lower*3+1];
				double lat1 = llz[i*3];
				double lon1 = llz[i*3+1];
				double lat2 = llz[upper*3];
				double lon2 = llz[upper*3+1];
				double dx0 = (lon1 - lon0) * centerGridSizeXReduction;
				double dy0 = (lat1 - lat0);
				double dx1 = (lon2 - lon1) * centerGridSizeXReduction;
				double dy1 = (lat2 - lat1);
				// z of the cross product of the edge into i and the edge out of i. Positive is a
				// left turn, which marks the ring as not convex and rules i out as an ear.
				double cross = dx0 * dy1 - dx1 * dy0;
				if ( cross > 0.0 ) {
					// Not convex
					isConvex = false;
				} else {
					// check if some other vertex is inside triangle lower i upper
					boolean ok = true;
					// The loop ends as soon as one vertex is found inside the triangle.
					for ( int j = 0; ok && j < numP; ++j ) {

						if ( j != lower && j != i && j != upper ) {
							double latP = llz[j*3];
							double lonP = llz[j*3+1];
							// Quick check for possible intersection:
							if ( (latP < lat0 && latP < lat1 && latP < lat2) ||
									(latP > lat0 && latP > lat1 && latP > lat2) ||
									(lonP < lon0 && lonP < lon1 && lonP < lon2) ||
									(lonP > lon0 && lonP > lon1 && lonP > lon2) ) {
								continue;
							}
							// Is vertex exactly equal to another one ?
							if ( roundCoords(latP) == roundCoords(lat0) && roundCoords(lonP) == roundCoords(lon0) ||
									roundCoords(latP) == roundCoords(lat1) && roundCoords(lonP) == roundCoords(lon1) ||
									roundCoords(latP) == roundCoords(lat2) && roundCoords(lonP) == roundCoords(lon2) )
								continue;

							// Barycentric test with lower as origin: v0 points to upper, v1 to i,
							// v2 to the tested point. For a point at the triangle's centroid, u =
							// v = 1/3 and u+v = 2/3 < 1, so the ear is rejected.
							double vx2 = (lonP - lon0) * centerGridSizeXReduction;
							double vy2 = (latP - lat0);
							double vx1 = (lon1 - lon0) * centerGridSizeXReduction;
							double vy1 = (lat1 - lat0);
							double vx0 = (lon2 - lon0) * centerGridSizeXReduction;
							double vy0 = (lat2 - lat0);
							double dot00 = vx0*vx0 + vy0*vy0;
							double dot01 = vx0*vx1 + vy0*vy1;
							double dot02 = vx0*vx2 + vy0*vy2;
							double dot11 = vx1*vx1 + vy1*vy1;
							double dot12 = vx1*vx2 + vy1*vy2;
							double invDenom = 1.0 / (dot00 * dot11 - dot01 * dot01);
							double u = (dot11 * dot02 - dot01 * dot12) * invDenom;
							double v = (dot00 * dot12 - dot01 * dot02) * invDenom;
							// Strict comparisons let points on an edge or at a corner pass without
							// blocking the ear.
							if ( u > 0.0 && v > 0.0 && u + v < 1.0 )
								ok = false;
						}

					}

					if ( ok ) {

						// Squared lengths of the ear's three sides in scaled units. The longest of
						// them is the score.
						double dx2 = (lon2 - lon0) * centerGridSizeXReduction;
						double dy2 = (lat2 - lat0);
						double l0 = dx0*dx0+dy0*dy0;
						double l1 = dx1*dx1+dy1*dy1;
						double l2 = dx2*dx2+dy2*dy2;

						double longestEdgeLen2 = Math.max(l0,Math.max(l1, l2));

						// Strict comparison, so on a tie the lower index keeps the win.
						if ( minLongestEdgeLen2 > longestEdgeLen2 ) {
							minLongestEdgeLen2 = longestEdgeLen2;
							bestI = i;
						}
					}
				}

			}
			// Both exits leave the rest of the ring to be emitted as the final piece.
			if ( isConvex || bestI == -1 ) break;

			// Now take the vertex with minimal longest edge and remove it from input and create output
			double[] tri = new double[12];
			boolean[] triInvisible = new boolean[4];
			for ( int i = 0; i < 3; ++i ) {
				// j takes bestI-1, bestI and bestI+1 with wraparound; for bestI = 0 the first
				// corner is vertex numP-1.
				int j = bestI+i-1;
				if ( j < 0 ) j += numP;
				else if ( j >= numP ) j -= numP;
				tri[3*i] = llz[3*j];
				tri[3*i+1] = llz[3*j+1];
				tri[3*i+2] = llz[3*j+2];
				triInvisible[i] = invisible[j];
			}
			tri[9] = tri[0];
			tri[10] = tri[1];
			tri[11] = tri[2];
			// The third corner starts the edge back to the first corner, which is the cut through
			// the polygon, so that edge is flagged. The closing point's flag stays false.
			triInvisible[2] = true;

			// The constructor takes o's arrays, which are then swapped for the triangle's own.
			// Only the tile key, feature type, layer and name carry over.
			MapDisplayObjectPolygon triO = new MapDisplayObjectPolygon(o.tiledKey,o.latLonZ,o.pointStartsAnInvisibleLine,o.featureType,o.layer,o.name);
			triO.latLonZ = tri;
			triO.pointStartsAnInvisibleLine = triInvisible;
			convexPolygons.add(triO);

			// Remove bestI from input
			--numP;
			// Shift everything after bestI down by one point (three doubles) and one flag,
			// dropping the clipped vertex.
			for ( int j = 3*bestI; j < 3*numP; ++j ) llz[j] = llz[j+3];
			for ( int j = bestI; j < numP; ++j ) invisible[j] = invisible[j+1];
			// After the removal, the vertex before bestI starts the new edge across the cut, so
			// its flag is set. For bestI = 0 this is the new last vertex, numP-1.
			int iBeforeBestI = (bestI-1);
			if ( iBeforeBestI < 0 )
				iBeforeBestI += numP;
			else if ( iBeforeBestI >= numP )
				iBeforeBestI -= numP;
			invisible[iBeforeBestI] = true;

		}

		// Create last remaining convex polygon
		double[] tri = new double[numP*3+3];
		for ( int i = 0; i < numP*3; ++i ) tri[i] = llz[i];
		tri[numP*3] = tri[0];
		tri[numP*3+1] = tri[1];
		tri[numP*3+2] = tri[2];
		boolean[] triInvisible = new boolean[numP+1];
		for ( int j = 0; j < numP; ++j ) triInvisible[j] = invisible[j];



		MapDisplayObjectPolygon remainingO = new MapDisplayObjectPolygon(o.tiledKey,o.latLonZ,o.pointStartsAnInvisibleLine,o.featureType,o.layer,o.name);
		remainingO.latLonZ = tri;
		remainingO.pointStartsAnInvisibleLine = triInvisible;
		convexPolygons.add(remainingO);

		return convexPolygons;
	}

	/**
	 * Scales to units of 1e-7 degree and rounds to a long, so 12.34567891 becomes 123456789.
	 * Coordinates closer than that compare equal.
	 */
	private static long roundCoords(double d) {

		return Math.round(d * 1E07);

	}


	/**
	 * Uses only the first and last point of the object. It returns {Δlon, Δlat}: last minus first
	 * when the flag is true, first minus last when it is false.
	 */
	public static double[] getNormalVector(MapDisplayObject ptrObject, boolean bUseFromRefAsStart) {

		double[] dVectorOfLink = new double[2];

		if ( bUseFromRefAsStart ) {
			dVectorOfLink[0] = ptrObject.latLonZ[ptrObject.latLonZ.length-2] - ptrObject.latLonZ[1];
			dVectorOfLink[1] = ptrObject.latLonZ[ptrObject.latLonZ.length-3] - ptrObject.latLonZ[0];
		} else {
			dVectorOfLink[0] = ptrObject.latLonZ[1] - ptrObject.latLonZ[ptrObject.latLonZ.length-2];
			dVectorOfLink[1] = ptrObject.latLonZ[0] - ptrObject.latLonZ[ptrObject.latLonZ.length-3];
		}
		return dVectorOfLink;
	}



	/**
	 * Each later step runs only when the earlier ones returned true, through short-circuit &&.
	 * Step 1 always returns true and step 2 returns false on an empty list, so an empty list
	 * yields false and nothing is built. Step 3 throws on a dangling node and step 4 throws when a
	 * ring cannot be continued. The input list may gain new links and its links may be changed.
	 */
	public static boolean createPolygonOutOfUnsortedLinks(List<MapDisplayObjectCartoLink> listLinksToCarto, List<List<MapDisplayObject>> listMultiPolygons) throws Exception {

		boolean bRet = false;

		// 1. Check geometry on 180 degree longitude and correct them if necessary
		bRet = alignCartoLinksOn180DegreeLongitude(listLinksToCarto);

		// 2. Check geometry with 2D and 3D information
		bRet = (bRet && alignCartoLinksWithWrongZLevel(listLinksToCarto));

		// 3. Check if all node ids contains at least 2 link ids at each side
		bRet = (bRet && checkCartoLinkNodeIds(listLinksToCarto));

		// 4. Create sorted one-polygons
		bRet = (bRet && createPolygonsOutOfCartoLinks(listLinksToCarto, listMultiPolygons));
		return bRet;
	}



	/**
	 * For each meridian, collects the links with an endpoint on it and sorts them by that
	 * endpoint's latitude, highest first. Consecutive pairs (0,1), (2,3), … are then joined by a
	 * new two-point link between their meridian endpoints, unless some link already joins those
	 * two node ids in either direction. New link ids start at 1, are shared by both meridians, and
	 * rise only when a link is actually added.
	 */
	private static boolean alignCartoLinksOn180DegreeLongitude(List<MapDisplayObjectCartoLink> listLinks) {

		boolean bRet = true;
		int iNewLinkId = 1;

		if ( listLinks.size() > 0 ) {
			List<MapDisplayObjectCartoLink> listLinksOn179Degree = new ArrayList<MapDisplayObjectCartoLink>();
			List<MapDisplayObjectCartoLink> listLinksOnMinus179Degree = new ArrayList<MapDisplayObjectCartoLink>();
			for ( MapDisplayObjectCartoLink ptrLinkToExamine : listLinks ) {
				// Skipped: links lying on the +180 line itself, meaning two-point links with both
				// ends at 179.99999, or any link with both ends at 180.0.
				if ( (((ptrLinkToExamine.latLonZ[1] == m_dMaxLon1 || ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-2] == m_dMaxLon1) ||
						(ptrLinkToExamine.latLonZ[1] == m_dMaxLon2 || ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-2] == m_dMaxLon2)) &&
								((ptrLinkToExamine.latLonZ.length == 6 && ptrLinkToExamine.latLonZ[1] == m_dMaxLon1 && ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-2] == m_dMaxLon1) ||
										(ptrLinkToExamine.latLonZ[1] == m_dMaxLon2 && ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-2] == m_dMaxLon2))) )
					continue;
				// Any other link touching the +180 line at either end is collected.
				if ( (ptrLinkToExamine.latLonZ[1] == m_dMaxLon1 || ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-2] == m_dMaxLon1) ||
						(ptrLinkToExamine.latLonZ[1] == m_dMaxLon2 || ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-2] == m_dMaxLon2) ) { // on 180 degree
					listLinksOn179Degree.add(ptrLinkToExamine);
					// A link whose two ends both match the same constant is listed a second time.
					if ( (ptrLinkToExamine.latLonZ[1] == m_dMaxLon1 && ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-2] == m_dMaxLon1) ||
							(ptrLinkToExamine.latLonZ[1] == m_dMaxLon2 && ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-2] == m_dMaxLon2) ) {
						// Both point of this link lies on the 180 degree longitude
						listLinksOn179Degree.add(ptrLinkToExamine);
					}
				}
			}
			for ( MapDisplayObjectCartoLink ptrLinkToExamine : listLinks ) {
				if ( (((ptrLinkToExamine.latLonZ[1] == m_dMinLon1 || ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-2] == m_dMinLon1) ||
						(ptrLinkToExamine.latLonZ[1] == m_dMinLon2 || ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-2] == m_dMinLon2)) &&
								((ptrLinkToExamine.latLonZ.length == 6 && ptrLinkToExamine.latLonZ[1] == m_dMinLon1 && ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-2] == m_dMinLon1) ||
										(ptrLinkToExamine.latLonZ[1] == m_dMinLon2 && ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-2] == m_dMinLon2))) )
					continue;
				if ( (ptrLinkToExamine.latLonZ[1] == m_dMinLon1 || ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-2] == m_dMinLon1) ||
						(ptrLinkToExamine.latLonZ[1] == m_dMinLon2 || ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-2] == m_dMinLon2) ) { // on 180 degree
					listLinksOnMinus179Degree.add(ptrLinkToExamine);
					if ( (ptrLinkToExamine.latLonZ[1] == m_dMinLon1 && ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-2] == m_dMinLon1) ||
							(ptrLinkToExamine.latLonZ[1] == m_dMinLon2 && ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-2] == m_dMaxLon2) ) {
						// Both point of this link lies on the 180 degree longitude
						listLinksOnMinus179Degree.add(ptrLinkToExamine);
					}
				}
			}

			// Example: link A with first point (10, 180.0) and link B with last point (5, 180.0)
			// sort as A, B. The new link then gets ref node = B's non-ref node, non-ref node = A's
			// ref node, and points (5,180,zB),(10,180,zA).
			if ( listLinksOn179Degree.size() > 0 ) {
				// Sort each polygon link found
				Collections.sort(listLinksOn179Degree,COMPARATOR_180_DEGREE);

				// With an odd count, the last entry pairs with itself and goes to the same-id
				// branch.
				for ( int i = 0; i < listLinksOn179Degree.size(); i+=2 ) {
					MapDisplayObjectCartoLink ptrUpper = listLinksOn179Degree.get(i);
					MapDisplayObjectCartoLink ptrLower = null;
					if ( (i+1) != listLinksOn179Degree.size() )
						ptrLower = listLinksOn179Degree.get(i+1);
					else {
						// Special case: If this is a single link, attach it to itself
						ptrLower = listLinksOn179Degree.get(i);
					}
					MapDisplayObjectCartoLink ptrLinkToAdd = null;
					// Get reference and non reference node of attachment point
					boolean bUpperUseRefNode = false;
					boolean bLowerUseRefNode = false;
					// The meridian end is the first point (ref node) when its longitude is on the
					// line, and otherwise the last point (non-ref node). The comparator picks the
					// same end.
					if ( ptrUpper.getLinkId() != ptrLower.getLinkId() ) {
						ptrLinkToAdd = ptrUpper.copy();
						ptrLinkToAdd.latLonZ = null;

						if ( ptrUpper.latLonZ[1] == m_dMaxLon1 || ptrUpper.latLonZ[1] == m_dMaxLon2 )
							bUpperUseRefNode = true;

						if ( ptrLower.latLonZ[1] == m_dMaxLon1 || ptrLower.latLonZ[1] == m_dMaxLon2 )
							bLowerUseRefNode = true;

						// The new link runs from lower's meridian node to upper's meridian node.
						ptrLinkToAdd.setRefNodeId((bLowerUseRefNode?ptrLower.getRefNodeId():ptrLower.getNonRefNodeId()));
						ptrLinkToAdd.setNonRefNodeId((bUpperUseRefNode?ptrUpper.getRefNodeId():ptrUpper.getNonRefNodeId()));

					} else {
						ptrLinkToAdd = ptrUpper.copy();
						bLowerUseRefNode = true;
						bUpperUseRefNode = false;
					}

					// Attach both links with one link on the 180 degree longitude, if this is not yet done
					ptrLinkToAdd.setLinkId(iNewLinkId);
					// Duplicate test over the whole list, including links added earlier in this
					// method, on node ids only and ignoring direction.
					boolean bLinkAlreadyExists = false;
					for ( MapDisplayObjectCartoLink ptrLinkToCheck : listLinks ) {
						if ( (ptrLinkToCheck.getRefNodeId() == ptrLinkToAdd.getRefNodeId() && ptrLinkToCheck.getNonRefNodeId() == ptrLinkToAdd.getNonRefNodeId()) ||
								(ptrLinkToCheck.getNonRefNodeId() == ptrLinkToAdd.getRefNodeId() && ptrLinkToCheck.getRefNodeId() == ptrLinkToAdd.getNonRefNodeId()) ) {
							bLinkAlreadyExists = true;
							break;
						}
					}
					// The counter rises only for links actually added, so ids stay consecutive.
					if ( !bLinkAlreadyExists ) {
						++iNewLinkId;

						// Create geometry for both attachment points
						double[] dLatLonZ = {(bLowerUseRefNode ? ptrLower.latLonZ[0] : ptrLower.latLonZ[ptrLower.latLonZ.length-3]),
								(bLowerUseRefNode ? ptrLower.latLonZ[1] : ptrLower.latLonZ[ptrLower.latLonZ.length-2]),
								(bLowerUseRefNode ? ptrLower.latLonZ[2] : ptrLower.latLonZ[ptrLower.latLonZ.length-1]),
								(bUpperUseRefNode ? ptrUpper.latLonZ[0] : ptrUpper.latLonZ[ptrUpper.latLonZ.length-3]),
								(bUpperUseRefNode ? ptrUpper.latLonZ[1] : ptrUpper.latLonZ[ptrUpper.latLonZ.length-2]),
								(bUpperUseRefNode ? ptrUpper.latLonZ[2] : ptrUpper.latLonZ[ptrUpper.latLonZ.length-1])
						};
						ptrLinkToAdd.latLonZ = dLatLonZ;

						listLinks.add(ptrLinkToAdd);
					}
				}
			}
			// Same pairing as for +180, using the negative constants. New ids continue from the
			// same counter.
			if ( listLinksOnMinus179Degree.size() > 0 ) {
				// Sort each polygon link found
				Collections.sort(listLinksOnMinus179Degree,COMPARATOR_180_DEGREE);
				for ( int i = 0; i < listLinksOnMinus179Degree.size(); i+=2 ) {
					MapDisplayObjectCartoLink ptrUpper = listLinksOnMinus179Degree.get(i);
					MapDisplayObjectCartoLink ptrLower = null;
					if ( (i+1) != listLinksOnMinus179Degree.size() )
						ptrLower = listLinksOnMinus179Degree.get(i+1);
					else {
						// Special case: If this is a single link, attach it to itself
						ptrLower = listLinksOnMinus179Degree.get(i);
					}
					MapDisplayObjectCartoLink ptrLinkToAdd = null;

					// Get reference and non reference node of attachment point
					boolean bUpperUseRefNode = false;
					boolean bLowerUseRefNode = false;

					if ( ptrUpper.getLinkId() != ptrLower.getLinkId() ) {
						ptrLinkToAdd = ptrUpper.copy();
						ptrLinkToAdd.latLonZ = null;

						if ( ptrUpper.latLonZ[1] == m_dMinLon1 || ptrUpper.latLonZ[1] == m_dMinLon2 )
							bUpperUseRefNode = true;
						if ( ptrLower.latLonZ[1] == m_dMinLon1 || ptrLower.latLonZ[1] == m_dMinLon2 )
							bLowerUseRefNode = true;

						ptrLinkToAdd.setRefNodeId((bLowerUseRefNode ? ptrLower.getRefNodeId() : ptrLower.getNonRefNodeId()));
						ptrLinkToAdd.setNonRefNodeId((bUpperUseRefNode ? ptrUpper.getRefNodeId() : ptrUpper.getNonRefNodeId()));
					} else {
						ptrLinkToAdd = ptrUpper.copy();
						bLowerUseRefNode = true;
						bUpperUseRefNode = false;
					}

					// Attach both links with one link on the -180 degree longitude, if this is not yet done
					ptrLinkToAdd.setLinkId(iNewLinkId);
					boolean bLinkAlreadyExists = false;
					for ( MapDisplayObjectCartoLink ptrLinkToCheck : listLinks ) {
						if ( (ptrLinkToCheck.getRefNodeId() == ptrLinkToAdd.getRefNodeId() && ptrLinkToCheck.getNonRefNodeId() == ptrLinkToAdd.getNonRefNodeId()) ||
								(ptrLinkToCheck.getNonRefNodeId() == ptrLinkToAdd.getRefNodeId() && ptrLinkToCheck.getRefNodeId() == ptrLinkToAdd.getNonRefNodeId()) ) {
							bLinkAlreadyExists = true;
							break;
						}
					}
					if ( !bLinkAlreadyExists ) {
						++iNewLinkId;

						// Create geometry for both attachment points
						double[] dLatLonZ = {(bLowerUseRefNode ? ptrLower.latLonZ[0] : ptrLower.latLonZ[ptrLower.latLonZ.length-3]),
								(bLowerUseRefNode ? ptrLower.latLonZ[1] : ptrLower.latLonZ[ptrLower.latLonZ.length-2]),
								(bLowerUseRefNode ? ptrLower.latLonZ[2] : ptrLower.latLonZ[ptrLower.latLonZ.length-1]),
								(bUpperUseRefNode ? ptrUpper.latLonZ[0] : ptrUpper.latLonZ[ptrUpper.latLonZ.length-3]),
								(bUpperUseRefNode ? ptrUpper.latLonZ[1] : ptrUpper.latLonZ[ptrUpper.latLonZ.length-2]),
								(bUpperUseRefNode ? ptrUpper.latLonZ[2] : ptrUpper.latLonZ[ptrUpper.latLonZ.length-1])
						};
						ptrLinkToAdd.latLonZ = dLatLonZ;

						listLinks.add(ptrLinkToAdd);
					}
				}
			}
			listLinksOn179Degree = null;
			listLinksOnMinus179Degree = null;
		}

		return bRet;
	}



	/**
	 * Uses a nonzero z at a link end as the trigger. For each such end, it searches the other
	 * links, by link id, for an endpoint at exactly the same lat/lon. Where the two links share no
	 * node id yet, it copies that endpoint's node id onto this link's ref node (first point) or
	 * non-ref node (last point). The first matching link wins. It returns false only for an empty
	 * list.
	 */
	private static boolean alignCartoLinksWithWrongZLevel(List<MapDisplayObjectCartoLink> listLinksToCarto) {

		boolean bRet = false;
		if ( listLinksToCarto.size() > 0 ) {
			List<MapDisplayObjectCartoLink> listLinksWithWrongZLevel = new ArrayList<MapDisplayObjectCartoLink>();
			for ( MapDisplayObjectCartoLink ptrLinkToExamine : listLinksToCarto ) {
				// Only links with a nonzero z at either end are examined.
				if ( ptrLinkToExamine.latLonZ[2] != 0 || ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-1] != 0 )
					listLinksWithWrongZLevel.add(ptrLinkToExamine);
			}
			if ( listLinksWithWrongZLevel.size() > 0 ) {
				boolean bRefNodeMayNeedsAdaption = false;
				boolean bNonRefNodeMayNeedsAdaption = false;
				// Placeholders; the position is only read after the matching flag has been set for
				// the current link.
				double dLinkToExamineLat = -1;
				double dLinkToExamineLon = -1;
				for ( MapDisplayObjectCartoLink ptrLinkToExamine : listLinksWithWrongZLevel ) {
					if ( ptrLinkToExamine.latLonZ[2] != 0 ) {
						bRefNodeMayNeedsAdaption = true;
						dLinkToExamineLat = ptrLinkToExamine.latLonZ[0];
						dLinkToExamineLon = ptrLinkToExamine.latLonZ[1];
					}
					// Checks the candidate's first point before its last point, so a candidate
					// whose first point matches gives its ref node id.
					if ( bRefNodeMayNeedsAdaption ) {
						// Search for links with same coordinates but different node ids
						for ( MapDisplayObjectCartoLink ptrMatchingLink : listLinksToCarto ) {
							// A link is never matched against itself, judged by link id.
							if ( ptrMatchingLink.getLinkId() != ptrLinkToExamine.getLinkId() ) {
								if ( ptrMatchingLink.latLonZ[0] == dLinkToExamineLat && ptrMatchingLink.latLonZ[1] == dLinkToExamineLon ) {
									// Only take over the node id if the links do not share any node yet
									if ( ptrLinkToExamine.getRefNodeId() != ptrMatchingLink.getRefNodeId() && ptrLinkToExamine.getRefNodeId() != ptrMatchingLink.getNonRefNodeId() &&
											ptrLinkToExamine.getNonRefNodeId() != ptrMatchingLink.getRefNodeId() && ptrLinkToExamine.getNonRefNodeId() != ptrMatchingLink.getNonRefNodeId() ) {
										ptrLinkToExamine.setRefNodeId(ptrMatchingLink.getRefNodeId());
										break;
									}
								}
								if ( ptrMatchingLink.latLonZ[ptrMatchingLink.latLonZ.length-3] == dLinkToExamineLat &&
										ptrMatchingLink.latLonZ[ptrMatchingLink.latLonZ.length-2] == dLinkToExamineLon	) {
									// Only take over the node id if the links do not share any node yet
									if ( ptrLinkToExamine.getRefNodeId() != ptrMatchingLink.getRefNodeId() && ptrLinkToExamine.getRefNodeId() != ptrMatchingLink.getNonRefNodeId() &&
											ptrLinkToExamine.getNonRefNodeId() != ptrMatchingLink.getRefNodeId() && ptrLinkToExamine.getNonRefNodeId() != ptrMatchingLink.getNonRefNodeId() ) {
										ptrLinkToExamine.setRefNodeId(ptrMatchingLink.getNonRefNodeId());
										break;
									}
								}
							}
						}
					}

					// The non-ref pass runs after the ref pass, so its no-shared-node test already
					// sees a ref id changed just above.
					if ( ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-1] != 0 ) {
						bNonRefNodeMayNeedsAdaption = true;
						dLinkToExamineLat = ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-3];
						dLinkToExamineLon = ptrLinkToExamine.latLonZ[ptrLinkToExamine.latLonZ.length-2];
					}
					if ( bNonRefNodeMayNeedsAdaption ) {
						// Search for links with same coordinates but different node ids
						for ( MapDisplayObjectCartoLink ptrMatchingLink : listLinksToCarto ) {
							if ( ptrMatchingLink.getLinkId() != ptrLinkToExamine.getLinkId() ) {
								if ( ptrMatchingLink.latLonZ[0] == dLinkToExamineLat && ptrMatchingLink.latLonZ[1] == dLinkToExamineLon ) {
									// Only take over the node id if the links do not share any node yet
									if ( ptrLinkToExamine.getRefNodeId() != ptrMatchingLink.getRefNodeId() && ptrLinkToExamine.getRefNodeId() != ptrMatchingLink.getNonRefNodeId() &&
											ptrLinkToExamine.getNonRefNodeId() != ptrMatchingLink.getRefNodeId() && ptrLinkToExamine.getNonRefNodeId() != ptrMatchingLink.getNonRefNodeId() ) {
										ptrLinkToExamine.setNonRefNodeId(ptrMatchingLink.getRefNodeId());
										break;
									}
								}
								if ( ptrMatchingLink.latLonZ[ptrMatchingLink.latLonZ.length-3] == dLinkToExamineLat &&
										ptrMatchingLink.latLonZ[ptrMatchingLink.latLonZ.length-2] == dLinkToExamineLon	) {
									// Only take over the node id if the links do not share any node yet
									if ( ptrLinkToExamine.getRefNodeId() != ptrMatchingLink.getRefNodeId() && ptrLinkToExamine.getRefNodeId() != ptrMatchingLink.getNonRefNodeId() &&
											ptrLinkToExamine.getNonRefNodeId() != ptrMatchingLink.getRefNodeId() && ptrLinkToExamine.getNonRefNodeId() != ptrMatchingLink.getNonRefNodeId() ) {
										ptrLinkToExamine.setNonRefNodeId(ptrMatchingLink.getNonRefNodeId());
										break;
									}
								}
							}
						}
					}

					// Flags are reset per link so a trigger from one link does not carry to the
					// next.
					bRefNodeMayNeedsAdaption = false;
					bNonRefNodeMayNeedsAdaption = false;
				}
			}

			listLinksToCarto = null;
			listLinksWithWrongZLevel = null;
			bRet = true;
		}

		return bRet;
	}


	/**
	 * Counts, for every node id, the link ids ending there, with one entry per endpoint. Any node
	 * with fewer than two entries throws, naming that link and the first link's carto id. A single
	 * link whose ref and non-ref nodes are equal counts twice at its node and passes. An empty
	 * list returns true.
	 */
	private static boolean checkCartoLinkNodeIds(List<MapDisplayObjectCartoLink> listLinksToCarto) throws Exception {

		boolean bRet = true;
		if ( listLinksToCarto.size() > 0 ) {

			HashMap<Integer, List<Integer>> hashNodeIdsToLinks = new HashMap<Integer, List<Integer>>();

			// First check, if each node id has at least two links. If not, there is no chance to create small polygons
			for ( MapDisplayObjectCartoLink ptrLink : listLinksToCarto ) {
				if ( hashNodeIdsToLinks.containsKey(ptrLink.getRefNodeId()) ) {
					List<Integer> listLinkIdsToThisNodeId = hashNodeIdsToLinks.get(ptrLink.getRefNodeId());
					listLinkIdsToThisNodeId.add(ptrLink.getLinkId());
				} else {
					List<Integer> listLinkIdsToThisNodeId = new ArrayList<Integer>();
					listLinkIdsToThisNodeId.add(ptrLink.getLinkId());
					hashNodeIdsToLinks.put(ptrLink.getRefNodeId(), listLinkIdsToThisNodeId);
				}
				if ( hashNodeIdsToLinks.containsKey(ptrLink.getNonRefNodeId()) ) {
					List<Integer> listLinkIdsToThisNodeId = hashNodeIdsToLinks.get(ptrLink.getNonRefNodeId());
					listLinkIdsToThisNodeId.add(ptrLink.getLinkId());
				} else {
					List<Integer> listLinkIdsToThisNodeId = new ArrayList<Integer>();
					listLinkIdsToThisNodeId.add(ptrLink.getLinkId());
					hashNodeIdsToLinks.put(ptrLink.getNonRefNodeId(), listLinkIdsToThisNodeId);
				}
			}

			// And now check if the link amount is at least 2 for each node id. If not throw an exception, which can catch upstream properly
			Set<Integer> setNodeIds = hashNodeIdsToLinks.keySet();
			for ( Integer iNodeId : setNodeIds ) {
				List<Integer> listLinkIds = hashNodeIdsToLinks.get(iNodeId);
				// The map's iteration order decides which dangling node is reported when there are
				// several.
				if ( listLinkIds.size() < 2 )
					throw new Exception( "Error: LinkId "+ listLinkIds.get(0) + " from CartoID " + listLinksToCarto.get(0).cartoId +
							" is not connected to other links on both side. A closing" +
							" Polygon cannot be created - skip this Carto ID!");
			}

			listLinksToCarto = null;
			hashNodeIdsToLinks = null;
		}

		return bRet;
	}




	/**
	 * Builds node-to-links lookups, then grows one ring at a time. The last link's open end gives
	 * the next node, and the unused link there with the largest cross product is attached,
	 * reversed if it joins by its non-ref node. When the last link's open end equals the first
	 * link's start node, the ring is complete: its links leave the lookup and a copy of the ring
	 * is appended to listMultiPolygons. The loop ends when the lookup is empty.
	 */
	private static boolean createPolygonsOutOfCartoLinks(List<MapDisplayObjectCartoLink> listLinksToCarto, List<List<MapDisplayObject>> listMultiPolygons) throws Exception {

		if ( listLinksToCarto.size() == 0 )
			return false;

		int iInternalPolygonId = 0;
		List<MapDisplayObjectCartoLink> listTmpLinksToCarto = listLinksToCarto;

		// clustered links for finding, which start or end link to a specific ref or nonref node
		HashMap<Integer, List<MapDisplayObjectCartoLink>> hashNodeIdsWithConnectingLinks = new HashMap<Integer, List<MapDisplayObjectCartoLink>>();
		// A link is listed under both of its node ids; a link with equal ids appears twice in one
		// list.
		for ( MapDisplayObjectCartoLink ptrLink : listTmpLinksToCarto ) {
			if ( hashNodeIdsWithConnectingLinks.containsKey(ptrLink.getRefNodeId()) )
				hashNodeIdsWithConnectingLinks.get(ptrLink.getRefNodeId()).add(ptrLink);
			else {
				List<MapDisplayObjectCartoLink> listToAdd = new ArrayList<MapDisplayObjectCartoLink>();
				listToAdd.add(ptrLink);
				hashNodeIdsWithConnectingLinks.put(ptrLink.getRefNodeId(), listToAdd);
			}
			if ( hashNodeIdsWithConnectingLinks.containsKey(ptrLink.getNonRefNodeId()) )
				hashNodeIdsWithConnectingLinks.get(ptrLink.getNonRefNodeId()).add(ptrLink);
			else {
				List<MapDisplayObjectCartoLink> listToAdd = new ArrayList<MapDisplayObjectCartoLink>();
				listToAdd.add(ptrLink);
				hashNodeIdsWithConnectingLinks.put(ptrLink.getNonRefNodeId(), listToAdd);
			}
		}

		// bErrorCatched is set when an iteration attaches nothing and is acted on at the top of
		// the next iteration.
		boolean bPolyCreationFinished = false;
		boolean bErrorCatched = false;
		List<MapDisplayObjectCartoLink> listSortedOnePolygonLinks = new ArrayList<MapDisplayObjectCartoLink>();

		// While all links are not used for polygon creation, try to sort the links into polygons
		while ( !bPolyCreationFinished ) {

			boolean bNewPolyFound = false;
			int iLinkAttachedCount = 0;

			// Check if we have to catch a multi polygon problem until now
			if ( bErrorCatched ) {
				throw new Exception("Cause of Error during link sorting of Carto ID: "+listLinksToCarto.get(0).getCartoId() + " and internal Polygon ID: " +
						iInternalPolygonId + " - skipped this one. Note: this could also be a follow up error from previous skipped polygons.");
			}

			// The seed link is the first link of whichever node the HashMap iterates first, so the
			// start of each ring is not ordered.
			if ( listSortedOnePolygonLinks.size() == 0 ) {
				// choose first link
				listSortedOnePolygonLinks.add(hashNodeIdsWithConnectingLinks.entrySet().iterator().next().getValue().get(0));
				++iLinkAttachedCount;

				// special case: if a new created poly contains only one link test, if this could be already a completed polygon, with same reference and nonreference node id link
				if ( listSortedOnePolygonLinks.get(listSortedOnePolygonLinks.size()-1).getRefNodeId() == listSortedOnePolygonLinks.get(listSortedOnePolygonLinks.size()-1).getNonRefNodeId() ) {
					// found new poly
					bNewPolyFound = true;
				}

			} else {

				// The next node is the last link's non-ref node, or its ref node when the link is
				// flagged as attached by its non-ref side.
				int  iLinkInListNodeIdForNextElement = listSortedOnePolygonLinks.get(listSortedOnePolygonLinks.size()-1).getNonRefNodeId();
				boolean bNonRefNodeUsed = true;
				if ( listSortedOnePolygonLinks.get(listSortedOnePolygonLinks.size()-1).getNonRefNodeAttachedInList() ) {
					iLinkInListNodeIdForNextElement = listSortedOnePolygonLinks.get(listSortedOnePolygonLinks.size()-1).getRefNodeId();
					bNonRefNodeUsed = false;
				}

				MapDisplayObjectCartoLink ptrLinkToCheck = null;
				double dClockwiseOfLinkToCheck = 0;

				double[] dVectorOfLinkInList = {-1,-1};
				double[] dVectorOfLinkToCheck = {-1,-1};
				double dClockwise = -1;

				// Now find correct link to existing polygon of that specific carto
				for ( MapDisplayObjectCartoLink ptrLink : hashNodeIdsWithConnectingLinks.get(iLinkInListNodeIdForNextElement) ) {

					// skip, if it is a link already used in current list
					if ( listSortedOnePolygonLinks.contains(ptrLink) )
						continue;

					// Try to find the link, which is most to the right when going along the links. The
					// points of the last link, reversed or not, run to the shared node.
					dVectorOfLinkInList = Tesselator.getNormalVector(listSortedOnePolygonLinks.get(listSortedOnePolygonLinks.size()-1), true);

					// True when the candidate touches the shared node with its ref node. Either
					// way the candidate's vector below points away from the shared node.
					boolean bUseRefNode = false;
					if ( ptrLink.getRefNodeId() == (!bNonRefNodeUsed ? listSortedOnePolygonLinks.get(listSortedOnePolygonLinks.size()-1).getRefNodeId() : listSortedOnePolygonLinks.get(listSortedOnePolygonLinks.size()-1).getNonRefNodeId() )     )
						bUseRefNode = true;

					// calculate vector of actual link to check
					dVectorOfLinkToCheck = Tesselator.getNormalVector(ptrLink , bUseRefNode);

					// Index 0 is Δlon and 1 is Δlat, so this is x·y' − x'·y. Example: incoming
					// (1,0) (east) against a candidate (0,1) (north) gives 1, and against (0,-1)
					// (south) gives -1, so north wins.
					dClockwise = dVectorOfLinkInList[0]*dVectorOfLinkToCheck[1] - dVectorOfLinkToCheck[0]*dVectorOfLinkInList[1];  // vector product;
					// The first candidate is always taken, whatever its sign. A later one replaces
					// it only with a strictly larger product.
					if ( dClockwise > dClockwiseOfLinkToCheck || ptrLinkToCheck == null) {
						ptrLinkToCheck = ptrLink;
						dClockwiseOfLinkToCheck = dClockwise;
					}
				}

				// With no unused candidate, nothing is attached and the count stays 0.
				if ( ptrLinkToCheck != null ) {
					// When the first link is still alone, its flag is set so that its ref node
					// becomes the ring's start node in the closure check below.
					if ( iLinkInListNodeIdForNextElement == ptrLinkToCheck.getRefNodeId() ) {
						// First point already exists in this new polygon - simply add the link to the end of the list
						if ( listSortedOnePolygonLinks.size() == 1 && bNonRefNodeUsed ) {
							// Special case: The to be attached link is to the first link. If the first link uses its ref node, but the to be attached link will be attached with its ref node, turn the first link around
							listSortedOnePolygonLinks.get(0).setNonRefNodeAttachedInList(bNonRefNodeUsed);
						}
						listSortedOnePolygonLinks.add(ptrLinkToCheck);
						++iLinkAttachedCount;
					} else if ( iLinkInListNodeIdForNextElement == ptrLinkToCheck.getNonRefNodeId() ) {
						// Existing first point is the non reference node of the new link - change links to far end side and add to polygon
						if ( listSortedOnePolygonLinks.size() == 1 && bNonRefNodeUsed ) {
							// Special case: The to be attached link is to the first link. If the first link uses its ref node, but the to be attached link will be attached with its ref node, turn the first link around
							listSortedOnePolygonLinks.get(0).setNonRefNodeAttachedInList(bNonRefNodeUsed);
						}
						// Reversing the points makes the link's stored geometry run away from the
						// shared node. Node ids are not swapped; the flag records that the far end
						// is now the ref node. Three points p0,p1,p2 become p2,p1,p0.
						MapDisplayObjectCartoLink ptrLinkToAdd = ptrLinkToCheck;
						ptrLinkToAdd.setNonRefNodeAttachedInList(true);
						double[] dReversedLatLonZ = new double[ptrLinkToAdd.latLonZ.length];
						for ( int i = 0; i < (ptrLinkToAdd.latLonZ.length / 3); ++i ) {
							dReversedLatLonZ[i*3]   = ptrLinkToAdd.latLonZ[ptrLinkToAdd.latLonZ.length - i*3 - 3];
							dReversedLatLonZ[i*3+1] = ptrLinkToAdd.latLonZ[ptrLinkToAdd.latLonZ.length - i*3 - 2];
							dReversedLatLonZ[i*3+2] = ptrLinkToAdd.latLonZ[ptrLinkToAdd.latLonZ.length - i*3 - 1];
						}
						ptrLinkToAdd.latLonZ = dReversedLatLonZ;

						listSortedOnePolygonLinks.add(ptrLinkToAdd);
						++iLinkAttachedCount;
					}

					// The ring's start is the first link's non-ref node, or its ref node when
					// flagged. The ring's end is the last link's far end, found the same way.
					if ( listSortedOnePolygonLinks.size() > 1 ) {
						int iFirstLinkInListNodeId = listSortedOnePolygonLinks.get(0).getNonRefNodeId();
						if ( listSortedOnePolygonLinks.get(0).getNonRefNodeAttachedInList() )
							iFirstLinkInListNodeId = listSortedOnePolygonLinks.get(0).getRefNodeId();
						int iLastLinkInListNodeId = listSortedOnePolygonLinks.get(listSortedOnePolygonLinks.size()-1).getNonRefNodeId();
						if ( listSortedOnePolygonLinks.get(listSortedOnePolygonLinks.size()-1).getNonRefNodeAttachedInList() )
							iLastLinkInListNodeId = listSortedOnePolygonLinks.get(listSortedOnePolygonLinks.size()-1).getRefNodeId();

						if ( iFirstLinkInListNodeId == iLastLinkInListNodeId ) {

							// found new poly
							bNewPolyFound = true;
						}
					}
				}
			}
			// A single seed link with equal ref and non-ref nodes reaches here at once as a
			// one-link ring.
			if ( bNewPolyFound && !bErrorCatched ) {

				for ( MapDisplayObject ptrLinkToRemove : listSortedOnePolygonLinks ) {
					// Remove the just created one-polygon links from the node-helper-hash-map
					removeHelperLinkFromHashMap(ptrLinkToRemove, hashNodeIdsWithConnectingLinks, listLinksToCarto.get(0).getCartoId());
				}

				List<MapDisplayObject> listTmpSortedPoly = new ArrayList<MapDisplayObject>();
				for ( MapDisplayObject ptrLink : listSortedOnePolygonLinks )
					listTmpSortedPoly.add(ptrLink);

				listMultiPolygons.add(listTmpSortedPoly);
				listSortedOnePolygonLinks.clear();
				++iInternalPolygonId;
			}
			// Removing a ring's links drops nodes whose lists become empty, so an empty map means
			// every link has been placed.
			if ( hashNodeIdsWithConnectingLinks.size() == 0 ) {
				bPolyCreationFinished = true;
			}
			// If the map is already empty, the loop ends before the error is thrown.
			if ( iLinkAttachedCount == 0 ) {
				bErrorCatched = true;
			}
		}


		listSortedOnePolygonLinks = null;
		listTmpLinksToCarto = null;
		hashNodeIdsWithConnectingLinks = null;
		// True when the caller's list holds any ring, including rings it held before this call.
		return (listMultiPolygons.size() > 0);
	}

	/**
	 * Removes the entry with the same link id from the lists of both of the link's nodes, and
	 * drops a node key once its list is empty. For a link with equal ref and non-ref nodes, the
	 * two passes each remove one of its two copies.
	 */
	private static void removeHelperLinkFromHashMap(MapDisplayObject ptrLinkToRemove, HashMap<Integer, List<MapDisplayObjectCartoLink>> hashNodeIdsWithConnectingLinks, long lCartoId) {

		List<MapDisplayObjectCartoLink> listRefNodeLinks = hashNodeIdsWithConnectingLinks.get(((MapDisplayObjectCartoLink) ptrLinkToRemove).getRefNodeId());
		if ( listRefNodeLinks != null ) {
			MapDisplayObject ptrRemove = null;
			for ( MapDisplayObjectCartoLink ptrLinkToCheck : listRefNodeLinks ) {
				if ( ptrLinkToCheck.getLinkId() == ((MapDisplayObjectCartoLink) ptrLinkToRemove).getLinkId() ) {
					ptrRemove = ptrLinkToCheck;
					break;
				}
			}
			if ( ptrRemove != null )
				listRefNodeLinks.remove(ptrRemove);
		}
		// The key is dropped only after the list has been emptied, so a node still shared by other
		// links stays in the map.
		if ( listRefNodeLinks != null && listRefNodeLinks.size() == 0 )
			hashNodeIdsWithConnectingLinks.remove(((MapDisplayObjectCartoLink) ptrLinkToRemove).getRefNodeId());

		List<MapDisplayObjectCartoLink> listNonRefNodeLinks = hashNodeIdsWithConnectingLinks.get(((MapDisplayObjectCartoLink) ptrLinkToRemove).getNonRefNodeId());
		if ( listNonRefNodeLinks != null ) {
			MapDisplayObject ptrRemove = null;
			for ( MapDisplayObjectCartoLink ptrLinkToCheck : listNonRefNodeLinks ) {
				if ( ptrLinkToCheck.getLinkId() == ((MapDisplayObjectCartoLink) ptrLinkToRemove).getLinkId() ) {
					ptrRemove = ptrLinkToCheck;
					break;
				}
			}
			if ( ptrRemove != null )
				listNonRefNodeLinks.remove(ptrRemove);
		}
		if ( listNonRefNodeLinks != null && listNonRefNodeLinks.size() == 0 )
			hashNodeIdsWithConnectingLinks.remove(((MapDisplayObjectCartoLink) ptrLinkToRemove).getNonRefNodeId());
	}

	/**
	 * Takes each link's meridian end, which is the first point if its longitude equals any of the
	 * four constants and otherwise the last point, and orders links by that latitude.
	 */
	private static Comparator<MapDisplayObjectCartoLink> COMPARATOR_180_DEGREE = new Comparator<MapDisplayObjectCartoLink>() {
		public int compare(MapDisplayObjectCartoLink ptrObject1, MapDisplayObjectCartoLink ptrObject2) {
			boolean bObject1UseRefNode = false;
			if ( ptrObject1.latLonZ[1] == m_dMaxLon1 || ptrObject1.latLonZ[1] == m_dMinLon1 ||
					ptrObject1.latLonZ[1] == m_dMaxLon2 || ptrObject1.latLonZ[1] == m_dMinLon2 )
				bObject1UseRefNode = true;

			boolean bObject2UseRefNode = false;
			if ( ptrObject2.latLonZ[1] == m_dMaxLon1 || ptrObject2.latLonZ[1] == m_dMinLon1 ||
					ptrObject2.latLonZ[1] == m_dMaxLon2 || ptrObject2.latLonZ[1] == m_dMinLon2  )
				bObject2UseRefNode = true;

			// The arguments are swapped, so the order is descending: latitudes 10 and 5 give
			// compare(5,10) = -1, which puts the link at latitude 10 first.
			return Double.compare((bObject2UseRefNode ? ptrObject2.latLonZ[0] : ptrObject2.latLonZ[ptrObject2.latLonZ.length-3]),
					(bObject1UseRefNode ? ptrObject1.latLonZ[0] : ptrObject1.latLonZ[ptrObject1.latLonZ.length-3]));
		}
	};
}
