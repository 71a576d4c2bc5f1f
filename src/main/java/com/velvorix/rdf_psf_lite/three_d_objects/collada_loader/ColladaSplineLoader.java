/*
 * SAX content handler that reads guidance splines from a COLLADA document into
 * ThreeDGuidanceSpline objects. load resets state and parses; startElement creates a spline per
 * geometry element, keyed by its id, sizes coordinate arrays from float_array count attributes and
 * records which array is being read, while instance_geometry reselects a spline so route_spline
 * and link_lane_path can set its type and lane paths. characters collects text, and endElement
 * parses the collected numbers into the selected array, turning projected positions into latitude
 * and longitude. currentSplineGeometry and currentSplineCoordType carry parse state between
 * callbacks, so one instance cannot serve two parses at once.
 */
package com.velvorix.rdf_psf_lite.three_d_objects.collada_loader;

import com.velvorix.rdf_psf_lite.three_d_objects.ThreeDGuidanceSpline;

import java.awt.geom.Point2D;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ColladaSplineLoader implements ContentHandler {

	/**
	 * Which float_array is being read; 0 means its text is ignored.
	 */
	private static final int SPLINE_COORD_TYPE_POSITIONS = 1;
	private static final int SPLINE_COORD_TYPE_INTANGENTS = 2;
	private static final int SPLINE_COORD_TYPE_OUTTANGENTS = 3;

	/**
	 * Text collected since the last end tag; emptied at every endElement.
	 */
	private StringBuffer stringBufferChars;

	private VelvorixColladaProjection projectionInstance;

	/**
	 * Splines by geometry id; a repeated id replaces the earlier entry.
	 */
	private Map<String, ThreeDGuidanceSpline> guidanceSplineGeometries = new HashMap<String, ThreeDGuidanceSpline>();
	private ThreeDGuidanceSpline currentSplineGeometry;
	private int currentSplineCoordType;

	public ColladaSplineLoader(VelvorixColladaProjection projection) {
		projectionInstance = projection;
	}

	/**
	 * Returns the splines in the map's iteration order, which need not follow the document; an
	 * empty array if the document has no geometry.
	 */
	public ThreeDGuidanceSpline[] load(InputStream is) throws Exception {
		stringBufferChars = new StringBuffer();
		guidanceSplineGeometries.clear();
		XMLReader reader = XMLReaderFactory.createXMLReader();
		// External entities are not resolved
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		InputSource inputSource = new InputSource(new BufferedInputStream(is));

		reader.setContentHandler(this);
		reader.parse(inputSource);

		ThreeDGuidanceSpline[] splines = new ThreeDGuidanceSpline[guidanceSplineGeometries.size()];
		int sp = 0;
		for (ThreeDGuidanceSpline s : guidanceSplineGeometries.values())
			splines[sp++] = s;
		return splines;
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException {

		if (name.equals("geometry")) {
			currentSplineGeometry = new ThreeDGuidanceSpline();
			guidanceSplineGeometries.put(atts.getValue("id"), currentSplineGeometry);
		} else if (name.equals("float_array") && atts.getValue("id").endsWith("-positions-array")) {
			// Array lengths come straight from count, which must equal the number of values in the
			// text, e.g. 6 for two points.
			currentSplineGeometry.pointsLatLonZ = new double[Integer.parseInt(atts.getValue("count"))];
			currentSplineCoordType = SPLINE_COORD_TYPE_POSITIONS;
		} else if (name.equals("float_array") && atts.getValue("id").endsWith("-intangents-array")) {
			currentSplineGeometry.intangentsYXZ = new float[Integer.parseInt(atts.getValue("count"))];
			currentSplineCoordType = SPLINE_COORD_TYPE_INTANGENTS;
		} else if (name.equals("float_array") && atts.getValue("id").endsWith("-outtangents-array")) {
			currentSplineGeometry.outtangentsYXZ = new float[Integer.parseInt(atts.getValue("count"))];
			currentSplineCoordType = SPLINE_COORD_TYPE_OUTTANGENTS;
		} else if (name.equals("float_array")) {
			currentSplineCoordType = 0;
		} else if (name.equals("instance_geometry")) {
			// The url is a fragment reference such as "#spline1"; the leading character is dropped
			// to get the geometry id.
			String url = atts.getValue("url").substring(1);
			currentSplineGeometry = guidanceSplineGeometries.get(url);
			if (currentSplineGeometry == null)
				throw new SAXException("Spline node references unknown geometry '" + url + "'");
		} else if (name.equals("route_spline")) {
			if (currentSplineGeometry != null) {
				String typeAttVal = atts.getValue("type");
				// 2 = lane level spline, 1 = plain spline
				currentSplineGeometry.type = typeAttVal != null && typeAttVal.equals("LANE_LEVEL") ? 
					ThreeDGuidanceSpline.TYPE_LANE :
					ThreeDGuidanceSpline.TYPE_LINK;
			}
		} else if (name.equals("link_lane_path")) {
			if (currentSplineGeometry != null) {
				currentSplineGeometry.addLinkLanePathElement(atts.getValue("sequence_number"), atts.getValue("link_PVID"), atts.getValue("lane_count"), atts.getValue("link_direction"));
			}
		}

	}


	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// Text is trimmed and reset on every end tag, so only a float_array's own contents reach
		// the parsing below.
		String text = stringBufferChars.toString().trim();
		stringBufferChars.setLength(0);

		if (name.equals("float_array") && currentSplineGeometry != null) {
			Point2D.Double p = new Point2D.Double();
			String[] coordsXYZ = text.split("\\s+");
			// Values are taken in x y z triples; for positions, e.g. "a b c" fills indexes 0..2
			// with the latitude and longitude from inverse-projecting (a, b), then c as height.
			for (int i = 0; i < coordsXYZ.length; i += 3) {
				switch (currentSplineCoordType) {
				case SPLINE_COORD_TYPE_POSITIONS:
					p.x = Double.parseDouble(coordsXYZ[i]);
					p.y = Double.parseDouble(coordsXYZ[i + 1]);
					projectionInstance.inverseTransform(p);
					// The projection returns x as longitude and y as latitude, so they are stored
					// swapped as lat, lon, z.
					currentSplineGeometry.pointsLatLonZ[i] = p.y;
					currentSplineGeometry.pointsLatLonZ[i + 1] = p.x;
					currentSplineGeometry.pointsLatLonZ[i + 2] = Double
							.parseDouble(coordsXYZ[i + 2]);
					break;
				case SPLINE_COORD_TYPE_INTANGENTS:
					// Tangents are not projected, only reordered to y, x, z.
					currentSplineGeometry.intangentsYXZ[i] = (float)Double.parseDouble(coordsXYZ[i + 1]);
					currentSplineGeometry.intangentsYXZ[i + 1] = (float)Double
							.parseDouble(coordsXYZ[i]);
					currentSplineGeometry.intangentsYXZ[i + 2] = (float)Double
							.parseDouble(coordsXYZ[i + 2]);
					break;
				case SPLINE_COORD_TYPE_OUTTANGENTS:
					currentSplineGeometry.outtangentsYXZ[i] = (float)Double.parseDouble(coordsXYZ[i + 1]);
					currentSplineGeometry.outtangentsYXZ[i + 1] = (float)Double
							.parseDouble(coordsXYZ[i]);
					currentSplineGeometry.outtangentsYXZ[i + 2] = (float)Double
							.parseDouble(coordsXYZ[i + 2]);
					break;
				}

			}

			// Reading the intangents array ends work on the current spline, as does the end of
			// route_spline below.
			if (currentSplineCoordType == SPLINE_COORD_TYPE_INTANGENTS) {
				currentSplineGeometry = null;
			}

		} else if (name.equals("route_spline")) {
			currentSplineGeometry = null;
		}

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		stringBufferChars.append(ch, start, length);

	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}
}
