/*
 * Holds the meshes parsed for one COLLADA geometry, identified by its id.
 */
package com.velvorix.rdf_psf_lite.three_d_objects.collada_loader;

import java.util.ArrayList;
import java.util.List;

public class Geometry {
	String geometryId;
	List<Mesh> meshes = new ArrayList<Mesh>();

	public Geometry(String geometryId) {
		this.geometryId = geometryId;
	}

	public void addMesh(Mesh mesh) {
		meshes.add(mesh);
	}
}
