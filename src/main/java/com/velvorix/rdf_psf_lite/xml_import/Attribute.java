package com.velvorix.rdf_psf_lite.xml_import;

/**
 * There is an object of this class for every pair of attribute name and value.
 */
public class Attribute {
	/**
	 * Package-private so the importer can set the value of each attribute while parsing.
	 */
	String name;
	String value;

	public Attribute(String name) {
		this.name = name;
	}
}
