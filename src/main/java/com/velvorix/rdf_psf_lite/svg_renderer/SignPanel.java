/*
 * Turns one panel of an SVG sign template into a rendered panel for a destination link. layout()
 * first sets sizes and alignments from the link's country code and the panel id, then lifts the
 * sample row, shield and icon groups out of the template as clone sources. fillRows then appends
 * one cloned row per text element and one cloned shield per route number, looking up route types
 * in the database through the owning sign's map. After that the bounding rect is stretched for
 * extra lines, rows and shields are stacked through XmlSvgLayouter, and lane arrows are copied per
 * lane. Counters and templates filled early in layout are read by the later helpers, and layout
 * must run once before getHeight and getWidth report final sizes.
 */
package com.velvorix.rdf_psf_lite.svg_renderer;

import com.velvorix.rdf_psf_lite.map_object.MapObjectGJVLat_DestLink;
import com.velvorix.rdf_psf_lite.map_object.MapObjectGJVLat_DestLinkSignElement;
import com.velvorix.rdf_psf_lite.router.RouteSegment;

import static com.velvorix.rdf_psf_lite.svg_renderer.XmlSvgLayouter.ALIGNMENT_END;
import static com.velvorix.rdf_psf_lite.svg_renderer.XmlSvgLayouter.ALIGNMENT_MIDDLE;
import static com.velvorix.rdf_psf_lite.svg_renderer.XmlSvgLayouter.ALIGNMENT_START;
import static com.velvorix.rdf_psf_lite.svg_renderer.XmlSvgLayouter.LAYOUT_COLUMN;
import static com.velvorix.rdf_psf_lite.svg_renderer.XmlSvgLayouter.LAYOUT_ROW;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Manipulates a single sign panel. A panel is part/division of a sign template.
 * @see SignTemplate
 */
public class SignPanel {
	/**
	 * Instance constants passed to alignElementInRow: BEFORE puts the element left of the text,
	 * AFTER puts it right of the text, and WITHIN leaves both unshifted.
	 */
	public final short ICON_POSITION_BEFORE = 1;  //this is at the beginning of the text 
	public final short ICON_POSITION_AFTER = 2;
	public final short ICON_POSITION_WITHIN = 3;	

	private SvgSign sign;	
	private SignTemplate signTemplate;
	/**
	 * Supplies the sign elements, exit number and country; layout and its helpers change these
	 * elements' text, textType, entryType and isEnabled in place.
	 */
	MapObjectGJVLat_DestLink destLink;
	/**
	 * Three-letter ISO country code from destLink.parent; nearly every size, alignment and special
	 * case below branches on it.
	 */
	private String country;
	/**
	 * Prefix of every template group id looked up here; its prefixes and suffixes (SON, EXIT, BIF,
	 * _L, _R) also pick per-country alignment variants.
	 */
	String panelId;

	/**
	 * This is the actual panel root (the top-most g element).
	 */	
	Node panelRoot;
	
	private Element resizableRect; //the rectangle that determines and shows the panel's size, this can be enlarged if needed
	private Element rows;  //g element; wraps all child elements
	private Element rowToTpl;  //one row (=g element) is copied as ROW_TO to render a new line; sometimes there's a shield client under the row too
	private Element shields;
	private Element[] shieldToTpl = new Element[7]; //indexed by route type; the template for route shield, a fragment of svg, with the g id="panelId + .SHIELD_TO"
	private Element[] shieldBrTpl = new Element[7]; //~same as above, for the SHIELD_BR template
	
	/**
	 * The group found under ARROWS or ARROW_DIRECTION; replicateLaneArrows may swap it for a
	 * wrapper group holding one copy per lane.
	 */
	private Element laneArrows; //copied if multiple lanes are needed
	/**
	 * Caps both the number of text rows inserted and the line count used to grow the panel.
	 */
	private int maxRowsLimit = 99;
	private int panelHeightDesignedForLines = 3; //template's original height
	/**
	 * Gap between neighbouring lane arrows; replicateLaneArrows shrinks it when the arrows would
	 * not fit the panel width.
	 */
	private float laneArrowSpace = 50;
	private float laneArrowWidth = 20;
	/**
	 * When false, replicateLaneArrows is not called and the template's single arrow group stays as
	 * it is.
	 */
	private boolean multipleLaneArrows = true;
	private short shieldsLayout = LAYOUT_ROW;
	private short shieldsAlignment = ALIGNMENT_MIDDLE;
	private short rowsAlignment = ALIGNMENT_MIDDLE;
	private float lineHeight = 17;
	private float shieldDimension = 30;
	private float iconDimension = 15;
	/**
	 * Filled by layout from the sign elements: text elements count as lines (which drive panel
	 * growth) and route elements count as shields; rearrange may raise shieldCount when it clones
	 * shields.
	 */
	private int textLineCount = 0;
	private int shieldCount = 0;
	/**
	 * Text width is estimated as character count times this value because no font metrics are
	 * used, e.g. 20 characters × 7.5 = 150 units.
	 */
	private float assumedCharWidth = 7.5f;
	/**
	 * When true, removeLettersFromRouteNumber keeps only the digits of route numbers shown on
	 * shields.
	 */
	private boolean routeShieldsShowOnlyNumericPart;
	
	/**
	 * Only stores references and reads the country, so destLink and destLink.parent must be
	 * non-null; the template DOM is not touched until layout.
	 */
	public SignPanel(MapObjectGJVLat_DestLink destLink, String panelId, Node panelRootNode, SignTemplate signTemplate, SvgSign sign) throws Exception {
		super();
		this.destLink = destLink;
		this.panelId = panelId;
		this.panelRoot = panelRootNode;
		this.signTemplate = signTemplate;
		this.sign = sign;
		this.country = destLink.parent.iso_country_code;
	}

	
	/**
	 * Prepare the panel for the destination link.
	 * This can be called only once for a panel.
	 * All each of the subcomponents is manipulated, the text is filled in, the bounding rect resized afterwards.
	 * @param routeSegments		Route segments (in case Highlight on Route option is checked).
	 * @param highlightOnRoute	Highlight on Route option.
	 * @throws Exception
	 */
	void layout(RouteSegment[] routeSegments, boolean highlightOnRoute) throws Exception {
		// Without a root group there is nothing to fill; resizableRect stays null, so getHeight
		// and getWidth fall back to their fixed defaults.
		if (panelRoot == null)
			return;

		
		// Countries not listed keep the field initializers. Where a branch tests the panel id,
		// e.g. an ARE panel "EXIT_A_L" ends with "L", so its rows align to the end.
		if (country.equals("ARE")) {
			shieldDimension = 40;
			lineHeight = 25;
			rowsAlignment =	panelId.endsWith("L")? ALIGNMENT_END: (panelId.contains("SON") ? ALIGNMENT_MIDDLE: ALIGNMENT_START);
		} else if (country.equals("ARG")) {
			panelHeightDesignedForLines = 2;
		} else if (country.equals("AUT")) {
			lineHeight = 17;

			shieldDimension = 30;
			iconDimension = 15;
			
			panelHeightDesignedForLines = 3;
			shieldsLayout = LAYOUT_ROW;
			shieldsAlignment = panelId.endsWith("R") ? ALIGNMENT_END : ALIGNMENT_START;
			rowsAlignment = panelId.startsWith("BIF_A_L") ? ALIGNMENT_END : ALIGNMENT_START;
			multipleLaneArrows = false;
		} else if (country.equals("BEL")) {
			shieldsAlignment = ALIGNMENT_END;
		} else if (country.equals("BGR")) {
			panelHeightDesignedForLines = 1;
			rowsAlignment = panelId.contains("SON") ? ALIGNMENT_MIDDLE : ALIGNMENT_START;
			// BGR: SON panels lay shields out in a row, all others in a column.
			shieldsLayout = panelId.startsWith("SON") ? LAYOUT_ROW : LAYOUT_COLUMN;
			shieldDimension = 15;
		} else if (country.equals("BHR")) {
			multipleLaneArrows = false;
		} else if (country.equals("BRA")) {
			multipleLaneArrows = false;
		} else if (country.equals("CAN")) {
			routeShieldsShowOnlyNumericPart = true;
			panelHeightDesignedForLines = 2;
		} else if (country.equals("CHE")) {
			lineHeight = 17;
			shieldDimension = 30;
			iconDimension = 15;
			panelHeightDesignedForLines = 2;
			shieldsLayout = panelId.startsWith("BIF") ? LAYOUT_COLUMN : LAYOUT_ROW;
			shieldsAlignment = ALIGNMENT_MIDDLE;
			rowsAlignment = ALIGNMENT_MIDDLE;
		} else if (country.equals("CHL")) {
			routeShieldsShowOnlyNumericPart = true;
		} else if (country.equals("CZE")) {
			multipleLaneArrows = panelId.contains("SON");
		} else if (country.equals("DEU")) {
			lineHeight = 17;

			shieldDimension = 30;
			iconDimension = 15;
			
			panelHeightDesignedForLines = 3;
			shieldsLayout = LAYOUT_ROW;
			shieldsAlignment = panelId.endsWith("L") ? ALIGNMENT_END : (panelId.contains("SON") ? ALIGNMENT_MIDDLE: ALIGNMENT_START);
			rowsAlignment = ALIGNMENT_MIDDLE;
			laneArrowSpace = 25;
		} else if (country.equals("DNK")) {
			shieldsAlignment = panelId.contains("SON") ? ALIGNMENT_MIDDLE : ALIGNMENT_START;
			rowsAlignment = panelId.contains("SON") ? ALIGNMENT_MIDDLE : ALIGNMENT_START;
		} else if (country.equals("ESP")) {
			shieldsAlignment = ALIGNMENT_START;
			rowsAlignment = ALIGNMENT_MIDDLE;
			panelHeightDesignedForLines = 2;
		} else if (country.equals("FIN")) { 
			rowsAlignment = panelId.contains("SON") ? ALIGNMENT_MIDDLE : ALIGNMENT_START;
			multipleLaneArrows = panelId.contains("SON");
			laneArrowWidth = 10;
			laneArrowSpace = 30;
			shieldsAlignment = panelId.contains("SON") ? ALIGNMENT_MIDDLE : ALIGNMENT_START;
			panelHeightDesignedForLines = 2;
		} else if (country.equals("FRA")) {
			lineHeight = 17;
			
			shieldDimension = 30;
			iconDimension = 15;
			
			// FRA EXIT panels are designed for two lines, other panels for three.
			panelHeightDesignedForLines = panelId.startsWith("EXIT") ? 2 : 3;
			shieldsLayout = LAYOUT_ROW;
			shieldsAlignment = ALIGNMENT_MIDDLE;
			rowsAlignment = panelId.startsWith("EXIT") ? ALIGNMENT_START : ALIGNMENT_MIDDLE;
			multipleLaneArrows = panelId.contains("SON");
		} else if (country.equals("GBR")) {
			lineHeight = 20;
			iconDimension = 20;
			panelHeightDesignedForLines = 4;
			shieldsLayout = LAYOUT_COLUMN;
			shieldsAlignment = ALIGNMENT_START;
			shieldDimension = 20;
			rowsAlignment = panelId.endsWith("_L") ? ALIGNMENT_END : ALIGNMENT_START;
			assumedCharWidth = 6.5f;
			laneArrowWidth = 25;
			laneArrowSpace = 10;
			// GBR lines are merged before the counting below, so the counts see the merged list.
			if (destLink.signElements != null)
				prepareGbLines();
		} else if (country.equals("GRC")) {
			laneArrowWidth = 15;
			laneArrowSpace = 5;
			multipleLaneArrows = panelId.contains("SON");
			shieldsAlignment = ALIGNMENT_START;
			panelHeightDesignedForLines = panelId.equals("EXIT_A_R") ? 2 : 3;
		} else if (country.equals("HRV")) {
			panelHeightDesignedForLines = 1;
			multipleLaneArrows = false;
			rowsAlignment = panelId.equals("SON_A") ? ALIGNMENT_MIDDLE : ALIGNMENT_START;
			shieldsAlignment = panelId.equals("SON_A") ? ALIGNMENT_MIDDLE : ALIGNMENT_START;  
		} else if (country.equals("HUN")) {
			rowsAlignment = panelId.equals("SON_A") ? ALIGNMENT_MIDDLE : ALIGNMENT_START;
			shieldsAlignment = panelId.equals("SON_A") ? ALIGNMENT_MIDDLE : ALIGNMENT_START;
			panelHeightDesignedForLines = 2;
			multipleLaneArrows = panelId.contains("SON");
		} else if (country.equals("IND")) {
			multipleLaneArrows = false;
		} else if (country.equals("ITA")) {
			shieldsAlignment = ALIGNMENT_START;
			rowsAlignment = ALIGNMENT_MIDDLE;
		} else if (country.equals("KWT")) {
			multipleLaneArrows = panelId.contains("SON");
			routeShieldsShowOnlyNumericPart = true;
		} else if (country.equals("LTU")) {
			rowsAlignment = panelId.equals("SON_A") ? ALIGNMENT_MIDDLE : ALIGNMENT_START;
			shieldsAlignment = panelId.equals("SON_A") ? ALIGNMENT_MIDDLE : ALIGNMENT_START;  
			multipleLaneArrows = false;
		} else if (country.equals("LUX")) {
			shieldsAlignment = ALIGNMENT_MIDDLE;
			rowsAlignment = ALIGNMENT_MIDDLE;
			panelHeightDesignedForLines = 2;
		} else if (country.equals("MAR")) {
			multipleLaneArrows = panelId.contains("SON");
			rowsAlignment = panelId.endsWith("_L") ? ALIGNMENT_END : (panelId.endsWith("_R") ? ALIGNMENT_START : ALIGNMENT_MIDDLE);
		} else if (country.equals("MEX")) {
			rowsAlignment = panelId.endsWith("_L") ? ALIGNMENT_END : (panelId.endsWith("_R") ? ALIGNMENT_START : ALIGNMENT_MIDDLE);
			multipleLaneArrows = false;
			routeShieldsShowOnlyNumericPart = true;
			shieldsAlignment = ALIGNMENT_START;
		} else if (country.equals("NLD")) {
			lineHeight = 16;
			shieldDimension = 30;
			iconDimension = 25;
			panelHeightDesignedForLines = 3;
			laneArrowWidth = 26;
			shieldsLayout = LAYOUT_ROW;
			shieldsAlignment = panelId.startsWith("EXIT") ? ALIGNMENT_START: ALIGNMENT_MIDDLE;
			rowsAlignment = panelId.startsWith("EXIT") ? ALIGNMENT_START: ALIGNMENT_MIDDLE;	
			//set the entryType of R-type elements from the "E" prefix of their text
			if (destLink.signElements != null)
			for (MapObjectGJVLat_DestLinkSignElement line: destLink.signElements) {
				// For example "E19" gets entry type 'T' and so uses the TO shield template in
				// fillRows, while "A4" gets 'B' and uses the BR template.
				if (line.textType == 'R')
					line.entryType = line.text.startsWith("E") ? 'T' : 'B';
			}
		} else if (country.equals("NOR")) {
			rowsAlignment = panelId.equals("SON_A") ? ALIGNMENT_MIDDLE : ALIGNMENT_START;
		} else if (country.equals("POL")) {
			rowsAlignment = ALIGNMENT_START;
			multipleLaneArrows = panelId.contains("SON");
			laneArrowWidth = 10;
			laneArrowSpace = 10;
			shieldsAlignment = ALIGNMENT_START;
			panelHeightDesignedForLines = 3;
		} else if (country.equals("PRI")) {
			rowsAlignment = panelId.equals("EXIT_A_R") ? ALIGNMENT_START : ALIGNMENT_MIDDLE; 
			routeShieldsShowOnlyNumericPart = true;
		} else if (country.equals("PRT")) {
			panelHeightDesignedForLines = 2;
		} else if (country.equals("QAT")) {
			routeShieldsShowOnlyNumericPart = true;
		} else if (country.equals("ROU")) {
			rowsAlignment = panelId.equals("SON_A") ? ALIGNMENT_MIDDLE : ALIGNMENT_START;
		} else if (country.equals("RUS")) {
			lineHeight = 17;

			shieldDimension = 30;
			iconDimension = 15;
			
			panelHeightDesignedForLines = 3;
			shieldsLayout = LAYOUT_ROW;
			shieldsAlignment = ALIGNMENT_START;
			rowsAlignment = panelId.equals("SON_A") ? ALIGNMENT_MIDDLE : ALIGNMENT_START;
			multipleLaneArrows = false;
		} else if (country.equals("SAU")) {
			panelHeightDesignedForLines = panelId.equals("SON_A") ? 1 : 2;
			multipleLaneArrows = panelId.equals("SON_A");
		} else if (country.equals("SVK")) {
			panelHeightDesignedForLines = 3;
			multipleLaneArrows = false;
			shieldsAlignment = ALIGNMENT_START;
		} else if (country.equals("SVN")) {
			panelHeightDesignedForLines = 2;
		} else if (country.equals("SWE")) {
			laneArrowWidth = 10;
			laneArrowSpace = 12;
			rowsAlignment = panelId.startsWith("EXIT") ? ALIGNMENT_START : ALIGNMENT_MIDDLE;
		} else if (country.equals("TUR")) {
			shieldsAlignment = ALIGNMENT_START;
			laneArrowSpace = 17;
			laneArrowWidth = 18;
		} else if (country.equals("TWN")) {
			multipleLaneArrows = panelId.contains("SON");
			panelHeightDesignedForLines = 2;
		} else if (country.equals("UKR")) {
			multipleLaneArrows = false;
		} else if (country.equals("URY")) {
			multipleLaneArrows = false;
		} else if (country.equals("USA")) {
			lineHeight = 20;
			iconDimension = 20;
			panelHeightDesignedForLines = panelId.equals("SON_A") ? 4 : 2;
			shieldsLayout = LAYOUT_COLUMN;
			shieldsAlignment = ALIGNMENT_START;
			shieldDimension = 20;
			rowsAlignment = ALIGNMENT_MIDDLE;
			assumedCharWidth = 6.5f;
			laneArrowWidth = 25;
			laneArrowSpace = 10;
			routeShieldsShowOnlyNumericPart = true;
		}
		
		// Counting runs after the country tweaks above. Disabled elements are counted too, and
		// every non-'R' element counts as a text line.
		if (destLink.signElements != null) {
			//count how many sign lines are text or roadnrs
			for (MapObjectGJVLat_DestLinkSignElement line: destLink.signElements) {
				if (line.textType == 'R')
					++shieldCount;
				else
					++textLineCount;
			}
			// GBR counts shields as text lines too, so each one adds to the height growth below.
			if (country.equals("GBR"))
				textLineCount += shieldCount;
		}
		
		if (country.equals("TWN")) {	//Taiwan only: remove the text elements whose id ends with _1_2
			// Each pass searches again from panelRoot and removes one text element whose id ends
			// in "_1_2", until none is left.
			while (true) {
				Element te = getTextElementById(panelRoot, "_1_2", false, true); 
				if (te == null)
					break;
				te.getParentNode().removeChild(te);
			}
		}
		
		// The ROWS group must exist because it is dereferenced at once; the search matches the
		// exact id only.
		rows = getElementById(panelRoot, panelId + ".ROWS", false, false);
		//take the row template out of the ROWS subcomponent
		NodeList children = rows.getElementsByTagName("g");  // all children of different types
		// Stops at the first match. replace drops every "_1" in the id, e.g. "P.ROWS.ROW_TO_1"
		// becomes "P.ROWS.ROW_TO", so the template carries the base id to which
		// addDestinationLineElement later appends "_" plus the entry number.
		for (int j = 0; rowToTpl == null && j < children.getLength(); j++) {
			final Element c = (Element)children.item(j);
			String itemId = c.getAttribute("id");
			if (itemId.endsWith("ROW_TO_1")) {
				c.setAttribute("id", itemId.replace("_1", ""));
				rowToTpl = (Element) c.cloneNode(true);
				rows.removeChild(c);
			}
		}

		if (rowToTpl == null)
			throw new Exception("subgroup <g id=\"ROW_TO_1\"> not found under ROWS");

		//removes all ROW_TO_2 ...
		children = rows.getElementsByTagName("g");  // all children
		// Any g below ROWS whose id ends in "_2" (second sample rows and their parts) is dropped,
		// so only newly filled rows remain.
		for (int j = 0; j < children.getLength(); j++) {
			Element c = (Element)children.item(j);
			String itemId = c.getAttribute("id");
			if (itemId != null && itemId.endsWith("_2")) {
				c.getParentNode().removeChild(c);
				j--;	// the list is live: the next row has moved into place j
			}
		}
		{
			// for sign panel having shield inside a row; template contains SHIELD_(TO|BR)_ elements 
			Element row_shield_to_1 = getElementById(rowToTpl, panelId + ".ROWS.ROW_TO_1.SHIELDS.SHIELD_TO_", true, false);
			Element row_shield_br_1 = getElementById(rowToTpl, panelId + ".ROWS.ROW_TO_1.SHIELDS.SHIELD_BR_", true, false);
	
			// When the row template has both TO and BR shield variants, the BR one is dropped; the
			// next block does the same for shields placed directly under the row instead of under
			// a SHIELDS group.
			if (row_shield_to_1 != null && row_shield_br_1 != null) {
				// only _TO_ shield is used in row(s)
				row_shield_br_1.getParentNode().removeChild(row_shield_br_1);
			}
			
		}
		
		{
			// for sign panel having shield inside a row; template contains SHIELD_(TO|BR)_ elements 
			Element row_shield_to_1 = getElementById(rowToTpl, panelId + ".ROWS.ROW_TO_1.SHIELD_TO_", true, false);
			Element row_shield_br_1 = getElementById(rowToTpl, panelId + ".ROWS.ROW_TO_1.SHIELD_BR_", true, false);
	

			if (row_shield_to_1 != null && row_shield_br_1 != null) {
				// only _TO_ shield is used in row(s)
				row_shield_br_1.getParentNode().removeChild(row_shield_br_1);
			}
			
		}
		//remove a nested ROW_TO_2 from the row template
		Element row_to_2 = getElementById(rowToTpl, ".ROWS.ROW_TO_2", false, true); 
		
		if (row_to_2 != null) {
			row_to_2.getParentNode().removeChild(row_to_2);
		}
		
		//Find the rect that should play the role of bounding area,
		//as it will be resized when necessary
		Element e = (Element) rows.getParentNode();
		while (e.getElementsByTagName("g").getLength() == 0) {
			e = (Element) e.getParentNode();
		}
		resizableRect = (Element)e.getElementsByTagName("rect").item(0);
		
		//remove the ICONS group from the row template
		NodeList nl = rowToTpl.getElementsByTagName("g");
		// Only the first ".ICONS" group is removed (break); icons are added to each row later from
		// the sign template's icon list.
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("g")) {
				Element g = (Element) n;
				String n_id = g.getAttribute("id");
				if (n_id.endsWith(".ICONS")) {
					n.getParentNode().removeChild(n);
					break;
				}
			}
		}
		
		// Remove the standalone ICONS subcomponent completely
		e = getElementById(panelRoot, panelId + ".ICONS", false, false);
		if (e != null) {
			e.getParentNode().removeChild(e);
		}
		
		// Templates are collected and removed after the loop because the generic
		// SHIELDS.SHIELD_TO_1 fallback can match for several route types; the set holds it once,
		// and removing it inside the loop would hide it from later route types.
		Set<Node> shieldTemplatesToBeRemoved = new HashSet<Node>();
		
		// LUX uses the route-type-1 shields group as the container for all shields.
		if (country.equals("LUX")) {
			shields = getElementById(panelRoot, panelId + ".SHIELDS_RT1", false, false);
		} else {
			shields = getElementById(panelRoot, panelId + ".SHIELDS", false, false);
		}
		// Clears display attributes in the shields subtree so that hidden template parts become
		// visible; a null group is ignored.
		removeDisplayNone(shields);
		
		//take the shield template out of the SHIELDS subcomponent
		for (int routeType = 1; routeType < 6; routeType++) {
			e = getElementById(panelRoot, panelId + ".SHIELDS_RT" + routeType + ".SHIELD_TO_1", false, false);
			if (e == null)
				e = getElementById(panelRoot, panelId + ".SHIELDS.SHIELD_TO_1", false, false);
			if (e != null) {
				shieldToTpl[routeType] = (Element) e.cloneNode(true);
				shieldTemplatesToBeRemoved.add(e);
			}
			
			e = getElementById(panelRoot, panelId + ".SHIELDS_RT" + routeType + ".SHIELD_BR_1", false, false);
			
			if (e == null) {
				e = getElementById(panelRoot, panelId + ".SHIELDS.SHIELD_BR_1", false, false);
			}
			if (e != null) {
				shieldBrTpl[routeType] = (Element) e.cloneNode(true);
				shieldTemplatesToBeRemoved.add(e);
			}
		}
		
		//now remove the shield from template
		for (Node n: shieldTemplatesToBeRemoved) {
			n.getParentNode().removeChild(n);
		}
		
		Element shieldsDup = getElementById(panelRoot, panelId + ".SHIELDS_DUP", false, false);
		if (shieldsDup != null)
			shieldsDup.getParentNode().removeChild(shieldsDup);
		
		// Removes sample shields left in the template rows one at a time, matching ids that start
		// with either row prefix, until neither prefix matches.
		while (true) {
			Element shieldsInRow = getElementById(panelRoot, panelId + ".ROWS.ROW_TO_1.SHIELD", true, false);
			if (shieldsInRow == null)
				shieldsInRow = getElementById(panelRoot, panelId + ".ROWS.ROW_BR_1.SHIELD", true, false);
			
			if (shieldsInRow == null)
				break;
			shieldsInRow.getParentNode().removeChild(shieldsInRow);
		}

		
		{
			for (int routeType = 1; routeType < 6; routeType++) {	//overwrite SHIELD's references (to shapes) with deep copy of the sign template's definitions 
				
				// Types with no SHIELD_RT<n> definition in the defs section keep whatever shape
				// their template already holds.
				Element correctShieldTpl = getElementById(signTemplate.getDefsSection(), "SHIELD_RT" + routeType, false, false);
				if (correctShieldTpl == null)
					continue;
				
				// The placeholder is the first g whose id starts with "SHIELD_RT"; each template
				// gets its own clone of the definition.
				Element refToShield = shieldToTpl[routeType] == null ? null : getElementById(shieldToTpl[routeType], "SHIELD_RT", true, false);
				if (refToShield != null)
					refToShield.getParentNode().replaceChild(correctShieldTpl.cloneNode(true), refToShield);
				
				Element refBrShield = shieldBrTpl[routeType] == null ? null : getElementById(shieldBrTpl[routeType], "SHIELD_RT", true, false);
				if (refBrShield != null)
					refBrShield.getParentNode().replaceChild(correctShieldTpl.cloneNode(true), refBrShield);
			}
		}
		
		//find the lane arrows (ARROWS or ARROW_DIRECTION subcomponent)
		laneArrows = getElementById(panelRoot, panelId + ".ARROWS", false, false);
		if (laneArrows == null)
			laneArrows = getElementById(panelRoot, panelId + ".ARROW_DIRECTION", true, false);
		// Last fallback: any g whose id starts or ends with "ARROW_DIRECTION", whatever its panel
		// prefix.
		if (laneArrows == null)
			laneArrows = getElementById(panelRoot, "ARROW_DIRECTION", true, true);
		
		Element exit = getElementById(panelRoot, panelId + ".EXIT", false, false);
		
		// The exit number goes into the last text element of the EXIT group, so earlier text
		// elements keep their template content; a null or empty exit number removes the whole
		// group.
		if (exit != null) {
			if (destLink.exitNumber != null && !destLink.exitNumber.equals("")) {
				nl = exit.getElementsByTagName("text");
				nl.item(nl.getLength() - 1).setTextContent(destLink.exitNumber);
			} else {
				exit.getParentNode().removeChild(exit);
			}
		}
		
		// With no sign elements, ROWS stays empty and only the shared parts of the template are
		// laid out.
		if (destLink.signElements != null) {
			fillRows(signTemplate);
		}
		
		// For example, 5 text lines on a panel designed for 3 with lineHeight 17 grow the panel by
		// (5 − 3) × 17 = 34.
		if (Math.min(textLineCount, maxRowsLimit) > panelHeightDesignedForLines) {
			int maxLines = Math.min(textLineCount, maxRowsLimit);
			resizePanelHeight((maxLines - panelHeightDesignedForLines) * lineHeight);
		}
		// Rows and shields are arranged after the resize, and lane arrows last, because
		// replicateLaneArrows reads the final width and a laneArrowSpace that rearrange may have
		// changed.
		rearrange();
		if (multipleLaneArrows) {
			replicateLaneArrows();
		}
		
		//finally
		final double opacity = highlightOnRoute && routeSegments != null && RouteSegment.getLinkIndexInTheRoute(routeSegments, destLink.dest_link_id) == -1 ? 0.2 : 1.0;
		((Element) panelRoot).setAttribute("opacity", String.valueOf(opacity));
	}

	
	/**
	 * Depth-first search in document order that tests only g elements and descends only through g
	 * elements, so a g nested inside a non-g element is not found and the root itself is never
	 * tested. An id matches exactly, or by prefix or suffix when the flags allow it, and the first
	 * match is returned.
	 */
	private static Element getElementById(Node root, String id, boolean startWithIsOk, boolean endsWithIsOk) {
		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("g")) {
				String elementId = ((Element) n).getAttribute("id");
				if (elementId != null && (elementId.equals(id) || (startWithIsOk && elementId.startsWith(id)) || (endsWithIsOk && elementId.endsWith(id)))) {
					return (Element) n;
				}
				Element e = getElementById(n, id, startWithIsOk, endsWithIsOk);
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}
	
	/**
	 * Like getElementById, but it tests text elements and descends through every element, not just
	 * g.
	 */
	private static Element getTextElementById(Node root, String id, boolean startWithIsOk, boolean endsWithIsOk) {
		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				if (n.getNodeName().equals("text")) {
					String elementId = ((Element) n).getAttribute("id");
					if (elementId != null && (elementId.equals(id) || (startWithIsOk && elementId.startsWith(id)) || (endsWithIsOk && elementId.endsWith(id)))) {
						return (Element) n;
					}
				}
				Element e = getTextElementById(n, id, startWithIsOk, endsWithIsOk);
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}
	
	/**
	 * Looks at direct g children only, with exact id equality and no recursion.
	 */
	private static List<Element> getElementsById(Element parentElement, String id) {
		List<Element> elems = new ArrayList<Element>();
		NodeList nl = parentElement.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("g")) {
				String elementId = ((Element) n).getAttribute("id");
				if (elementId != null && elementId.equals(id)) {
					elems.add((Element) n);
				} 
			}
		}
		return elems;
	}

	//GBR: route numbers (except branch ones) are put in brackets and appended to the previous line
	//if it has the same entry number or if both are route numbers.
	private void prepareGbLines() {
		// Builds a merged list; lastTextLineIndex points at the last entry that later lines may be
		// appended to. Branch route numbers are copied unchanged, never merge, and never become a
		// merge target.
		ArrayList<MapObjectGJVLat_DestLinkSignElement> signLines = new ArrayList<MapObjectGJVLat_DestLinkSignElement>();
		
		boolean hasBranchId = false;
		int lastTextLineIndex = -1;
		
		for (int i = 0; i < destLink.signElements.size(); i++) {
			MapObjectGJVLat_DestLinkSignElement line = destLink.signElements.get(i);

			if (line.textType == 'R' && line.entryType == 'B') {
				hasBranchId = true;
				signLines.add(line);
				continue;
			}
			// Non-branch route numbers are bracketed unless they already start with "(".
			if (line.textType == 'R' && !line.text.startsWith("(")) {
				line.text = "(" + line.text + ")";
			}
			
			// Example: "(M1)" with entry 1 followed by "(A1)" with entry 2 are both route numbers,
			// so the text becomes "(M1) (A1)" and then "(M1, A1)". Merged elements are not added
			// to the new list.
			if (lastTextLineIndex >= 0 && (line.entryNumber == signLines.get(lastTextLineIndex).entryNumber
				|| (signLines.get(lastTextLineIndex).textType == 'R' && line.textType == 'R')) ) {
				signLines.get(lastTextLineIndex).text += " " + line.text;
				signLines.get(lastTextLineIndex).text = signLines.get(lastTextLineIndex).text.replace(") (", ", ");
				
			} else {
				signLines.add(line);
				lastTextLineIndex = signLines.size() - 1;
			}
		}
		
		// With no branch shield present, a leading TO route number is promoted to branch so that
		// fillRows draws it with the BR template and strips its brackets.
		if (!hasBranchId && signLines.size() > 0 && 
			signLines.get(0).entryType == 'T' && signLines.get(0).textType == 'R') {
			signLines.get(0).entryType = 'B';
		}
		
		// Replaces the link's list, so counting, fillRows and getNextLine all see the merged
		// lines.
		destLink.signElements = signLines;
	}

	private void rearrange() {
		// NLD and BGR exit panels centre their text rows vertically; everywhere else rows are
		// top-aligned.
		short textYAlignment = ALIGNMENT_START; 
		if ( (country.equals("NLD") || country.equals("BGR")) && panelId.startsWith("EXIT"))
			textYAlignment = ALIGNMENT_MIDDLE;
		XmlSvgLayouter.rearrangeElements(rows, LAYOUT_COLUMN, textYAlignment, lineHeight, 0);
		float shieldDimension1 = shieldDimension; 
		// DEU direction panels with more than one shield and more than one lane halve the shield
		// spacing and narrow the arrow gap to 5 before replicateLaneArrows reads it.
		if (country.equals("DEU") && panelId.startsWith("SON")) {
			if (shieldCount > 1 && getLaneCount() > 1) {
				laneArrowSpace = 5;
				shieldDimension1 = shieldDimension / 2;
			}
		} else if (country.equals("NLD") && panelId.startsWith("SON")) {
			// NLD direction panels: two shields over two lanes widen the arrow gap by 25.
			// Otherwise one shield over more than two lanes is cloned once per extra lane, e.g. 4
			// lanes give 2 clones with id suffixes "_0" and "_1", and shieldCount becomes 3.
			if (shieldCount == 2 && getLaneCount() == 2) {
				laneArrowSpace += 25;
			} else if (shields != null && shields.getElementsByTagName("g").getLength() > 0) {
				if (shieldCount == 1 && getLaneCount() > 2) {
					int diff = getLaneCount() - 2;
					for (int i = 0; i < diff; i++) {
						Element shieldElement = (Element)shields.getElementsByTagName("g").item(0).cloneNode(true);
						shieldElement.setAttribute("id", shieldElement.getAttribute("id") + "_" + new Integer(i).toString());
						shields.appendChild(shieldElement);
						++shieldCount;
					}
				}
				
				// When shield and lane counts have the same parity, the shields shift right by
				// laneArrowSpace − 13, e.g. 37 with the default gap of 50.
				if ((shieldCount % 2) == (getLaneCount() % 2)) {
					XmlSvgLayouter.shiftPosition(shields, new float[] { laneArrowSpace - 13, 0 });
				}
			}
		}
		XmlSvgLayouter.rearrangeElements(shields, shieldsLayout, shieldsAlignment, shieldDimension1, 2);
	}

	
	/**
	 * Reads the rect's current height, so it includes any growth from resizePanelHeight; 30 when
	 * no rect was found.
	 */
	float getHeight() {
		return resizableRect == null ? 30 : Float.parseFloat(resizableRect.getAttribute("height"));
	}
	
	/**
	 * BGR always reports 220, as does any panel without a bounding rect.
	 */
	float getWidth() {
		return resizableRect == null || country.equals("BGR")? 220 : Float.parseFloat(resizableRect.getAttribute("width"));
	}
	
	/**
	 * The space text may take in a row: the panel width less 135 for AUT and less 8 elsewhere;
	 * handleLongTextLines compresses text beyond it.
	 */
	private float getRowWidth() {
		if (country.equals("AUT")) {
			return getWidth() - 135;
		} else {
			return getWidth() - 8;
		}
	}
	
	/**
	 * in some cases it's not possible to render the panel without stretching it.
	 * This method takes care for that adjustment.
	 */
	void resizePanelHeight(float addedHeight) {
		// Grows the bounding rect and pushes down the parts anchored at the bottom: lane arrows
		// (not for FRA), shields for the listed countries, EXIT groups for CHE and SWE exit panels
		// and for GBR panels other than SON_A, and a divider line for PRT and SAU SON_A panels.
		if (panelId == null)
			return;
		if (resizableRect != null) {
			// The rect height must be numeric, e.g. "60" plus 34 is written back as "94.0".
			resizableRect.setAttribute("height", 
				new Float(addedHeight + Float.parseFloat(resizableRect.getAttribute("height"))).toString());
		}
		
		if (laneArrows != null && !country.equals("FRA")) {
			XmlSvgLayouter.shiftPosition(laneArrows, new float[] { 0, addedHeight });
		}
		if (country.equals("ARE") ||  
			country.equals("CZE") || country.equals("DEU") || country.equals("FIN") || country.equals("GRC") || 
			country.equals("HRV") || country.equals("ISR") || country.equals("NLD") || country.equals("SVK") || 
			country.equals("TUR")) {
			
			if (shields != null)
				XmlSvgLayouter.shiftPosition(shields, new float[] { 0, addedHeight });
		}		
		if ((country.equals("CHE") || country.equals("SWE")) && panelId.startsWith("EXIT")) {
			XmlSvgLayouter.shiftPosition(getElementById(panelRoot, panelId + ".EXIT", false, false), new float[] { 0, addedHeight });
		}
		if (country.equals("GBR"))
			if (!panelId.equals("SON_A")) {
			Element exitElem = getElementById(panelRoot, panelId + ".EXIT", false, false);
			if (exitElem != null)
				XmlSvgLayouter.shiftPosition(exitElem, new float[] { 0, addedHeight });
		}
		
		if ((country.equals("PRT") || country.equals("SAU")) && panelId.equals("SON_A")) {
			// Moves both end points of the first line element under the panel by the same amount.
			NodeList barElem = ((Element)panelRoot).getElementsByTagName("line");
			if (barElem.getLength() > 0) {
				Element line = (Element)barElem.item(0);
				line.setAttribute("y1", Float.toString(Float.parseFloat(line.getAttribute("y1")) + addedHeight));
				line.setAttribute("y2", Float.toString(Float.parseFloat(line.getAttribute("y2")) + addedHeight));
			}
				
		}
	}
	
	/**
	 * Add a row for each destination text or shield
	 */
	private void fillRows(SignTemplate signTemplate) throws Exception {
		// Only 'T' rows count toward maxRowsLimit; route shields are not capped.
		int textRowsInserted = 0;
		for (int i = 0; i < destLink.signElements.size(); i++) {
			final MapObjectGJVLat_DestLinkSignElement line = destLink.signElements.get(i);
			
			// Route elements that addRoadShieldsToRow has already placed into a row are disabled
			// and skipped here.
			if (!line.isEnabled || (line.textType == 'T' && textRowsInserted >= maxRowsLimit)) {
				continue;   //too many
			}
		 
			// FRA text that looks like a road number, e.g. "A6", "N118" or "D7 B", is switched to
			// 'R' and drawn as a shield.
			if (country.equals("FRA") && line.textType == 'T' && line.text.matches("^[AEND]{1}[0-9]{1,3}(\\s[A-Z]{1})?$")) {
				//text that looks like a road number is rendered as a route shield
				line.textType = 'R';
			}
			// GBR branch numbers lose the brackets added by prepareGbLines, e.g. "(M6)" becomes
			// "M6".
			if (country.equals("GBR") && line.entryType == 'B' && line.text.startsWith("(") && line.text.endsWith(")")) {
				line.text = line.text.substring(1, line.text.length() - 1);
			}
			// The row is appended to ROWS first so the later helpers work on an attached element.
			// Long-text handling runs last because icon replacement may have shortened the text.
			if (line.textType == 'T') {   // normally destinations go in rows
				++textRowsInserted;
				Element e = (Element) rowToTpl.cloneNode(true);
				addDestinationLineElement(rows, e, line.text, line.entryNumber);
				addRoadShieldsToRow(line, e, i, signTemplate);
				addReplacementIconsInRow(e, line, i, signTemplate.iconElements);
				handleLongTextLines(e, line, i);
			} else if (shields != null) {  // if 'R'
				
				// Looks up the full text first and retries with only its digits. When digit
				// stripping does not apply, the retry repeats the same lookup; an unresolved type
				// falls back to 1.
				int routeType = getRouteType(line.text, line.languageCode);
				if (routeType == -1) //try again with the letters removed from the route number
					routeType = getRouteType(removeLettersFromRouteNumber(line.text), line.languageCode);
				if (routeType == -1)
					routeType = 1;
			
				// Branch entries use the BR template and other entries the TO template; a missing
				// kind falls back to the other with a warning, and having neither aborts the
				// layout.
				Element tpl = line.entryType == 'B' ? shieldBrTpl[routeType] : shieldToTpl[routeType];
				if (tpl == null) {
					tpl = line.entryType == 'B' ? shieldToTpl[routeType] : shieldBrTpl[routeType];
					if (tpl != null)
						Logger.getLogger(getClass()).warn("'" + line.text + "'Sign template '" + panelId + "' has no route shield for routeType " + routeType + 
							(line.entryType == 'B' ? " Branch" : " Towards") +
							". Taking the other one: " + (line.entryType == 'T' ? "Branch" : "Towards"));
				}
				
				if (tpl == null)
					throw new Exception("'" + line.text + "'Sign template '" + panelId + "' has no matching route shields for routeType " + routeType + 
						(line.entryType == 'B' ? " Branch" : " Towards"));
				
				Element e = (Element) tpl.cloneNode(true);
				// These country rules recolour the first text element of the cloned shield for
				// specific route types.
				if (country.equals("QAT") && line.entryType == 'T' && routeType == 3) {
					//change TO shield text color to yellow
					Element te = (Element) e.getElementsByTagName("text").item(0); 
					te.setAttribute("fill", "#FCB821");
				}
				if (country.equals("CHL") && routeType == 2) {
					//change shield text color to white
					Element te = (Element) e.getElementsByTagName("text").item(0); 
					te.setAttribute("fill", "#FFFFFF");
				}
				if (country.equals("PRT") && routeType == 4) {
					//change shield text color to black
					Element te = (Element) e.getElementsByTagName("text").item(0); 
					te.setAttribute("fill", "#000000");
				}
				// The route type was looked up with the full text, but only the stripped text is
				// shown and stored back into the element, e.g. "US 101" becomes "101" when only
				// digits are kept.
				line.text = removeLettersFromRouteNumber(line.text);
				addDestinationLineElement(shields, e, line.text, line.entryNumber);
			}
		} 
	}

	/**
	 * Runs the same lookup twice with UNION ALL: once with the name as given and once with spaces
	 * removed, e.g. "A 1" and "A1". The first row wins; with no row it logs and returns −1.
	 * SQLException propagates to the caller.
	 */
	private int getRouteType(String roadName, String languageCode) throws SQLException {
		try (PreparedStatement statement = sign.map.prepareForAnyDB(
				"select route_type from rdf_road_name where name_type = 'B' and street_name = ? and language_code = ? and route_type is not null "
						+ "union all " 
						+ "select route_type from rdf_road_name where name_type = 'B' and street_name = ? and language_code = ? and route_type is not null")) {
			statement.setString(1, roadName);
			statement.setString(2, languageCode);
			statement.setString(3, roadName.replace(" ", ""));
			statement.setString(4, languageCode);
			
			try (ResultSet rs = statement.executeQuery()) {
				if (rs.next()) {
					return rs.getInt(1);
				} else {
					sign.log.error("Couldn't find route type for road number '" + roadName + "' with language code '" + languageCode + "'");
					return -1;
				}
			}
		}
	}
	
	/**
	 * Puts the neighbouring route numbers as shields into the text row.
	 */
	private void addRoadShieldsToRow(MapObjectGJVLat_DestLinkSignElement line, Element newTextLineElement, int index, SignTemplate signTemplate) throws Exception {
		// The row template's groups whose id contains "SHIELD" are lifted out as clone sources;
		// rows without them are returned unchanged.
		NodeList nl = newTextLineElement.getElementsByTagName("g");  
		if (nl.getLength() == 0) {
			return;
		}
		ArrayList<Element> shieldTpls = new ArrayList<Element>();
		for (int i = 0; i < nl.getLength(); i++) {
			Element n = (Element) nl.item(i);
			if (n.getAttribute("id").contains("SHIELD")) {
				shieldTpls.add((Element) n.cloneNode(true));
				n.getParentNode().removeChild(n);
			}
		}
		if (shieldTpls.isEmpty()) {
			return;
		}
		
		// Pass n asks getNextLine to step from index by −n, checking backward for branch numbers,
		// then backward for TO numbers, then forward the same way. Each placed number is disabled,
		// and the loop ends when no enabled route number is found in either direction.
		int incr = 1;
		while (true) {
			MapObjectGJVLat_DestLinkSignElement nextToRoadLine = getNextLine(index, 'R', 'B', -incr);
			if (nextToRoadLine == null || !nextToRoadLine.isEnabled) {
				nextToRoadLine = getNextLine(index, 'R', 'T', -incr);
			} 
			short position = ICON_POSITION_BEFORE;
			if (nextToRoadLine == null || !nextToRoadLine.isEnabled) {
				nextToRoadLine = getNextLine(index, 'R', 'B', incr);
				if (nextToRoadLine == null || !nextToRoadLine.isEnabled) {
					nextToRoadLine = getNextLine(index, 'R', 'T', incr);	
				}
				position = ICON_POSITION_AFTER;
			} 
			if (nextToRoadLine == null || !nextToRoadLine.isEnabled) {	
				return;
			}
			for (int i = 0; i < shieldTpls.size(); i++) {
				Element e = (Element) shieldTpls.get(i).cloneNode(true);
				
				// The route type is looked up per shield template and picks the matching shape
				// from the defs section; GBR numbers without a matching shape get a leading space
				// instead.
				int routeType = getRouteType(nextToRoadLine.text, nextToRoadLine.languageCode);
				
				Element correctShieldTpl = getElementById(signTemplate.getDefsSection(), "SHIELD_RT" + routeType, false, false);
				if (correctShieldTpl != null) {
					Element refToShield = getElementById(e, "SHIELD_RT", true, false);
					if (refToShield != null)
						refToShield.getParentNode().replaceChild(correctShieldTpl.cloneNode(true), refToShield);
				} else if (country.equals("GBR")) {
					nextToRoadLine.text = " " + nextToRoadLine.text;
				}
				nextToRoadLine.text = removeLettersFromRouteNumber(nextToRoadLine.text);
				
				addDestinationLineElement(newTextLineElement, e, nextToRoadLine.text, nextToRoadLine.entryNumber);
				handleLongTextLines(newTextLineElement, line, index);
				// Country rules override the side found by the search: these countries put shields
				// before the text whichever direction the number came from.
				if (country.equals("ARE") || country.equals("BEL") || country.equals("ESP") || country.equals("ITA") || 
					country.equals("MEX") || country.equals("POL") || country.equals("PRI") ||
					country.equals("USA")) {
					position = ICON_POSITION_BEFORE;
				} else if (country.equals("HUN")) {
					position = panelId.equals("SON_A") ? ICON_POSITION_AFTER : ICON_POSITION_BEFORE;
				} else if (country.equals("AUT") || country.equals("NLD") || country.equals("ROU") || country.equals("LUX")) {
					position = ICON_POSITION_AFTER;
				} else if (country.equals("LTU")) {
					position = ICON_POSITION_BEFORE;
				}
				// USA types 2 and 3 and PRI types 2 and 4 get black shield text; USA type-3 text
				// is also raised by 5.
				if (country.equals("USA") && (routeType == 2 || routeType == 3)) {
					Element te = (Element) e.getElementsByTagName("text").item(0); 
					te.setAttribute("fill", "#000000");
					if (routeType == 3)
						XmlSvgLayouter.shiftPosition(te, new float[] { 0, -5 });
				}
				if (country.equals("PRI") && (routeType == 2 || routeType == 4)) {
					Element te = (Element) e.getElementsByTagName("text").item(0); 
					te.setAttribute("fill", "#000000");
				}
				
				// Aligns the shield as if it were the first one; the shift below then moves the
				// n-th one further out, e.g. with shieldDimension 30 the third pass shifts a
				// BEFORE shield by −2 × 33 = −66.
				alignElementInRow(newTextLineElement, e, position, shieldDimension, false);
				// each further route number goes beside the shields placed before it
				XmlSvgLayouter.shiftPosition(e, new float[] { (position == ICON_POSITION_BEFORE ? -1 : 1) * (incr - 1) * (shieldDimension + 3), 0 });
				// Disabled so fillRows does not draw it again as a standalone shield and later
				// searches skip it.
				nextToRoadLine.isEnabled = false;
			}
			++incr;
		}
	}
	
	private String removeLettersFromRouteNumber(String routeNr) {
		//strip the A86 to 86
		if (!routeShieldsShowOnlyNumericPart && !(country.equals("SVK") && routeNr.startsWith("D")))
			return routeNr;
		
		String r = "";
		for (int i = 0; i < routeNr.length(); i++) {
			if (Character.isDigit(routeNr.charAt(i)))
				r += routeNr.charAt(i);
		}
		return r;
	}
	
	/**
	 * Starts at startindex itself and steps by increment while inside the list; a 0 for textType
	 * or entryType matches any value, and disabled elements are skipped.
	 */
	private MapObjectGJVLat_DestLinkSignElement getNextLine(int startindex, char textType, char entryType, int increment) {
		for (int i = startindex; i < destLink.signElements.size() && i >= 0; i += increment) {
			if (destLink.signElements.get(i).isEnabled &&
				(textType == 0 || destLink.signElements.get(i).textType == textType) &&
				(entryType == 0 || destLink.signElements.get(i).entryType == entryType)) {
				return destLink.signElements.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Sets SVG textLength on the row's first text element when its estimated width exceeds the
	 * allowed width, so the renderer compresses it. Example outside GBR: width 220 gives a limit
	 * of 212, and 30 characters × 7.5 = 225 sets textLength to 212.0.
	 */
	private void handleLongTextLines(Element rowElement, MapObjectGJVLat_DestLinkSignElement line, int index) {
		if (country.equals("GBR")) {
			float maxWidth = getRowWidth();
			int brIds = 0;
			for (MapObjectGJVLat_DestLinkSignElement otherLine: destLink.signElements) {
				if (otherLine.textType == 'R' && otherLine.entryType == 'B') {
					++brIds;
					// GBR: the limit is recomputed, not accumulated, each time this holds, taking
					// 12 units per character of the line's text plus a fixed margin that depends
					// on whether the panel is an exit panel.
					if (line.entryNumber - brIds <= brIds) {
						maxWidth = getRowWidth() - 10 - line.text.length() * 12 + (panelId.contains("EXIT") ? 12 : 6);
					}
				}
			}
			// On the last element of a non-SON panel that shows an exit number, 30 more units are
			// kept free for it.
			if (index == destLink.signElements.size() - 1 &&
				!panelId.startsWith("SON") && destLink.exitNumber != null && !destLink.exitNumber.isEmpty()) {
					maxWidth -= 30;
			}
			
			// Each direct child group with id exactly "SHIELD" takes another iconDimension from
			// the limit.
			maxWidth -= getElementsById(rowElement, "SHIELD").size() * iconDimension;
			if (rowElement.getElementsByTagName("text").item(0).getTextContent().length() * assumedCharWidth > maxWidth) {
				((Element) rowElement.getElementsByTagName("text").item(0)).setAttributeNS(null, "textLength", new Float(maxWidth).toString());
			}
			
		} else if (rowElement.getElementsByTagName("text").item(0).getTextContent().length() * assumedCharWidth > getRowWidth()) {
			((Element) rowElement.getElementsByTagName("text").item(0)).setAttributeNS(null, "textLength", new Float(getRowWidth()).toString());
		}
	}
	
	/** Fills the template's first text and appends the template to the root element */
	private void addDestinationLineElement(Element rootElement, Element tplElement, String text, int entryNumber) {
		// A template without text elements is not appended, so nothing is added. Callers must pass
		// a fresh clone, because appending moves the element into the document.
		NodeList nl = tplElement.getElementsByTagName("text");
		if (nl.getLength() < 1)
			return;
		
		// MEX templates with two text elements drop the first, so the second receives the text.
		if (country.equals("MEX") && nl.getLength() == 2) {
			nl.item(0).getParentNode().removeChild(nl.item(0));	
			nl = tplElement.getElementsByTagName("text");
		}
		
		nl.item(0).setTextContent(text);
		// The entry number becomes an id suffix, e.g. "P.ROWS.ROW_TO" with entry 2 becomes
		// "P.ROWS.ROW_TO_2".
		tplElement.setAttribute("id", tplElement.getAttribute("id") + "_" + entryNumber);
		rootElement.appendChild(tplElement);
	}
	
	/**
	 * Replicates the lane arrow group for each lane.
	 */
	private void replicateLaneArrows() {
		if (laneArrows == null)
			return;
		short alignment = ALIGNMENT_MIDDLE;

		// These countries start the arrows at the left edge; all others centre them.
		if (country.equals("DNK") || country.equals("FIN") || country.equals("GBR") || country.equals("MAR") || country.equals("SWE"))
			alignment = ALIGNMENT_START;

		// A group without g children holds a single arrow. An emptied clone positioned at 0,0
		// takes its place and receives the original arrow as its first child, so copies below can
		// clone that child.
		if (laneArrows.getElementsByTagName("g").getLength() == 0) {
			// has single arrow now, and needs a wrapper element.
			final Element saveLaneArrows = laneArrows;
			final Element newLaneArrows = (Element)laneArrows.cloneNode(true);
			XmlSvgLayouter.setPosition(newLaneArrows, new float[] { 0, 0 });
			//now wipe the content
			while (newLaneArrows.hasChildNodes()) {
				newLaneArrows.removeChild(newLaneArrows.getFirstChild()); 
			}
			laneArrows.getParentNode().replaceChild(newLaneArrows, laneArrows);
			laneArrows = newLaneArrows;
			laneArrows.appendChild(saveLaneArrows);
		}
		final int lc = getLaneCount();
		// Example: 4 lanes, arrow width 20, gap 50 and panel width 220 need 80 + 250 = 330 > 220,
		// so the gap becomes (220 − 80) / 5 = 28.
		if (lc > 1 && lc * laneArrowWidth + (lc + 1) * laneArrowSpace > getWidth()) {
			// more lanes case; divide free space evenly across all lanes and their delimiters spaces
			laneArrowSpace = (getWidth() - lc * laneArrowWidth) / (lc + 1);
		}
		
		// Appends lane count − 1 clones of the first arrow group, giving one per lane.
		for (int i = 0; i < getLaneCount() - 1; i++) {
			laneArrows.appendChild(laneArrows.getElementsByTagName("g").item(0).cloneNode(true));
		}
		XmlSvgLayouter.rearrangeElements(laneArrows, LAYOUT_ROW, alignment, laneArrowWidth, laneArrowSpace);
	}
	
	/**
	 * @param signTemplateIconElements - icons with appliesOnlyToPanelId == null are common to all panels.
	 * Icons with appliesOnlyToPanelId != null but equal to this.panelId are specific to this panel.
	 */
	private Element addReplacementIconsInRow(Element rowElement, MapObjectGJVLat_DestLinkSignElement line, int index, List<SvgIcon> signTemplateIconElements) {
		// Works on the uppercased text. Example with keyword "AIRPORT": "Airport Heathrow" puts
		// the icon before "Heathrow"; "Heathrow Airport" and "Heathrow (Airport)" put it after
		// "Heathrow"; an exact match keeps the text and places the icon by row alignment. The
		// shortened text carries over to later keywords, so one row can get several icons.
		String lineText = rowElement.getElementsByTagName("text").item(0).getTextContent();
		for (SvgIcon icon: signTemplateIconElements) {
			if (icon.appliesOnlyToPanelId != null && !panelId.equals(icon.appliesOnlyToPanelId))
				continue;
			
			for (String keyword: icon.replacementStrings) {
				if (keyword.length() == 0)
					continue;
				keyword = keyword.toUpperCase();
				short iconPosition = 0;
				if (lineText.toUpperCase().equals(keyword)) {
					iconPosition = rowsAlignment == ALIGNMENT_END ? ICON_POSITION_BEFORE : ICON_POSITION_AFTER;
				} else if (lineText.toUpperCase().startsWith(keyword + " ")) {
					iconPosition = ICON_POSITION_BEFORE;
					lineText = lineText.substring(keyword.length()).trim();
				} else if (lineText.toUpperCase().endsWith(" " + keyword)) {
					iconPosition = ICON_POSITION_AFTER;
					lineText = lineText.substring(0, lineText.length() - keyword.length()).trim();
				} else if (lineText.toUpperCase().contains(" " + keyword + " ")) {
					iconPosition = ICON_POSITION_AFTER;
					keyword = " " + keyword + " ";
					String firstText = lineText.substring(0, lineText.toUpperCase().indexOf(keyword));
					// The cut keeps the space that followed the keyword, e.g. "North Airport Road"
					// becomes "North" + " Road" = "North Road".
					String lastText = lineText.substring(lineText.toUpperCase().indexOf(keyword) + keyword.length() - 1);
					lineText = firstText + lastText;
				} else if (lineText.toUpperCase().endsWith("(" + keyword + ")")) {
					iconPosition = ICON_POSITION_AFTER;
					keyword = "(" + keyword + ")";
					lineText = lineText.substring(0, lineText.length() - keyword.length()).trim();
				} else {
					continue;
				}				
				Element iconElement = (Element)icon.element.cloneNode(true);
				rowElement.appendChild(iconElement);

				// The shortened text is written to both the row and the sign element so that later
				// width estimates use it.
				rowElement.getElementsByTagName("text").item(0).setTextContent(lineText);
				line.text = lineText;
				
				// NLD puts a white rect under the text and icon and turns the text black; e.g. 8
				// characters and icon 25 give a width of 10 + 60 + 25 = 95, with x set by row
				// alignment.
				if (country.equals("NLD")) {
					Element whiteRect = rowElement.getOwnerDocument().createElementNS(SvgSign.SVG_NAMESPACE, "rect");
					whiteRect.setAttribute("fill", "white");
					whiteRect.setAttribute("y", new Float(-lineHeight + 4).toString());
					Element textElement = (Element)rowElement.getElementsByTagName("text").item(0);
					float assumedWidth = textElement.getTextContent().length() * assumedCharWidth;
					
					if (rowsAlignment == ALIGNMENT_START) {
						whiteRect.setAttribute("x", new Float(-iconDimension - 3).toString());
					} else if (rowsAlignment == ALIGNMENT_MIDDLE) {
						whiteRect.setAttribute("x", new Float(-iconDimension / 2 - 3 - assumedWidth / 2 - 10).toString());
					} else if (rowsAlignment == ALIGNMENT_END) {
						whiteRect.setAttribute("x", new Float(-iconDimension - 3 + assumedWidth + 5).toString());
					}
					whiteRect.setAttribute("width", new Float(10 + assumedWidth + iconDimension).toString());
					whiteRect.setAttribute("height", new Float(lineHeight).toString());
					// Inserted before the text so it is drawn underneath it.
					rowElement.insertBefore(whiteRect, rowElement.getElementsByTagName("text").item(0));	
					
					
					textElement.setAttribute("fill", "black");
				}
				
				// Width is checked again on the shortened text before the icon is positioned
				// against it.
				handleLongTextLines(rowElement, line, index);
				
				alignElementInRow(rowElement, iconElement, iconPosition, iconDimension, true);
			}
		}
		return rowElement;
	}
	
	/**
	 * Move the element to the left or right based on alignment specified in the icon calculated before the shift itself 
	 */
	
	private void alignElementInRow(Element rowElement, Element element, short iconPosition, float dimension, boolean adjustYPosition) {
		// Returns two horizontal shifts: textShift moves the whole row, and iconShift moves the
		// element on top of that because it sits inside the row. Example with start alignment,
		// AFTER, dimension 15 and 10 characters (75 wide): textShift is 0 and iconShift is 78.
		float textShift = 0;
		float iconShift = 0;
		final Node textNode = rowElement.getElementsByTagName("text").item(0);
		float approxTextWidth = textNode.getTextContent().length() * assumedCharWidth;
		float yAdjustment = 0;
		if (adjustYPosition) {
			// The text element needs a numeric font-size (a "px" suffix is allowed); the element
			// is raised by half the font size plus half the icon size.
			final float fontHeight = Float.parseFloat( ((Element)textNode).getAttribute("font-size").replace("px", "") );
			yAdjustment = -fontHeight / 2 - iconDimension / 2;
		}
		final String textLength = ((Element)textNode).getAttribute("textLength");
		// A textLength set by handleLongTextLines replaces the character-count estimate.
		if (textLength.length() > 0) {
			approxTextWidth = Float.parseFloat(textLength);
		}
		
		// Defaults, which the alignment cases below mostly override: the text makes room for the
		// element plus 3, and the element sits left of the origin by 3 plus half its size. Centred
		// rows halve the text shift and move the element left by half the text width.
		textShift = dimension + 3;
		iconShift = -3 - dimension / 2;

		if (rowsAlignment == ALIGNMENT_MIDDLE) {
			iconShift -= approxTextWidth / 2;
			textShift /= 2;
		}
		
		if (iconPosition == ICON_POSITION_BEFORE) {
			if (rowsAlignment == ALIGNMENT_END) {
				textShift = 0;
				iconShift = -approxTextWidth - dimension - 3;
			} else if (rowsAlignment == ALIGNMENT_START) {
				iconShift = 0;
				textShift = 0;
				if (country.equals("PRI")) {
					textShift += 20;
					iconShift -= 20;
				}
			} else if (rowsAlignment == ALIGNMENT_MIDDLE) {
				if (country.equals("BEL") && dimension < 20) {
					iconShift = -approxTextWidth * 2 / 3  - 3;
				} else if (country.equals("LTU")) {
					textShift -= 85;
					iconShift += 85;
				} else {
					iconShift = -approxTextWidth / 4 - 3;
				}
				textShift = 0;
			}
		} else if (iconPosition == ICON_POSITION_AFTER) {
			if (rowsAlignment == ALIGNMENT_END) {
				// End-aligned rows move the text left by its width and the element back by the
				// same amount plus 3, so the element ends 3 right of the row origin.
				textShift = -approxTextWidth;
				if ( (country.equals("AUT") && dimension > 20) || country.equals("GBR") ) {
					textShift += 45;
				}
				iconShift = -textShift + 3;
			} else if (rowsAlignment == ALIGNMENT_START) {
				textShift = 0;
				iconShift = approxTextWidth + 3;
				if (country.equals("AUT")) {
					iconShift -= (dimension > 20) ? 45 : dimension;
				} else if (country.equals("ROU")) {
					iconShift -= 45;
				}
			} else {
				// Centred rows mirror the default shifts so the element goes to the right of the
				// text.
				iconShift *= -1;
				textShift *= -1;
				if (country.equals("LUX"))
					iconShift -= 35;
			}
		} else if (iconPosition == ICON_POSITION_WITHIN) {	
			// WITHIN leaves both the row and the element where they are.
			return;
		}
		XmlSvgLayouter.shiftPosition(rowElement, new float[] { textShift, 0 });
		XmlSvgLayouter.shiftPosition(element, new float[] { iconShift, yAdjustment });
	}
	
	/**
	 * Number of lanes
	 */
	public int getLaneCount() {
		// Asks the owning sign for this panel's lane count; several callers here query it
		// repeatedly.
		return sign.getLaneCount(this);
	}
	
	/**
	 * Recursively removes the display attribute from the node and every descendant element, so
	 * parts hidden in the template become visible; a null root is ignored.
	 */
	private void removeDisplayNone(Node root) {
		if (root == null)
			return;
		if (root.getNodeType() == Node.ELEMENT_NODE) {
			((Element)root).removeAttribute("display");
		}
		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			removeDisplayNone(nl.item(i));
		}

	}
	
}
