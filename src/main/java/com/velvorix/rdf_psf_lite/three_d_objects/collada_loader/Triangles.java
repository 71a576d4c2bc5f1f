/*
 * One triangles or vertices entry: inputs keyed by semantic, index text and largest input offset.
 */
package com.velvorix.rdf_psf_lite.three_d_objects.collada_loader;

import java.util.HashMap;
import java.util.Map;

public class Triangles {
	String id;
	String material;
	Map<String, Input> inputs = new HashMap<String, Input>();
	String coords;
	public int maxOffset;
	public Triangles(String id, String material) {
		this.id = id;
		this.material = material;
	}
}
