package com.velvorix.rdf_psf_lite.svg_renderer;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObjectGJVLat_DestLink;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SvgSign {
	
	final static String SVG_NAMESPACE = "http://www.w3.org/2000/svg";
	final static String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";

	Element rootElement;
	List<SignPanel> panels = new ArrayList<SignPanel>();
	private Element signSvgRoot;
	private Element rootRect;
	Logger log;
	
	public Map map;
	
	
	/**
	 * Builds an empty SVG document: a grey background rect followed by a g that panels are placed
	 * in, shifted by 10 on both axes.
	 */
	public SvgSign( Map map, Logger log ) throws Exception {
		this.map = map;
		this.log = log;
		this.panels = new ArrayList<SignPanel>();
		
		DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();

		Document signSVGDoc = impl.createDocument( SVG_NAMESPACE, "svg", null);
		this.signSvgRoot = signSVGDoc.getDocumentElement();
		this.rootRect = signSVGDoc.createElementNS(SVG_NAMESPACE, "rect");
		this.rootRect.setAttributeNS(null, "x", "0");
		this.rootRect.setAttributeNS(null, "y", "0");
		this.rootRect.setAttributeNS(null, "fill", "#ccc");
		this.signSvgRoot.appendChild(this.rootRect);

		this.rootElement = signSVGDoc.createElementNS(SVG_NAMESPACE, "g");
		this.rootElement.setAttributeNS(null, "id", "dummy");
		this.rootElement.setAttributeNS(null, "transform", "translate(10,10)");
		// The reference returned by appendChild is kept so later code works on the node that is
		// part of the document.
		this.rootElement = (Element) this.signSvgRoot.appendChild(this.rootElement);
	}

	/**
	 * The rect gets the same size so the grey background covers the whole sign.
	 */
	public void setSize(float width, float height) {
		this.signSvgRoot.setAttributeNS(null, "width", Float.toString(width));
		this.signSvgRoot.setAttributeNS(null, "height", Float.toString(height));
		this.rootRect.setAttributeNS(null, "width", Float.toString(width));
		this.rootRect.setAttributeNS(null, "height", Float.toString(height));
	}
	
	
	
	/**
	 * Write xml structure of the given element into console
	 * 
	 * @param e
	 */
	public static void debugSvgXml( Node e ) {

		// instantiate transformer factory to serialize the generated DOM
		// object into plain xml
		TransformerFactory tFactory = TransformerFactory.newInstance();
		try {

			// instantiate the transformer itself
			Transformer transformer = tFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			// Create a DOM source from the given node and a new StreamResult,
			// which points to System.out
			DOMSource source = new DOMSource( e );
			StreamResult result = new StreamResult( System.out );

			// serialize the DOM model and show result
			transformer.transform( source, result );

		} catch (TransformerException ex) {
			Logger.getLogger(SvgSign.class).error(ex.getLocalizedMessage(), ex);
		}
	}

	
	/**
	 * Rewrites destLink.gms_template in place for some countries, so the change stays on the link
	 * for all later use.
	 */
	public void addPanelForDestination(MapObjectGJVLat_DestLink destLink, SignTemplate signTemplate) throws Exception {

		// For certain countries and sign conditions, the given template ID is replaced
		// by another template that better represents how the sign should be displayed.
		String country = destLink.parent.iso_country_code;
		// The checks run in order and can chain, e.g. an FIN template that starts with "EXIT_"
		// always ends up as "EXIT_B".
		if ((country.equals("ARE") || country.equals("CAN") || country.equals("HUN") || country.equals("SVN"))
			&& destLink.gms_template != null && destLink.gms_template.startsWith("SON_")) {
			
			// templ.id is e.g. "SON_B_L" or "SON_A"; the char after "SON_" is the template variant
			char ab = destLink.gms_template.charAt(4);

			// Non-bifurcation ramp links are tested first; exit numbers decide only when that does
			// not match. A side other than L or R leaves the template unchanged.
			if(!destLink.bif && destLink.ramp && destLink.ca && destLink.side=='L') // left panel left lane
			{
				destLink.gms_template = "EXIT_" + ab + "_L";
			}
			else if(!destLink.bif && destLink.ramp && destLink.ca && destLink.side=='R') // right panel right lane
			{
				destLink.gms_template = "EXIT_" + ab + "_R";
			}
			else if(destLink.exitNumber!=null && !destLink.exitNumber.isEmpty() && destLink.side =='L')
			{
				destLink.gms_template = "EXIT_" + ab + "_L";
			}
			else if(destLink.exitNumber!=null && !destLink.exitNumber.isEmpty() && destLink.side =='R')
			{
				destLink.gms_template = "EXIT_" + ab + "_R";
			}
			
			
			
		}
		if ( country.equals("TWN") && destLink.gms_template != null && destLink.gms_template.startsWith("EXIT_B_") && destLink.exitNumber != null)
		{
			// Keeps the side suffix: "EXIT_B_L" becomes "EXIT_A_L".
			destLink.gms_template = "EXIT_A_" + destLink.gms_template.charAt(7);
		}
		if ( country.equals("SAU") && destLink.gms_template != null && destLink.gms_template.equals("SON_A") && destLink.exitNumber != null)
		{
			destLink.gms_template = "EXIT_A_R";
		}
		if ( country.equals("FIN")  && destLink.gms_template != null && destLink.gms_template.startsWith("EXIT_"))
		{
			destLink.gms_template = "EXIT_B";
		}
		
		
		// A null ID yields a panel without a root, which the layout code skips.
		String panelId = destLink.gms_template;

		SignPanel panel = null;
				
		// Panel root being null designates an empty signpost panel (e.g. for non-exit destination links)
		if(panelId == null)
		{
			log.info("Destination link " + destLink.dest_link_id + " has no sign panel");
			panel = new SignPanel( destLink, null, null, signTemplate, this );
		}
		else
		{
			// Find the <g> element that corresponds to the given panel ID (e.g. "EXIT_D2")
			
			log.info("Searching panel <g id=\"" + panelId + "\"> in template '" + signTemplate.filePath + "'...");

			Element e = null;
			// Only direct children of the template root are searched, so a panel g nested deeper
			// is not found.
			NodeList tplNodes = signTemplate.getDocumentElement().getChildNodes();
			for ( int i = 0; e == null && i < tplNodes.getLength(); i++ ) {
				// Skip over non-element nodes as well as elements with a different tag than <g>
				if ( tplNodes.item(i).getNodeType() == Node.ELEMENT_NODE ) {
					Element e2 = (Element) tplNodes.item(i);
					if (e2.getTagName().equals("g")) {
						String id = e2.getAttribute("id");
						if (id != null && id.equals(panelId))
							e = e2;
					}
				}
			}
			
			if (e == null) throw new Exception("<g id=\"" + panelId + "\"> not found in template " + signTemplate.filePath);

			// Clone the element
			Node panelRoot = e.cloneNode(true);

			panel = new SignPanel( destLink, panelId, panelRoot, signTemplate, this );
		}
		this.panels.add( panel );
	}

	/**
	 * Bubble sort with a restart after every swap: L sides come first, then R before M, and equal
	 * sides go by ascending dest_bearing.
	 */
	void sortPanelsLeftToRight() {
		// Sort panels left-to-right (panels are unsorted after we load the sign template)
		// TODO: this is not quite correct. We'd have to consider the (shape-point-) angle as well, but that would mean we have to have it for the unsorted panels
		boolean done = false;
		while (!done) {	
			done = true;
			for (int i = 0; done && i < this.panels.size() - 1; i++) {
				MapObjectGJVLat_DestLink l = this.panels.get(i).destLink;
				MapObjectGJVLat_DestLink r = this.panels.get(i+1).destLink;
				if (l.side != 'L' && r.side == 'L' || l.side == 'R' && r.side == 'M' || l.side == r.side && l.dest_bearing > r.dest_bearing) {
					// Swaps neighbors i and i+1.
					this.panels.add( i, this.panels.remove(i+1) );
					done = false;
				}
			}
		}
	}


	public Document getDocument() {
		return this.rootElement.getOwnerDocument();
	}


	/**
	 * Assumes every panel with a root has a non-null panelId and the file name is long enough;
	 * otherwise this throws.
	 */
	public int getLaneCount(SignPanel signPanel) {

		// The lane count is a single digit within the GJV file name; its position
		// depends on whether the left or the right lane count is needed

		
		boolean bothStraightOn = true;
		for (SignPanel p: this.panels)
			if ( p.panelRoot != null && ! p.panelId.startsWith("SON") )
				bothStraightOn = false;

		// SON panels and left BIF panels read the left lane digit, all others read the right one.
		boolean leftChar = signPanel.panelId.startsWith("SON") ||
				signPanel.panelId.startsWith("BIF") && signPanel.destLink.side == 'L';

		// If every panel with a root is SON, only the first panel reads the left digit.
		if(bothStraightOn)
		{
			leftChar = (signPanel == this.panels.get(0));
		}

		// With the prefix, e.g. "GJV_23..." gives 2 at index 4 for left and 3 at index 5 for
		// right.
		int charPos = leftChar ? 4 : 5;

		// File names without the "GJV_" prefix have the lane count 4 chars earlier
        String name = new File(signPanel.destLink.parent.gjvFilePath).getName();
        if ( ! name.startsWith("GJV_") )
        	charPos -= 4;

        return Integer.parseInt( name.substring(charPos, charPos+1) );
	}
}
