/*
 * Turns MapDisplayObject coordinate arrays, read as lat, lon, z triples, into WKT text for
 * polygons, points and line strings. Each method writes every coordinate as longitude then
 * latitude and returns null when it produced no usable geometry.
 */
package com.velvorix.rdf_psf_lite.util;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;

import java.util.List;

public final class WktUtil {
	/**
	 * Each non-empty inner list becomes one ring, with its links joined in list order; one outer
	 * entry yields POLYGON, more yield MULTIPOLYGON.
	 */
	public static String generateWktPolygonsString(List<List<MapDisplayObject>> listWithSortedLinkList) {
		StringBuilder strWktOfPoly = new StringBuilder();

		if (listWithSortedLinkList.size() > 1) {
			strWktOfPoly.append("MULTIPOLYGON (");
		} else if (listWithSortedLinkList.size() == 1) {
			strWktOfPoly.append("POLYGON ");
		}

		int iCount = 0;
		for (List<MapDisplayObject> listWithSortedLinks : listWithSortedLinkList) {
			if (listWithSortedLinks.size() > 0) {
				if (iCount > 0) strWktOfPoly.append(", ");
				strWktOfPoly.append("((");

				boolean bFirstCoordPair = true;
				// The last point carries over from one link to the next within a ring, so a link
				// starting where the previous one ended does not repeat that shared point.
				double dLastLat = -1;
				double dLastLon = -1;
				for (int iLinkCount = 0; iLinkCount < listWithSortedLinks.size(); iLinkCount++) {
					MapDisplayObject ptrLinkToProcess = listWithSortedLinks.get(iLinkCount);
					double[] dLatLonZ = ptrLinkToProcess.latLonZ;

					int iAppendCount = 0;
					for (int k = 0; k < dLatLonZ.length / 3; k++) {
						if (dLatLonZ[k * 3] == dLastLat && dLatLonZ[k * 3 + 1] == dLastLon) {
							// we don't want to add the same point twice
							dLastLat = dLatLonZ[k * 3];
							dLastLon = dLatLonZ[k * 3 + 1];
							// Skipped duplicates still count, so iAppendCount ends equal to the
							// link's number of triples.
							iAppendCount++;
						} else {
							dLastLat = dLatLonZ[k * 3];
							dLastLon = dLatLonZ[k * 3 + 1];

							if (!bFirstCoordPair) strWktOfPoly.append(", ");
							strWktOfPoly.append(dLatLonZ[k * 3 + 1] + " " + dLatLonZ[k * 3]);
							iAppendCount++;
							bFirstCoordPair = false;
						}
					}

					// A link holding exactly one triple makes the whole result null.
					if (iAppendCount == 1) {
						strWktOfPoly = null;
						return null;
					}

					dLatLonZ = null;
				}

				strWktOfPoly.append("))");
				iCount++;
			}
		}

		if (listWithSortedLinkList.size() > 1) {
			strWktOfPoly.append(")");
		}

		// Null covers an empty outer list and outer lists whose inner lists are all empty; for
		// example, two empty rings give MULTIPOLYGON ().
		if (strWktOfPoly.toString().equalsIgnoreCase("POLYGON ") || strWktOfPoly.toString().equalsIgnoreCase("MULTIPOLYGON ()") || strWktOfPoly.length() == 0) return null;
		else return strWktOfPoly.toString();
	}

	/**
	 * 
	 * @param ptrPoint
	 *            structure for particular point object
	 * @return string with wkt geometry
	 */
	public static String generateWktPointString(MapDisplayObject ptrPoint) {
		StringBuilder strWktOfPoint = new StringBuilder();

		// Only arrays of at most three values count as a point; for example, {52.5, 13.4, 0} gives
		// POINT (13.4 52.5).
		if (ptrPoint.latLonZ != null && ptrPoint.latLonZ.length > 0 && ptrPoint.latLonZ.length < 4) {
			strWktOfPoint.append("POINT (");
			strWktOfPoint.append(ptrPoint.latLonZ[1]);
			strWktOfPoint.append(" ");
			strWktOfPoint.append(ptrPoint.latLonZ[0]);
			strWktOfPoint.append(")");
		}

		return strWktOfPoint.length() > 0 ? strWktOfPoint.toString() : null;
	}

	/**
	 *
	 * @param ptrLine
	 *            structure for particular link object
	 * @return string with wkt geometry
	 */
	public static String generateWktLineString(MapDisplayObject ptrLine) {
		StringBuilder strWktOfLine = new StringBuilder();

		// More than five values means at least two triples, the minimum for a line.
		if (ptrLine.latLonZ != null && ptrLine.latLonZ.length > 5) {
			strWktOfLine.append("LINESTRING (");
			for (int i = 0; i < ptrLine.latLonZ.length / 3; i++) {
				if (i > 0) strWktOfLine.append(", ");
				strWktOfLine.append(ptrLine.latLonZ[i * 3 + 1]);
				strWktOfLine.append(" ");
				strWktOfLine.append(ptrLine.latLonZ[i * 3]);
			}
			strWktOfLine.append(")");
		}

		return strWktOfLine.length() > 0 ? strWktOfLine.toString() : null;
	}

}
