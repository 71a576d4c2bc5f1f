/*
 * Draws a landmark as an image rendered from an SVG file, falling back to a plain point.
 * getRenderedImage parses the file, removes top-level groups that the current options exclude,
 * scales the document and paints it into a cached image. The options are copied from the
 * LayerTileLoaderLandmark2D and compared on every call, so a change in the loader forces a new
 * render. render uses that image, or draws a point with the object's name when the image is null.
 */
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderLandmark2D;
import com.velvorix.rdf_psf_lite.renderer.MDContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.JOptionPane;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapObjectLandmark2D extends MapDisplayObject {
	private static final Color BACKGROUND_COLOR_TRANSPARENT = new Color(0, 0, 0, 0);

	/**
	 * Cached render result, reused while the four copied options below still equal the loader's;
	 * set back to null when transcoding fails.
	 */
	private BufferedImage img;
	private String filePath;
	private LayerTileLoaderLandmark2D layerLoader;
	private boolean showBackground;
	private boolean highResolution;
	private boolean outline;
	private double scaleFactor;
	/**
	 * Kept per object, so the error dialog appears at most once for each landmark and later
	 * failures only print a stack trace.
	 */
	private boolean transcodeErrorShown;
	
	
	
	public MapObjectLandmark2D(LayerTileLoaderLandmark2D layerLoader, long tiledKey, int poi_id, double lat, double lon, FeatureType featureType, LayerTileLoader layerTileLoader, String label, String filePath)
	{
		super(tiledKey, new double[]{lat, lon, 0},  featureType, layerTileLoader, label);
		
		this.layerLoader = layerLoader;
		this.filePath = filePath;
		this.showBackground = layerLoader.showBackground;
		this.highResolution = layerLoader.highResolution;
		this.outline = layerLoader.outline;
		this.scaleFactor = layerLoader.scaleFactor;

		// Sets a JVM-wide system property, so it affects every Batik use in the process, not only
		// this object.
		System.setProperty("org.apache.batik.warn_destination", "false");
	}
	
	
	public BufferedImage getRenderedImage() throws Exception {
		// With icons switched off, no image is built and render draws the fallback point.
		if(!layerLoader.drawIcon)
			return null;
		
		if(img != null && showBackground == layerLoader.showBackground &&
				highResolution == layerLoader.highResolution &&
				scaleFactor == layerLoader.scaleFactor &&
				outline == layerLoader.outline)
			return img;
		
		// Configuration has changed since the image was generated -> regenerate
		showBackground = layerLoader.showBackground;
		highResolution = layerLoader.highResolution;
		outline = layerLoader.outline;
		scaleFactor = layerLoader.scaleFactor;
		
		// For the iconic view remove parts of the DOM model that should not be rendered 
		final SAXSVGDocumentFactory docFactory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
		final Document svgDoc;
		try (InputStream in = new BufferedInputStream(new FileInputStream(filePath))) {
			svgDoc = docFactory.createDocument(new File(filePath).toURI().toString(), in);
		}
		final Element rootElement = svgDoc.getDocumentElement();

		final NodeList nl = rootElement.getChildNodes();
		// getChildNodes returns a live list, so removing a node shifts the next sibling into index
		// i. Each removal therefore decrements i so that sibling is not skipped; the inner loop
		// does the same with j.
		for (int i = 0; i < nl.getLength(); i++) {
			final Node n = nl.item(i);
			if (n instanceof Element) {
				final Element e = (Element) n;
				if (e.getTagName().equals("g")) {
					final String id = e.getAttribute("id");
					if (id != null) {
						// Removal follows the copied options: BACKGROUND goes when showBackground
						// is off, DETAIL when highResolution is off, and OUTLINE when outline is
						// off. ICON itself is kept, but its nested DETAIL_HIGH_CONTOUR_LINES group
						// goes when highResolution is off.
						if (!showBackground && id.equals("BACKGROUND")) {
							n.getParentNode().removeChild(n);
							i--;
						} else if (id.equals("ICON")) {
							NodeList nl2 = n.getChildNodes();
							for (int j = 0; j < nl2.getLength(); j++) {
								final Node n2 = nl2.item(j);
								if (n2 instanceof Element) {
									final Element e2 = (Element) n2;
									if (e2.getTagName().equals("g")) {
										final String id2 = e2.getAttribute("id");
										if (id2 != null && id2.equals("DETAIL_HIGH_CONTOUR_LINES") && !highResolution) {
											e2.getParentNode().removeChild(n2);
											j--;
										}
									}
								}
							}
						} else if (id.equals("DETAIL") && !highResolution) {
							n.getParentNode().removeChild(n);
							i--;
						} else if (id.equals("OUTLINE") && !outline) {
							n.getParentNode().removeChild(n);
							i--;
						}
					}
				}
			}
		}
		
		// Get the width and height from the root element.
		int docWidth = (int)Math.round(Double.parseDouble(rootElement.getAttribute("width").replace("px","").replace("pt",""))*scaleFactor);
		// Both sizes strip a px or pt suffix and are then scaled, so width 100px with scaleFactor
		// 1.5 becomes 150. Any other unit makes parseDouble throw out of this method. Writing the
		// sizes back keeps the document's size equal to the image's.
		int docHeight = (int)Math.round(Double.parseDouble(rootElement.getAttribute("height").replace("px","").replace("pt",""))*scaleFactor);
		rootElement.setAttribute("width", docWidth+"px");
		rootElement.setAttribute("height", docHeight+"px");

		img =  layerLoader.getGraphicsConfiguration().createCompatibleImage(docWidth, docHeight, BufferedImage.BITMASK);
		if(!showBackground) { // if background is not shown, make sure to make it transparent
			Graphics2D g = (Graphics2D)img.getGraphics();
			g.setBackground(BACKGROUND_COLOR_TRANSPARENT);
			g.dispose();
		}
		
		// Render the svg on the above image
		final EmptySvgTranscoder t = new EmptySvgTranscoder();
		final TranscoderInput i = new TranscoderInput(svgDoc);
		try {
			// Builds the graphics tree only; no output target is given because the tree is painted
			// onto img below.
			t.transcode(i, null);
		} catch(Throwable e) {
			e.printStackTrace();
			if(!transcodeErrorShown) {
				JOptionPane.showMessageDialog(null, 
							"Errot reading SVG file '" + filePath + ":\n" +
							e.getMessage()+"\n" +
							"Further occurrence of this error will only be shown on the console", "SVG Read Error", JOptionPane.ERROR_MESSAGE);
				transcodeErrorShown = true;
			}
			// The blank image is not kept, so the next render draws the fallback point and tries
			// the file again.
			img = null;
			return null;
		}
		Graphics2D g = (Graphics2D)img.getGraphics();
		t.getGraphicsNode().paint(g);
		g.dispose();

		return img;
	}

	/**
	 * Transcodes the SVG document. Exposes rendering result as  graphics node.  
	 */
	private class EmptySvgTranscoder  extends SVGAbstractTranscoder {
		public GraphicsNode getGraphicsNode() {
			return root;
		}
	}
	
	public double distanceTo(double dLon, double dLat, boolean treatPolygonAsLine) throws Exception
	{
		// Longitude differences are scaled by cos(latitude) so they compare with latitude
		// differences in degrees. At latitude 60 the factor is 0.5, so a point 0.2 degrees due
		// east is 0.1 away.
		double dGridSizeXReduction = Math.abs(Math.cos(dLat * Math.PI / 180));
		double dRed2 = dGridSizeXReduction * dGridSizeXReduction;
		
		double dMinDist2 = Double.MAX_VALUE;
		
		// latLonZ holds latitude first, as built in the constructor, while this method's
		// parameters come longitude first.
		double dLat1 = this.latLonZ[0];
		double dLon1 = this.latLonZ[1];

		dMinDist2 = (dLon - dLon1) * (dLon - dLon1) * dRed2 + (dLat - dLat1) * (dLat - dLat1);
		return Math.sqrt(dMinDist2);
	}
	
	public void render(MDContext context) throws Exception {
		final int nameImportance = featureType.displayOrder;
		final Stroke stroke = featureType.stroke;
		
		BufferedImage img = getRenderedImage();
		// A null image, from drawIcon being off or a failed transcode, falls back to a point
		// labelled with the name. Otherwise the image goes to renderImageNonScalable at the same
		// position.
		if(img == null)
			context.renderPoint(this.latLonZ[0], this.latLonZ[1], getPointOrLineColor(), getTextColor(), stroke, name, nameImportance, null);
		else
			context.renderImageNonScalable(latLonZ, img, nameImportance);
	}
}
