package com.velvorix.rdf_psf_lite.svg_renderer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlSvgLayouter {

	public static final short LAYOUT_ROW = 1; // This method arranges the children in a row
	public static final short LAYOUT_COLUMN = 2; // This method arranges the children in a column

	public static final short ALIGNMENT_START = 3; // This method packs the elements towards x=0 (or y=0)
	public static final short ALIGNMENT_MIDDLE = 4; // This method centers the child elements on x=0 (or y=0)
	public static final short ALIGNMENT_END = 5; // This method packs the elements towards negative x (or y)


	/**
	 * Arrange a set of XML elements horizontally or column-wise
	 * (e.g. to line up route shield sub-panels within a picto element)
	 * @param parentElement 
	 * @param layoutMode LAYOUT_ROW or LAYOUT_COLUMN
	 * @param alignment ALIGNMENT_START, ALIGNMENT_MIDDLE or ALIGNMENT_END
	 * @param dimension 
	 * @param spacing 
	 */
	public static void rearrangeElements(Element parentElement, short layoutMode, short alignment, float dimension, float spacing) {

		if (parentElement == null)
			return;

		// (the implementation is rather specific to my needs)

		NodeList nodes = parentElement.getChildNodes();
		List<Element> elements = new ArrayList<Element>();

		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
				elements.add((Element)nodes.item(i));

		if (elements.size() <= 1)
			return;

		// Index 0 is x and index 1 is y; layoutMode - 1 selects the axis, so only ROW and COLUMN
		// are valid modes.
		float[] t = { 0, 0 };

		if (alignment == ALIGNMENT_MIDDLE)
			t[layoutMode - 1] = - elements.size() * (dimension + spacing) / 2 + spacing / 2;

		for (int i = 0; i < elements.size(); i++) {
			// Shifts from the child's current transform rather than setting an absolute position.
			shiftPosition(elements.get(i), t);
			if (alignment == ALIGNMENT_END)
				t[layoutMode - 1] -= (dimension + spacing);
			else
				t[layoutMode - 1] += (dimension + spacing);
		}

	}


	/**
	 * Resize all panels to the height of the tallest panel
	 * @param panels 
	 */
	public static void adjustPanelHeights(List<SignPanel> panels) {

		float maxHeight = 0;

		for (int i = 0; i < panels.size(); i++)
			maxHeight = Math.max(maxHeight, panels.get(i).getHeight());

		for (int i = 0; i < panels.size(); i++)
			panels.get(i).resizePanelHeight(maxHeight - panels.get(i).getHeight());
	}


	public static void adjustPanelPositions(List<SignPanel> panels) {

		// All panels are lined up horizontally, separated by a fixed gap

		float[] t = { 0, 0 };

		for (int i = 0; i < panels.size(); i++) {

			Element e = (Element) panels.get(i).panelRoot;
			// Every transform is reset first; with a single panel it stays at the origin.
			if ( e != null ) setPosition(e, new float[] {0, 0});

			if (panels.size() <= 1) return;

			if ( e != null ) shiftPosition(e, t);
			// Panels without a root still take their width plus the fixed 10 unit gap.
			t[0] += panels.get(i).getWidth() + 10;
		}
	}


	public static void shiftPosition(Element element, float[] d) {
		float[] pos = getPosition(element);
		setPosition(element, new float[] { pos[0] + d[0], pos[1] + d[1] });
	}


	public static float[] getPosition(Element element) {
		String translation = element.getAttribute("transform");
		float[] t = { 0, 0 };
		if (!translation.isEmpty()) {
			// This code just reverses the operation of setPosition()
			translation = translation.replace("translate(", "").replace(")", "");
			// Accepts "translate(x y)" or "translate(x,y)"; any other transform, such as scale or
			// a one-value translate, throws.
			String[] trans = translation.split("[,\\s]{1,2}");
			t = new float[] { Float.parseFloat(trans[0]), Float.parseFloat(trans[1]) };
		}
		return t;
	}


	public static void setPosition(Element element, float[] t) {
		// Replaces the whole transform attribute, dropping any other transform that was on the
		// element.
		element.setAttribute("transform", "translate(" + t[0] + " " + t[1] + ")");
	}
}
