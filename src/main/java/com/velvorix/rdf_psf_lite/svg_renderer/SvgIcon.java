package com.velvorix.rdf_psf_lite.svg_renderer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Holds one icon definition and the sign texts it should replace.
 */
public class SvgIcon {
	public Element element;
	/**
	 * Filled by SignTemplate; never empty for icons it keeps.
	 */
	public List<String> replacementStrings = new ArrayList<String>();

	// The panel ID (e.g. "EXIT_C"), or null if the icon is global
	// (i.e. it should be replaced in all instances it occurs within the sign SVG)
	public String appliesOnlyToPanelId;

	public SvgIcon(Element element, String appliesOnlyToPanelId) {
		this.element = element;
		this.appliesOnlyToPanelId = appliesOnlyToPanelId;
	}
}
