/*
 * One input reference: its source id and index offset.
 */
package com.velvorix.rdf_psf_lite.three_d_objects.collada_loader;

public class Input {
	String source;
	int offset;
	public Input(String source, int offset) {
		this.source = source;
		this.offset = offset;
	}
}
