/*
 * Reads a CSV lookup table and signpost text from a database, and writes a day PNG and a night PNG
 * for each junction it lists. main parses the options and sets up logging. It then walks the
 * product paths breadth-first, keeping every directory as a search root, and uses the last file
 * found whose upper-cased name contains "_LAT" and ends in ".CSV". Consecutive rows with equal
 * first two columns become one MapObjectGJVLat, with one destination link per row, and each group
 * goes to main_save_junction. That method calls createGmsGjvSvg and saveSign once for day and once
 * for night. createGmsGjvSvg fills sign elements through populateSignPanelFromSignpostData, lays
 * out a signpost SVG and embeds it, scaled, into a background SVG.
 */
package com.velvorix.rdf_psf_lite.svg_renderer;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapObjectGJVLat;
import com.velvorix.rdf_psf_lite.map_object.MapObjectGJVLat_DestLink;
import com.velvorix.rdf_psf_lite.map_object.MapObjectGJVLat_DestLinkSignElement;
import com.velvorix.rdf_psf_lite.router.RouteSegment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenericSvgSignRenderer {
	/**
	 * Used by SvgSign and to prepare the sign-element query; main closes it only after the whole
	 * CSV has been rendered without an exception.
	 */
	Map map;
	/**
	 * Searched in array order for the background file, where the first match wins, and handed to
	 * every SignTemplate; main fills it with each directory met during the walk, including the
	 * given roots.
	 */
	String[] fileRootDirs;
	
	/**
	 * Each option takes its value from the next argument via args[++i], so an option given last
	 * with no value throws before the try block; an unknown option prints a message and ends the
	 * run before any rendering.
	 */
	public static void main(String[] args) {
		String jdbcURL = null;
		String dbUser = null;
		String dbPass = null;
		String logDir = null;

		String productFilePathList = null;
		String aspectRatio = null;
		File targetDir = null;
		int pixelSizeX = 0;
		int pixelSizeY = 0;
		float fontSizeScaleFactor = 1;
		// The default 0.8 makes the signpost span 80% of the background width, centred, through
		// the transform built in createGmsGjvSvg.
		float signScaleFactor = 0.8f;
		
		for (int i=0; i<args.length; i++) {
			String opt = args[i];
			if (opt.equals("-jdbcurl")) jdbcURL = args[++i];
			else if (opt.equals("-dbuser")) dbUser = args[++i];
			else if (opt.equals("-dbpass")) dbPass = args[++i];
			else if (opt.equals("-logToFile")) logDir = args[++i];
			else if (opt.equals("-productFilePaths")) productFilePathList = args[++i];
			else if (opt.equals("-targetDir")) targetDir = new File(args[++i]);
			else if (opt.equals("-aspectRatio")) aspectRatio = args[++i];
			else if (opt.equals("-pixelSizeX")) pixelSizeX = Integer.parseInt(args[++i]);
			else if (opt.equals("-pixelSizeY")) pixelSizeY = Integer.parseInt(args[++i]);
			else if (opt.equals("-fontSizeScaleFactor")) fontSizeScaleFactor = Float.parseFloat(args[++i]);
			else if (opt.equals("-signScaleFactor")) signScaleFactor = Float.parseFloat(args[++i]);
			else {
				System.out.println("invalid command line option '" + opt + "'");
				return;
			}
		}
		
		// A pixel size of 0 counts as missing, so both sizes must be non-zero; the two scale
		// factors are optional and keep their defaults.
		if ((jdbcURL==null) || (dbUser==null) || (dbPass==null) || (productFilePathList==null) || (aspectRatio==null) || (targetDir==null) || (pixelSizeX==0) || (pixelSizeY==0)) {
			System.out.println("Required parameters: -jdbcurl -dbuser -dbpass -productFilePaths -targetDir -aspectRatio -pixelSizeX -pixelSizeY (optional: -logToFile -fontSizeScaleFactor -signScaleFactor)");
			return;
		}
		
		// Other libraries log only warnings, while com.velvorix and com.nokia log at DEBUG to the
		// console. With -logToFile, everything from the root logger also goes to the file.
		Logger.getRootLogger().setLevel(Level.WARN);
		Logger.getRootLogger().setAdditivity(true);
		Logger.getLogger("com.velvorix").setLevel(Level.DEBUG);
		Logger.getLogger("com.nokia").setLevel(Level.DEBUG);
		PatternLayout logLayout = new PatternLayout("%d{yy-MM-dd HH:mm:ss}[%c{1}]%-5p: %m%n");
		ConsoleAppender consoleAppender = new ConsoleAppender(logLayout, "System.out");
		consoleAppender.setThreshold(Level.DEBUG);
		Logger.getLogger("com.velvorix").addAppender(consoleAppender);
		Logger.getLogger("com.nokia").addAppender(consoleAppender);
		
		if (logDir != null) {
			// The millisecond timestamp gives each run its own log file name in logDir.
			File logFileName = new File(logDir + "/GeneralizedJunctionViewRenderer_" + System.currentTimeMillis() + ".log");
			FileAppender fileApp;
			try {
				fileApp = new FileAppender(logLayout, logFileName.getAbsolutePath(), true);
			}
			catch (IOException e) {
				e.printStackTrace();
				return;
			}
			fileApp.setAppend(true);
			fileApp.setEncoding("UTF-8");
			Logger.getRootLogger().addAppender(fileApp);
			System.out.println("logging to file: " + logFileName.getAbsolutePath());
		}
		
		try {
			Map map = new Map (jdbcURL, dbUser, dbPass, false, false);
			LinkedList<String> productDirPaths = new LinkedList<String>();

			LinkedList<File> filesToSearch = new LinkedList<File>();
			// A limit of -1 keeps empty entries, for example after a trailing ';'; such an entry
			// is neither a directory nor a matching file, so the walk skips it.
			for (String s : productFilePathList.split(";", -1))
				filesToSearch.add(new File(s));

			File latFile = null;

			// The walk is breadth-first because entries are taken from the front and children are
			// appended at the back; if several CSV files match, the one visited last is used.
			while (filesToSearch.isEmpty() == false) {
				File f = filesToSearch.removeFirst();
				if (f.isDirectory()) {
					productDirPaths.add(f.getAbsolutePath());
					for (File f2 : f.listFiles())
						filesToSearch.addLast(f2);
				}
				else if (f.getName().toUpperCase().contains("_LAT") && (f.getName().toUpperCase().endsWith(".CSV")))
					latFile = f;
			}

			if (latFile == null) {
				System.out.println("No LAT file found");
				return;
			}


			String[] productDirPathArray = new String[productDirPaths.size()];
			for (int i=0; i<productDirPathArray.length; i++)
				productDirPathArray[i] = productDirPaths.get(i);

			// Only the top target directory is created here; saveSign also creates parent
			// directories for each file it writes.
			if (!(targetDir.exists()))
				targetDir.mkdirs();

			GenericSvgSignRenderer renderer = new GenericSvgSignRenderer(map, productDirPathArray);

			try (BufferedReader r = new BufferedReader(new FileReader(latFile))) {
				r.readLine();	// skip header
				// Rows are grouped only while consecutive rows repeat columns 0 and 1, so the CSV
				// must keep the rows of one junction adjacent; otherwise a junction is split over
				// several images.
				int currDpNodeId = 0;
				int currOrigLinkId = 0;
				int i = 0;	// index of the current LAT line, used as file name prefix

				MapObjectGJVLat latEntry = null;
				while (true) {
					String line = r.readLine();
					if (line == null) {
						// At end of file, i equals the number of data rows, so the last junction
						// gets the highest prefix.
						if ((latEntry != null) && (latEntry.destinationLinks.isEmpty() == false)) {	// save the last junction.
							main_save_junction(renderer, targetDir, i, latEntry, pixelSizeX, pixelSizeY, aspectRatio, fontSizeScaleFactor, signScaleFactor);
						}
						break;
					}
					// A plain comma split means fields can't contain commas, and String.split
					// drops trailing empty fields, so every row needs a value in column 20.
					String[] col = line.split(",");
					int dp_node_id = Integer.parseInt(col[0]);
					int orig_link_id = Integer.parseInt(col[1]);
					int dest_link_id = Integer.parseInt(col[2]);
					// Testing latEntry==null forces a new group on the first row even when its ids
					// equal the initial 0 values. For example, with rows 0 and 1 in junction A,
					// reaching row 2 saves A with i=2, so the prefix is one past A's last row.
					if ((dp_node_id != currDpNodeId) || (orig_link_id != currOrigLinkId) || (latEntry==null)) {	// a new junction is starting
						if ((latEntry != null) && (latEntry.destinationLinks.isEmpty() == false)) {	// save the previous junction. At the very beginning latEntry is null, so there is nothing to save.
							main_save_junction(renderer, targetDir, i, latEntry, pixelSizeX, pixelSizeY, aspectRatio, fontSizeScaleFactor, signScaleFactor);
						}

						currDpNodeId = dp_node_id;
						currOrigLinkId = orig_link_id;
						// Junction-wide fields come only from the first row of a group; later rows
						// in the group only add destination links.
						latEntry = new MapObjectGJVLat(-1, null, dp_node_id, orig_link_id, col[6], Integer.parseInt(col[9]), col[10], col[11], col[15].equals("Y"), col[16].equals("Y"), col[17].equals("Y"), col[19], new double[]{Double.parseDouble(col[13]),Double.parseDouble(col[14]),0}, null, null);
					}
					// An empty column 12 becomes null and any value other than "Y" becomes false;
					// column 7 must be non-empty because its first character is read.
					latEntry.addDestinationLink(dest_link_id, col[3].equals("Y"), col[4].equals("Y"), col[5].equals("Y"), col[7].charAt(0), Integer.parseInt(col[8]), col[12].isEmpty() ? null : col[12], Double.parseDouble(col[13]), Double.parseDouble(col[14]), col[18].equals("Y"), Double.parseDouble(col[20]), orig_link_id);
					i++;
				}
			}
			
			map.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Both renderings pass null routeSegments with highlighting off, so every arrow stays at
	 * opacity 1 and only showDay differs. The name joins the padded index, country code, node id,
	 * origin link id and all destination link ids with '_'. For example, index 42 with destination
	 * links 7 and 9 gives 000042_<country>_<node>_<origin>_7_9_day.png.
	 */
	private static void main_save_junction(GenericSvgSignRenderer renderer, File targetDir, int i, MapObjectGJVLat latEntry, int pixelSizeX, int pixelSizeY, String aspectRatio, float fontSizeScaleFactor, float signScaleFactor) throws Exception {
		String destLinks = "";
		for (MapObjectGJVLat_DestLink l : latEntry.destinationLinks)
			destLinks += (destLinks.isEmpty() ? "" : "_") + l.dest_link_id;

		Document svgDoc = renderer.createGmsGjvSvg(latEntry, null, false, true, true, aspectRatio, new float[]{0,0}, fontSizeScaleFactor, signScaleFactor);
		String indexText = Integer.toString(i);
		// For example, 42 becomes 000042.
		while (indexText.length() < 6)	// make sure file names follow each other in alphabetical order
			indexText = "0" + indexText;
		
		String filename = targetDir.getPath() + "/" + indexText + "_" + latEntry.iso_country_code + "_" + latEntry.dp_node_id + "_" + latEntry.originating_link_id + "_" + destLinks + "_day.png";
		renderer.saveSign(svgDoc, filename, false, pixelSizeX, pixelSizeY);

		svgDoc = renderer.createGmsGjvSvg(latEntry, null, false, false, true, aspectRatio, new float[]{0,0}, fontSizeScaleFactor, signScaleFactor);
		// The night image keeps the same prefix, so it sorts right next to its day image.
		filename = filename.replace("_day.", "_night.");
		renderer.saveSign(svgDoc, filename, false, pixelSizeX, pixelSizeY);
	}
	
	/**
	 * Named after the runtime class and handed to SvgSign, so both log under the same category.
	 */
	Logger log;

	public GenericSvgSignRenderer(Map map, String[] fileRootDirs) throws Exception {
		this.map = map;
		this.fileRootDirs = fileRootDirs;
		log = Logger.getLogger(this.getClass());
	}

	/**
	 * Builds the junction view from the GJV background SVG (with its turn arrows) and the signposts of all destination links.
	 * The signpost is scaled relative to the width of the junction view and pushed right to centre it horizontally.
	 * 
	 * If the GJV template isn't found, the signpost document alone is returned.
	 * 
	 * @param routeSegments
	 * @param highlightWhenOnRoute if true, only the arrow of the destination link on the route is fully opaque
	 * @param widthHeight receives the width and maximum height of the signpost panels
	 * @return
	 * @throws Exception
	 */
	public Document createGmsGjvSvg(MapObjectGJVLat latFileEntry, RouteSegment[] routeSegments, boolean highlightWhenOnRoute, boolean showDay, boolean includeSaRIntoJunction, String aspectRatio, float[] widthHeight, float fontSizeScaleFactor, float signScaleFactor) throws Exception {
		// Sign elements are loaded before any panel is built; links with a negative sign_dest are
		// not queried and keep whatever signElements they already hold.
		for (MapObjectGJVLat_DestLink destLink : latFileEntry.destinationLinks) {
			if (destLink.sign_dest >= 0) {	// a negative sign_dest means there is no signpost to look up
				populateSignPanelFromSignpostData(latFileEntry.originating_link_id, destLink, latFileEntry);
				if (destLink.signElements.isEmpty()) {
					log.warn("Warning: No signpost info found for origin link " + latFileEntry.originating_link_id + " and dest link " + destLink.sign_dest);
				}
			}
		}		

		SvgSign svgSign = new SvgSign(map, log);

		float signPanelsWidth = 0;
		float signPanelsMaxHeight = 0;
		for (MapObjectGJVLat_DestLink destLink : latFileEntry.destinationLinks) {
			SignTemplate signTemplate = new SignTemplate(fileRootDirs, latFileEntry.gmsFilePath, latFileEntry.iso_country_code);
			// Panels sit side by side, so their widths add up while only the tallest height
			// counts. For example, templates of width 100 and 120 with heights 50 and 60 give 220
			// by 60.
			signPanelsWidth += signTemplate.getWidth();

			// copy the template's <defs> in front of the sign root
			Node defsCopy = svgSign.rootElement.getOwnerDocument().importNode(signTemplate.getDefsSection(), true);
			// Each copy is inserted as the first child, ahead of copies from earlier links, so the
			// last template's defs end up first.
			svgSign.rootElement.getParentNode().insertBefore(defsCopy, svgSign.rootElement.getParentNode().getFirstChild());

			// copy the template's fonts, if any, outside of the <defs> section
			Element fontSection = signTemplate.getFontSection();
			if (fontSection != null) {
				Node fontCopy = svgSign.rootElement.getOwnerDocument().importNode(signTemplate.getFontSection(), true);
				svgSign.rootElement.getParentNode().insertBefore(fontCopy, svgSign.rootElement.getParentNode().getFirstChild());
			}

			svgSign.addPanelForDestination(destLink, signTemplate);
			signPanelsMaxHeight = Math.max(signPanelsMaxHeight, signTemplate.getHeight());
		}

		// widthHeight must hold at least two elements.
		widthHeight[0] = signPanelsWidth;
		widthHeight[1] = signPanelsMaxHeight;
		svgSign.setSize(signPanelsWidth, widthHeight[1]);

		for (SignPanel p : svgSign.panels)
			p.layout(routeSegments, highlightWhenOnRoute);

		svgSign.sortPanelsLeftToRight();
		XmlSvgLayouter.adjustPanelHeights(svgSign.panels);
		XmlSvgLayouter.adjustPanelPositions(svgSign.panels);

		// append panel <g> elements
		for (SignPanel panel : svgSign.panels) {
			// A panel without a panelRoot adds nothing to the signpost.
			if (panel.panelRoot != null)
				svgSign.rootElement.appendChild(svgSign.rootElement.getOwnerDocument().importNode(panel.panelRoot, true));
		}
		
		// hide the signpost background <rect>, only the signpost content goes into the junction view
		Element rectEl = svgSign.getDocument().getElementById("rect");
		if (rectEl != null)
			rectEl.setAttribute("display", "none");
		
		{	// scale the font size
			// Each value is parsed after "px" is stripped and written back without a unit. For
			// example, "20px" with factor 1.5 becomes "30.0"; any other unit makes parseFloat
			// throw.
			NodeList textNodes = svgSign.getDocument().getDocumentElement().getElementsByTagName("text");
			for (int i=0; i<textNodes.getLength(); i++) {
				Element e = (Element)textNodes.item(i);
				String fs = e.getAttribute("font-size");
				if (fs != null && !fs.isEmpty())
					e.setAttribute("font-size", Float.toString(Float.parseFloat(fs.replace("px", ""))*fontSizeScaleFactor));
			}
		}

		
		// ------------------------ load background SVG file ---------------------------------------------

		String gjvFilename = latFileEntry.gjvFilePath.replace("16x9", aspectRatio);
		if (gjvFilename.contains("GJV_") == false)
			gjvFilename = "GJV_" + gjvFilename;

		String filePath = null;
		for (String d : fileRootDirs) {
			File f = new File(d, gjvFilename);
			if (f.exists()) { filePath = f.getAbsolutePath(); break; }
		}

		// In that case arrows, day/night display and scaling are not applied, and nothing is
		// embedded.
		if (filePath == null) {
			log.error("GJV template " + gjvFilename + " not found in the given directories");
			return svgSign.getDocument();
		}

		log.info("Loading GJV file " + filePath);
		SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
		Document svgDoc = f.createDocument(new File(filePath).toURI().toString());

		Element leftArrow = svgDoc.getElementById("ARROWS.LEFT");
		Element middleArrow = svgDoc.getElementById("ARROWS.MIDDLE");
		Element rightArrow = svgDoc.getElementById("ARROWS.RIGHT");

		// '?' matches no arrow, so with highlighting on and no destination link on the route, all
		// three arrows drop to 0.2. If several links are on the route, the last one in
		// destinationLinks decides.
		char dir = '?';
		if (highlightWhenOnRoute==true) {	// user wants arrow highlighting
			for (MapObjectGJVLat_DestLink destLink : latFileEntry.destinationLinks) {
				if (RouteSegment.getLinkIndexInTheRoute(routeSegments, destLink.dest_link_id) != -1)
					dir = destLink.side;
			}
		}
		// Each arrow group is optional in the template; a missing one is skipped.
		if (leftArrow != null) leftArrow.setAttribute("opacity",   (dir=='L' || !highlightWhenOnRoute) ? "1" : "0.2");
		if (middleArrow != null) middleArrow.setAttribute("opacity", (dir=='M' || !highlightWhenOnRoute) ? "1" : "0.2");
		if (rightArrow != null) rightArrow.setAttribute("opacity",  (dir=='R' || !highlightWhenOnRoute) ? "1" : "0.2");

		Element el;
		// Unlike the arrows, the template must contain both DAY and NIGHT, and exactly one of the
		// two is displayed.
		el = svgDoc.getElementById("DAY");   el.setAttribute("display", showDay ?   "inline" : "none");
		el = svgDoc.getElementById("NIGHT"); el.setAttribute("display", showDay ?   "none" : "inline");

		// move signpost elements to a new <g> that will have matrix transformations applied to it
		NodeList signNodes = svgSign.getDocument().getDocumentElement().getChildNodes();
		// The background's width attribute must be a bare number, optionally followed by "px".
		float jvWidth = Float.parseFloat(svgDoc.getDocumentElement().getAttribute("width").replace("px", ""));
		// The signpost width becomes signScaleFactor times the background width, centred by
		// translateX. For example, with a background 800 wide, panels 400 wide and factor 0.8, the
		// scale is 1.6 and translateX is 80, so the signpost spans 80 to 720.
		float scaleSign = signScaleFactor * jvWidth/signPanelsWidth;
		float translateX = jvWidth * (1-signScaleFactor)/2;
		Element sarRootElement = svgDoc.createElementNS(SvgSign.SVG_NAMESPACE, "g");
		sarRootElement.setAttribute("transform", "matrix("+scaleSign+",0,0,"+scaleSign+","+translateX+",0)");
		// With includeSaRIntoJunction false, the signpost is still added to the document but is
		// not rendered.
		sarRootElement.setAttribute("display", includeSaRIntoJunction ? "inline" : "none");
		
		for (int i=0; i<signNodes.getLength(); i++) {
			Node n = signNodes.item(i);
			String nodeName = n.getNodeName();
			// skip the signpost background <rect>
			if (nodeName.equals("rect") == false) {
				Node jvNode = svgDoc.importNode(n, true);
				sarRootElement.appendChild(jvNode);
			}
		}
		svgDoc.getDocumentElement().appendChild(sarRootElement);

		return svgDoc;
	}

	/**
	 * Prepared on first use and kept for the renderer's lifetime, so later calls only bind a new
	 * parameter.
	 */
	private PreparedStatement querySignElements;
	/**
	 * Replaces destLink.signElements with one element per result row, in sign, destination, entry
	 * and text order. The exit number, its language code and straightOnSign are overwritten on
	 * every row, so they keep the last row's values. Rows belonging to other origin links are
	 * still added.
	 */
	private void populateSignPanelFromSignpostData(int requestedOriginLinkId, MapObjectGJVLat_DestLink destLink, MapObjectGJVLat selectedLatFileEntry) throws Exception {
		destLink.signElements = new ArrayList<MapObjectGJVLat_DestLinkSignElement>();

		if (querySignElements == null) {
			querySignElements = map.prepareForAnyDB(
					"select originating_link_id, sd.SIGN_ID, se.SIGN_ELEMENT_ID, sd.DESTINATION_NUMBER, ENTRY_NUMBER, ENTRY_TYPE, TEXT_NUMBER, TEXT_TYPE, se.TEXT, " +
					"       se.LANGUAGE_CODE, st.TEXT as TEXT_TRANS, st.transliteration_type, DIRECTION_CODE, " +
					"       sd.EXIT_NUMBER, sd.LANGUAGE_CODE as EXIT_NUM_LAN_CODE, sd.STRAIGHT_ON_SIGN from RDF_SIGN_ELEMENT se " +
					"join RDF_SIGN_DESTINATION sd on se.sign_id = sd.sign_id and se.destination_number = sd.destination_number " +
					"join RDF_SIGN_ORIGIN so on se.sign_id = so.sign_id left outer join RDF_SIGN_ELEMENT_TRANS st on se.sign_element_id = st.sign_element_id " +
					"where  dest_link_id = ? order by sd.sign_id, sd.destination_number, entry_number, text_number");
		}

		// The query is keyed by the link's sign_dest, the same value reported in the warnings.
		querySignElements.setInt(1, destLink.sign_dest);
		try (ResultSet res = querySignElements.executeQuery()) {
			boolean warningDisplayed = false;
			while (res.next()) {
				int originLinkId = res.getInt(1);
				int signID = res.getInt(2);
				int signElementId = res.getInt(3);
				int destinationNumber = res.getInt(4);
				int entryNumber = res.getInt(5);
				// ENTRY_TYPE, TEXT_TYPE and DIRECTION_CODE must be non-null and non-empty, because
				// their first character is taken.
				char entryType = res.getString(6).charAt(0);
				int textNumber = res.getInt(7);
				char textType = res.getString(8).charAt(0);
				String text = res.getString(9);
				String languageCode = res.getString(10);
				String textTrans = res.getString(11);
				char directionCode = res.getString(13).charAt(0);

				destLink.exitNumber = res.getString(14);
				destLink.exitNumberLanCode = res.getString(15);
				// STRAIGHT_ON_SIGN must be non-null, and only "Y" counts as true.
				destLink.straightOnSign = res.getString(16).equals("Y");

				if ((textTrans != null) && textTrans.equals(text))	// a transliteration identical to the text adds nothing
					textTrans = null;

				if ((textTrans != null) && (textType != 'R') && !selectedLatFileEntry.iso_country_code.equals("TUR") && !selectedLatFileEntry.iso_country_code.equals("ROU") && !selectedLatFileEntry.iso_country_code.equals("BGR"))	// append the transliteration in brackets, except for text type 'R' and for TUR, ROU and BGR
					text += " (" + textTrans + ")";

				// warningDisplayed limits this to one warning per call, however many rows come
				// from other origins.
				if ((originLinkId != requestedOriginLinkId) && (warningDisplayed == false)) {
					log.warn("Warning: Adding signpost info for dest link " + destLink.sign_dest + " although origin link id " + originLinkId + " is different from origin link id " + requestedOriginLinkId + " in the LAT file");
					warningDisplayed = true;
				}

				destLink.signElements.add(new MapObjectGJVLat_DestLinkSignElement(signID, signElementId, destinationNumber, entryNumber, entryType, textNumber, textType, text, languageCode, directionCode));
			}
		}
	}
	
	/**
	 * Writes svgDoc to filePath, overwriting any existing file. When vector is true it writes
	 * indented SVG XML and ignores the pixel sizes; otherwise Batik rasterises it to a PNG of
	 * pixelSizeX by pixelSizeY. main always uses the PNG path.
	 */
	public void saveSign(Document svgDoc, String filePath, boolean vector, int pixelSizeX, int pixelSizeY) throws TransformerException, TranscoderException, IOException {
		log.info("Saving junction view to " + filePath);
		// Missing parent directories are created first so that FileOutputStream can open the path.
		if (!(new File(filePath).getAbsoluteFile().getParentFile().exists()))
			new File(filePath).getAbsoluteFile().getParentFile().mkdirs();

		try (OutputStream out = new FileOutputStream(filePath)) {
			if (vector) {
				TransformerFactory tFactory = TransformerFactory.newInstance();
				Transformer transformer = tFactory.newTransformer();
				transformer.setOutputProperty("indent", "yes");
				DOMSource source = new DOMSource(svgDoc);
				StreamResult result = new StreamResult(out);
				transformer.transform(source, result);
			}
			else {
				// normalize merges adjacent text nodes in the document before it is transcoded.
				svgDoc.normalize();
				PNGTranscoder t = new PNGTranscoder();
				t.addTranscodingHint(PNGTranscoder.KEY_WIDTH, new Float(pixelSizeX));
				t.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, new Float(pixelSizeY));
				TranscoderInput input = new TranscoderInput(svgDoc);
				TranscoderOutput output = new TranscoderOutput(out);
				t.transcode(input, output);
			}
		}
		log.info("Saved junction view to " + filePath);
	}
}
