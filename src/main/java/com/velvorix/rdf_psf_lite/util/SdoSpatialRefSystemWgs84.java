/*
 * Reports the fixed ID 8307, while the name, well-known text, dimension, coordinate-system kind
 * and sameAs answers come from the library's predefined WGS84 reference, which is held in a field.
 */
package com.velvorix.rdf_psf_lite.util;

import oracle.sdoapi.sref.SRManager;
import oracle.sdoapi.sref.SpatialReference;

/**
 * WGS84 spatial reference (SRID 8307), delegating to SRManager.gcsWGS84.
 */
public class SdoSpatialRefSystemWgs84 implements SpatialReference {

	private static final long serialVersionUID = 1L;
	private SpatialReference wgs84 = SRManager.gcsWGS84;

	public int getID() {
		return 8307;
	}

	public String getName() {
		return wgs84.getName();
	}

	public String getWellKnowText() {
		return wgs84.getWellKnowText();
	}

	public int getDimension() {
		return wgs84.getDimension();
	}

	public boolean isGeographicCS() {
		return wgs84.isGeographicCS();
	}

	public boolean isProjectedCS() {
		return wgs84.isProjectedCS();
	}

	public boolean isNonEarthCS() {
		return wgs84.isNonEarthCS();
	}

	/**
	 * The delegate alone decides equality, so the fixed ID plays no part in it.
	 */
	public boolean sameAs(SpatialReference otherSR) {
		return wgs84.sameAs(otherSR);
	}
}
