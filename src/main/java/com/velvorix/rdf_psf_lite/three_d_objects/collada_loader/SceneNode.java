/*
 * Node data read from a scene: its id, geometry or node reference, matrix text and material
 * bindings.
 */
package com.velvorix.rdf_psf_lite.three_d_objects.collada_loader;

import java.util.HashMap;
import java.util.Map;

public class SceneNode {
	String nodeId;
	Map<String, String> instanceMaterialTarget = new HashMap<String, String>();
	String instanceGeometryUrl;
	public String matrix;
	public String instanceNodeUrl;
	
	public SceneNode(String nodeId) {
		this.nodeId = nodeId;
	}
}
