package com.velvorix.rdf_psf_lite.svg_renderer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SignTemplate {
	
	/**
	 * Rows are {ISO country code, sign text, icon ID}; an icon ID can map to several texts for one
	 * country, and each matching row adds one replacement string.
	 */
	private static final String[][] iconReplaceText = {
		{"AUT", "FLUGHAFEN",	"ICON_AIRPORT"},
		{"AUT", "MAUT",			"ICON_TOLL"},
		{"BEL", "LUCHTHAVEN",	"ICON_AIRPORT"},
		{"DEU", "FLUGHAFEN",	"ICON_AIRPORT"},
		{"DEU", "MAUT",			"ICON_TOLL"},
		{"DEU", "INDUSTRIEGEBIET","ICON_INDUSTRIAL"},
		{"DNK", "LUFTHAVN",		"ICON_AIRPORT"},
		{"FIN", "FLYGPLATS",	"ICON_AIRPORT"},
		{"FRA", "AÉROPORT",		"ICON_AIRPORT"},
		{"FRA", "S.O.S",		"ICON_EMERGENCY"},
		{"FRA", "PÉAGE",		"ICON_TOLL"},
		{"FRA", "Z.I.",			"ICON_INDUSTRIAL"},
		{"GBR", "AIRPORT",		"ICON_AIRPORT"},
		{"GBR", "EMERGENCY",	"ICON_EMERGENCY"},
		{"GBR", "TOLL",			"ICON_TOLL"},
		{"MEX", "AEROPUERTO",	"ICON_AIRPORT"},
		{"NLD", "LUCHTHAVEN",	"ICON_AIRPORT"},
		{"NLD", "INDUSTRIETERREIN","ICON_INDUSTRIAL"},
		{"NOR", "LUFTHAVN",		"ICON_AIRPORT"}
	};

	// Absolute path of the template file (found in one of the root dirs)
	String filePath;
	private Node node;

	List<SvgIcon> iconElements;

	Logger log = Logger.getLogger(getClass());


	/**
	 * Throws if the file is in none of the root dirs, or if no "use" reference resolves.
	 */
	public SignTemplate(String[] fileRootDirs, String relativeFilePath, String isoCountryCode) throws Exception {
		
		log.debug("Loading SVG sign template " + relativeFilePath + "...");

		// Root dirs are tried in order and the first existing file wins, so an earlier dir shadows
		// later ones.
		for (String d: fileRootDirs) {
			File fullPath = new File(d + "/" + relativeFilePath);
			if (fullPath.exists()) {
				this.filePath = fullPath.getAbsolutePath();
				break;
			}
		}
		if (this.filePath == null) throw new Exception("GMS template file '" + relativeFilePath + " not found in root directories");

		String parser = XMLResourceDescriptor.getXMLParserClassName();
        SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser);
        // Everything below reads this parsed document, so it must be loaded before use tags are
        // resolved or icons are collected.
        this.node = f.createSVGDocument(new File(this.filePath).toURI().toString());

		// Use tags are resolved before the defs copy is taken, so icon defs already hold the
		// inlined groups.
		resolveUseTags(this.getDocumentElement(), this.node);

		// Only the direct children of the "defs" section are searched for ICON defs
		this.iconElements = new ArrayList<SvgIcon>();
		// This is a deep copy of the first defs element; a template without defs fails with a
		// NullPointerException here.
		NodeList nl = this.getDefsSection().getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) nl.item(i);
				String id = element.getAttribute("id");
				// Icon IDs are either global ("ICON_xyz") or scoped to one panel
				// ("EXIT_C.ICON_xyz").
				if (id.startsWith("ICON_") || id.contains(".ICON_")) {

					String iconNamePanelId = id.contains(".ICON_") ? id.substring(0, id.indexOf(".ICON_")) : null;
					SvgIcon icon = new SvgIcon((Element) element.cloneNode(true), iconNamePanelId);

					// Remove the panel ID prefix ("AAA.ICON_xyz" becomes "ICON_xyz"), if present
					String nameWithoutPanelId = id.contains(".ICON_") ? id.substring(id.indexOf(".ICON_") + 1) : id;

					for (String[] line: iconReplaceText) {
						if (line[0].equals(isoCountryCode) && line[2].equals(nameWithoutPanelId))
							icon.replacementStrings.add(line[1]);
					}
					
					// Icons with no replacement text for this country are dropped, so a country
					// without rows gets no icons.
					if (!icon.replacementStrings.isEmpty())
						this.iconElements.add(icon);
				}
			}
		}

		log.debug("Template loaded.");
	}


	/**
	 * Replaces every use element in the subtree with a deep copy of the g element whose id matches
	 * the href; throws if none matches.
	 */
	private void resolveUseTags(final Node documentRootNode, Node n) throws Exception {
		if (n.getNodeType() == Node.ELEMENT_NODE) {
			Element e = (Element) n;
			if (e.getTagName().equals("use")) {
				// The link refers to the element without the leading "#" (e.g. "#foo" will refer to "foo")

				String xlinkHref = e.getAttributeNS(SvgSign.XLINK_NAMESPACE, "href").substring(1);

				// Only g elements can be targets; a use pointing at any other element type throws
				// below.
				NodeList nl = ((Element)documentRootNode).getElementsByTagName("g");
				Element newE = null;
				for (int i = 0; newE == null && i < nl.getLength(); i++) {
					if ( nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
						Element referencedGElement = (Element) nl.item(i);
						if ( referencedGElement.getAttribute("id").equals(xlinkHref))
							// Each <use> tag can be resolved multiple times, so
							// we must clone the node to ensure that it
							// can be attached to multiple branches in the DOM tree
							newE = (Element) referencedGElement.cloneNode(true);
					}
				}

				if (newE == null) throw new Exception("Couldn't resolve reference '" + xlinkHref + "'");

				// Copy all non-xlink attributes from the <use> tag to the referenced (i.e. the cloned) element

				for (int j = 0; j < e.getAttributes().getLength(); j++) {
					Node a = e.getAttributes().item(j);
					// Attributes such as transform or class on the use tag override the same ones
					// on the copy.
					if (a.getNodeType() == Node.ATTRIBUTE_NODE && !a.getNodeName().contains("xlink"))
						newE.setAttributeNode((Attr) a.cloneNode(true));
				}

				// Overwrite/replace the current <use> node in-place
				n.getParentNode().replaceChild(newE, n);
				n = newE;
			}
		}

		// Recurse into the child nodes
		NodeList nl = n.getChildNodes();

		// After a replacement n is the inserted copy, so use tags nested inside it are resolved
		// as well.
		for (int i = 0; i < nl.getLength(); i++)
			resolveUseTags(documentRootNode, nl.item(i));
	}


	/**
	 * Returns a deep copy of the first font element, or null if the template has none.
	 */
	public Element getFontSection() {
		NodeList nl = this.getDocumentElement().getElementsByTagName("font");
		return nl.getLength() == 0 ? null : (Element) nl.item(0).cloneNode(true);
	}

	public Element getDefsSection() {
		return (Element) this.getDocumentElement().getElementsByTagName("defs").item(0).cloneNode(true);
	}
	
	public Element getDocumentElement() {
		return this.getDocument().getDocumentElement();
	}
	
	public Document getDocument() {
		if (this.node instanceof Document)
			return (Document) this.node;
		else
			return this.node.getOwnerDocument();
	}

	/**
	 * A value such as "300px" gives 300.0; a missing or non-numeric width throws
	 * NumberFormatException.
	 */
	public float getWidth() {
		return Float.parseFloat(this.getDocumentElement().getAttribute("width").replace("px", ""));
	}
	public float getHeight() {
		return Float.parseFloat(this.getDocumentElement().getAttribute("height").replace("px", ""));
	}

}
