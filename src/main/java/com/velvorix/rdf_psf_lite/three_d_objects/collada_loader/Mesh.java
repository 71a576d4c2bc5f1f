/*
 * Collects a mesh's coordinate sources and its triangles and vertices entries; each add method
 * fills the most recently added entry.
 */
package com.velvorix.rdf_psf_lite.three_d_objects.collada_loader;

import java.util.ArrayList;
import java.util.List;

public class Mesh {
	public String id;
	// coord float lists
	public List<Source> sources = new ArrayList<Source>();
	List<Triangles> triangles = new ArrayList<Triangles>();
	public Mesh(String id) {
		this.id = id;
	}
	public void addSource(String id) {
		sources.add(new Source(id));
	}
	public void addCoords(String coordString) {
		sources.get(sources.size() - 1).coords = coordString;
	}
	public void addTriangles(String material) {
		triangles.add(new Triangles(null, material));
	}
	/**
	 * Vertices entries share the triangles list, told apart by having an id and no material.
	 */
	public void addVertices(String id) {
		triangles.add(new Triangles(id, null));
	}
	public void addTrianglesOrVerticesInput(String source, String semantic,
			String offsetS) {
		Triangles currTris = triangles.get(triangles.size() - 1);
		int offset = offsetS == null ? 0 : Integer.parseInt(offsetS); 
		// The leading '#' of the source reference is dropped; maxOffset keeps the largest offset
		// seen.
		currTris.inputs.put(semantic, new Input(source.substring(1), offset));
		if (offset >= currTris.maxOffset)
			currTris.maxOffset = offset;
	}
	public void addTrianglesCoordIndexes(String p) {
		triangles.get(triangles.size() - 1).coords = p;
	}
		
}
