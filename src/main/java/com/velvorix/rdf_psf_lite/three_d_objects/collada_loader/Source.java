/*
 * A named coordinate source with its raw coordinate text.
 */
package com.velvorix.rdf_psf_lite.three_d_objects.collada_loader;

public class Source {
	String id;
	String coords; 
	
	public Source(String id) {
		this.id = id;
	}
}
