/*
 * Abstract base for map renderers. It keeps the visible WGS rectangle, the pixel-per-degree scale
 * derived from it, cached rotation and tilt sines and cosines, and a grid that decides which
 * labels get drawn; subclasses supply the drawing primitives and the screen size. setMapRect must
 * run once the screen size is known, because scaleYPixelPerDegree stays 0 until then and both the
 * aggregation and the meter-per-pixel figures depend on it. renderCommon loads DTM tiles for the
 * rectangle, runs the registered workflow elements in ascending display order while locking the
 * map's tile cache, logs point-aggregation statistics, and finally draws the labels that addText
 * placed in the grid. Labels stay in the grid until clearTextGrid or setTextGridSize resets it.
 */
package com.velvorix.rdf_psf_lite.renderer;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectDTM;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.util.CoordinateUtils;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class MDContext {
	
	/**
	 * Label importance for highlighting a selection; in addText a label gives way only to cells
	 * holding a strictly higher importance.
	 */
	public static final int NAME_IMPORTANCE_HIGHLIGHT_SELECTION = 2200;		
		
	/**
	 * Sentinel for the fixedHeight argument of renderPolyLine_internal, passed by
	 * renderShiftedPolyLine and renderCircle.
	 */
	public static final int FIXED_HEIGHT_NONE = Integer.MAX_VALUE;

	/**
	 * Shared stroke, 3 units wide, used by renderHermiteSpline when splineForm is 0.
	 */
	private static final Stroke STROKE3 = new BasicStroke(3f);	

	//////////////////////////////////////////////////////
	// helper common for current map renderers		
	
	// Map description values
	// -> complete map within -90 to 90, -180, 180 degree
	protected double mapWestWGS          = -180.0;
	protected double mapEastWGS          = 180.0;
	protected double mapSouthWGS         = -90.0;
	protected double mapNorthWGS         = 90.0;
	
	/**
	 * Pixels per degree of latitude, written only by setMapRect as screen height divided by map
	 * height in degrees; it is 0 until setMapRect runs with a non-zero screen width, so
	 * getScaleYMeterPerPixel returns infinity before then.
	 */
	private double scaleYPixelPerDegree; 
	
	// rotation factors
	public double rotation;
	/**
	 * Cached sine and cosine of rotation, refreshed by the constructor and setRotation; rotation
	 * is public, so assign it through setRotation to keep these two in step.
	 */
	protected double rotationSin;
	protected double rotationCos;
	/**
	 * Tilt in radians; like rotation, write it through setTiltRadian so tiltSin and tiltCos match
	 * it.
	 */
	public double tilt;
	protected double tiltCos;

	/**
	 * Cosine of the map center latitude, set by setMapRect; a degree of longitude spans this
	 * fraction of the pixels of a degree of latitude. At latitude 60 it is 0.5, so the same screen
	 * width shows twice as many degrees of longitude as at the equator. renderShiftedPolyLine and
	 * renderHermiteSpline also use it when turning meters into longitude degrees.
	 */
	public double centerGridSizeXReduction = 1.0;

	protected double tiltSin;
	
	// shading and backface culling
	protected boolean shading          = true;
	protected boolean backfaceCulling  = true;

	// background color
	protected Color backgroundColor = new Color(175, 189, 195);
	
	/**
	 * Configuration of the default screen device, fetched once in the constructor.
	 */
	protected GraphicsConfiguration graphicsConfiguration;
	/**
	 * Marks grid cells reserved as spacing around a label; renderCommon skips them because it
	 * draws only non-empty strings.
	 */
	private static final String EMPTY_STRING = "";
	/**
	 * The text grid covers this fixed pixel area, and addText drops labels whose anchor cell falls
	 * outside it. With the default 60 by 40 pixel cells the grid has 2000 / 60 + 1 = 34 columns
	 * and 1500 / 40 + 1 = 38 rows.
	 */
	private static final int MAX_SCREEN_WIDTH = 2000;
	private static final int MAX_SCREEN_HEIGHT = 1500;
	private static final int DEFAULT_TEXT_GRID_SIZE_X = 60;
	private static final int DEFAULT_TEXT_GRID_SIZE_Y = 40;
	
	/**
	 * When false, addText ignores new labels, clearTextGrid does nothing and renderCommon draws no
	 * labels.
	 */
	private boolean drawText = true;
	
	/**
	 * Looked up by table name in the constructor and may be null; renderCommon then loads no DTM
	 * objects and getDTMOffset returns 0.
	 */
	protected LayerTileLoaderMapDisplay dtmLayer;
	/**
	 * Rebuilt at the start of each renderCommon pass from the tiles in the current rectangle and
	 * read by getDTMOffset; null before the first pass.
	 */
	protected List<MapDisplayObjectDTM> dtmObjects;
	
	protected Logger logListener;
	private Map map;
	/**
	 * Parallel arrays kept sorted by ascending display order, with index i of one matching index i
	 * of the other; addWorkflowElement replaces both with longer copies instead of changing them
	 * in place.
	 */
	private MDWorkflowElement[] workflowElements = new MDWorkflowElement[0];
	private int[] workflowElementDisplayOrders = new int[0];
	
	/**
	 * Cell width and height in pixels, set through setTextGridSize (60 by 40 by default).
	 */
	private int textGridSizeX;

	private int textGridSizeY;

	/**
	 * Number of grid columns and rows, derived from the cell size and the fixed maximum screen
	 * size.
	 */
	private int textGridElemsX;

	private int textGridElemsY;

	/**
	 * Parallel per-cell arrays indexed [column][row]. A null text means the cell is free, and
	 * EMPTY_STRING means it is reserved as spacing. A non-empty string is a label anchored there,
	 * stored with its importance, direction, position, altitude and color.
	 */
	private String[][] textGrid;
	private int[][] textGridImportance;
	private double[][] textGridRotX;
	private double[][] textGridRotY;
	private int[][] textGridX;
	private int[][] textGridY;
	private double[][] textGridZ;
	private Color[][] textGridColor;
	public RenderSettings renderSettings;

	/**
	 * Cleared at the start of renderCommon and filled through addClickableMapDisplayObject, so it
	 * lists only objects added since the latest pass began.
	 */
	public List<MapDisplayObject> clickableMapDisplayObjects = new ArrayList<MapDisplayObject>();

	public static final Font DEFAULT_FONT = new Font("Arial Unicode MS", Font.PLAIN, 10);
	
	/**
	 * Size in pixels of the cells that the aggregated render methods use to merge neighboring
	 * points. 1.0 means single pixels, and values above 1.0 also turn on the statistics logging in
	 * renderCommon.
	 */
	public double aggregatePixel = 1.0;
	
	/**
	 * Point statistics summed by the aggregated render methods and reset after renderCommon logs
	 * them.
	 */
	private int aggrPolyCount = 0;
	private int aggrPolySumPointsOrig = 0;
	private int aggrPolySumPointsAggr = 0;
	private int aggrLineCount = 0;
	private int aggrLineSumPointsOrig = 0;
	private int aggrLineSumPointsAggr = 0;
	
	
	/**
	 * Sets identity rotation and tilt, picks up the default screen configuration, allocates the
	 * default text grid, finds the DTM layer and registers the basic map content as the first
	 * workflow element. The DTM lookup result is cast, so a layer of another type under that table
	 * name makes the constructor throw ClassCastException.
	 */
	public MDContext(Map map, Logger logListener, RenderSettings renderSettings) {
	
		this.map = map;
		this.logListener = logListener;
		this.renderSettings = renderSettings;
		
		this.rotation = 0;
		this.rotationSin = Math.sin(this.rotation);
		this.rotationCos = Math.cos(this.rotation);
		this.tilt = 0;
		this.tiltSin = Math.sin(this.tilt);
		this.tiltCos = Math.cos(this.tilt);
		
		// In a headless environment getDefaultScreenDevice throws HeadlessException, so
		// construction needs a screen device.
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice screen = ge.getDefaultScreenDevice();
		graphicsConfiguration = screen.getDefaultConfiguration();
		
		setTextGridSize(DEFAULT_TEXT_GRID_SIZE_X, DEFAULT_TEXT_GRID_SIZE_Y);
		
		dtmLayer = (LayerTileLoaderMapDisplay) map.layers.getLayerByTableName("RDFPL_DIGITAL_TERRAIN");

		addWorkflowElement(new BasicMapContent(map), MDWorkflowElement.DISPLAY_BASIC_MAP_CONTENT);
	}

	/**
	 * Runs one full render pass. DTM tiles are loaded and the click list is cleared before any
	 * workflow element draws, and the labels collected during the pass are drawn after all
	 * content.
	 */
	protected void renderCommon() {
		
		long start = System.currentTimeMillis();
		
		clickableMapDisplayObjects.clear();

		dtmObjects = new ArrayList<MapDisplayObjectDTM>();
		if (dtmLayer != null && dtmLayer.visible) {
			try {
				// Casts each returned object to MapDisplayObjectDTM. Any failure, including a
				// wrong type, is logged and leaves the list with the objects added before it.
				for (Iterator<List<MapObject>> it = map.getMapObjects(dtmLayer, mapWestWGS, mapEastWGS, mapSouthWGS, mapNorthWGS, false).values().iterator(); it.hasNext();) {
					for (MapObject object : it.next()) {
						dtmObjects.add((MapDisplayObjectDTM) object);
					}
				}
			} catch (Exception e) {
				logListener.error("Error loading DTM layer object");
			}
		}
		
		try {
			// Workflow elements run while holding the monitor of the map's tile cache, so code
			// that locks the same object waits for the whole pass. An exception aborts the loop,
			// so later elements are not drawn in that pass; a ConcurrentModificationException is
			// only printed, while any other exception is logged.
			synchronized (map.getTileCache()) {
				for (MDWorkflowElement e : workflowElements)
					e.render(this);
			}
		} catch (ConcurrentModificationException e) {
			System.out.println("MapRenderer: ConcurrentModificationException " + e.getMessage());
		} catch (Exception e) {
			logListener.error("Error rendering map", e);
		}
		
		// The averages divide int by int before Math.round, so they are truncated; for example, 10
		// points over 3 polygons reports 3. Each counter set is reset only when its count is above
		// 0.
		if (aggregatePixel > 1.0) {
			logListener.info(Math.round(getScaleYMeterPerPixel()) + " meter/pixel, only drawing point if in differnt " + aggregatePixel+"x"+aggregatePixel+" pix grid than previous");
			
			if (aggrPolyCount > 0) {
				logListener.info("  Poly aggr savings " + aggrPolySumPointsOrig + " points --> " + aggrPolySumPointsAggr +
						" (" + Math.round(100.0 * aggrPolySumPointsAggr / aggrPolySumPointsOrig) + "% of orig), " +
						Math.round(aggrPolySumPointsOrig / aggrPolyCount) + " --> " + Math.round(aggrPolySumPointsAggr / aggrPolyCount) + " avg points per polygon");
				aggrPolySumPointsOrig = 0;
				aggrPolySumPointsAggr = 0;
				aggrPolyCount = 0;				
			}
			if (aggrLineCount > 0) {
				logListener.info("  Line aggr savings " + aggrLineSumPointsOrig + " points --> " + aggrLineSumPointsAggr +
						" (" + Math.round(100.0 * aggrLineSumPointsAggr / aggrLineSumPointsOrig) + "% of orig), " +
						Math.round(aggrLineSumPointsOrig / aggrLineCount) + " --> " + Math.round(aggrLineSumPointsAggr / aggrLineCount) + " avg points per polygon");
				aggrLineSumPointsOrig = 0;
				aggrLineSumPointsAggr = 0;
				aggrLineCount = 0;				
			}
		}
		
		
		// A label direction with negative x is turned around by negating both components, so
		// (-0.8, 0.6) becomes (0.8, -0.6): the same line, pointing toward positive x.
		if (drawText) {
			for (int gx = 0; gx < textGridElemsX; gx++) {
				for (int gy = 0; gy < textGridElemsY; gy++) {
					String t = textGrid[gx][gy];
					
					if (t != null && t.length() > 0) {
						if (textGridRotX[gx][gy] < 0) {
							textGridRotX[gx][gy] = -textGridRotX[gx][gy];
							textGridRotY[gx][gy] = -textGridRotY[gx][gy];
						}
						
						drawTextString(t, textGridColor[gx][gy], textGridX[gx][gy], textGridY[gx][gy], textGridZ[gx][gy], textGridRotX[gx][gy], textGridRotY[gx][gy]);
					}
				}
			}
		}
		// The elapsed time covers DTM loading, workflow elements, logging and labels.
		System.out.println("Map rendered in " + (System.currentTimeMillis() - start) + " msec");
	}

	/**
	 * Packs the two points into a six-value lat, lon, height array and draws it with a z scale of
	 * 1.0 and the name not along the line.
	 */
	public void renderLine(double lat1, double lon1, double height1, double lat2, double lon2, double height2, Color lineColor, 
			Color fontColor, Stroke stroke, String name, int nameImportance)     {		
		
		renderPolyLine(new double [] { lat1, lon1, height1, lat2, lon2, height2 }, lineColor, fontColor, stroke, name, nameImportance, false, 1.0);
	}

	public abstract void renderPolygonWithFixedHeight(MapDisplayObjectPolygon polygon, int height, Color lineColor, Color fillColor, 
			 Color textColor, Stroke stroke, String name, int nameImportance) throws Exception;

	/**
	 * Draws the footprint at groundClearance with the name. Only for a positive height does it add
	 * transparent walls and a top at z = height; both values are used as given, so height is not
	 * added to groundClearance.
	 */
	public void renderBuildingFootprintWithHeight(MapDisplayObjectPolygon o, int height, int groundClearance, Color lineColor, 
			Color fillColor, Color textColor, Stroke stroke, String name, int nameImportance) throws Exception {
		
		// bottom footprint
		renderPolygonWithFixedHeight(o, groundClearance, lineColor, fillColor, textColor, stroke, name, nameImportance);
		
		if (height > 0) {
			// Same color with alpha 40 out of 255, so the walls and top stay see-through over the
			// base.
			Color fillColorTrans = new java.awt.Color(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), 40);

			// walls
			for (int i = 3; i < o.latLonZ.length; i += 3) { 
				// Each step i covers the edge from point i/3 - 1 to point i/3, and the flag is
				// indexed by that start point. A closed square stored as 5 points (15 values)
				// gives i = 3, 6, 9, 12 and so 4 walls. Each wall is a five-point rectangle whose
				// last point repeats the first.
				if (!o.pointStartsAnInvisibleLine[i/3-1]) { // skip walls where invisible border started
					double[] wallLatLonZ = new double []{o.latLonZ[i-3], o.latLonZ[i-2], groundClearance, 
														 o.latLonZ[i-3], o.latLonZ[i-2], height, 
														 o.latLonZ[i], o.latLonZ[i+1], height, 
														 o.latLonZ[i], o.latLonZ[i+1], groundClearance, 
														 o.latLonZ[i-3], o.latLonZ[i-2], groundClearance
														};
					MapDisplayObjectPolygon wo = new MapDisplayObjectPolygon(wallLatLonZ, null);
					renderPolygon(wo, lineColor, fillColorTrans, null, stroke, null, 0);
				}
			}
			
			// top footprint
			renderPolygonWithFixedHeight(o, height, lineColor, fillColorTrans, null, stroke, null, nameImportance);
		}
	}

	/**
	 * Delegates with z and the three offsets at 0 and clampToGround false.
	 */
	public void renderPoint(double lat, double lon, int iTextMinusYPxOffset, Color pointColor, Color fontColor, Stroke stroke, 
			String name, int nameImportance, BufferedImage poiIcon) {

		renderPoint(lat, lon, 0, 0, 0, 0, iTextMinusYPxOffset, false, pointColor, fontColor, stroke, name, nameImportance, poiIcon);
	}

	public void renderPoint(double lat, double lon, Color pointColor, Color fontColor, Stroke stroke, String name, 
			int nameImportance, BufferedImage poiIcon) {

		renderPoint(lat, lon, 0, 0, 0, 0, 0, false, pointColor, fontColor, stroke, name, nameImportance, poiIcon);
	}

	/**
	 * Point without label or icon at the given z; name, font color and icon are passed as null.
	 */
	public void renderPoint(double lat, double lon, double z, Color pointColor, Stroke stroke, int nameImportance) {
		
		renderPoint(lat, lon, z, 0, 0, 0, 0, false, pointColor, null, stroke, null, nameImportance, null);
	}

	public abstract void renderPoint(double lat, double lon, double z, double offsetX, double offsetY, double offsetZ, int textMinusYPxOffset, boolean clampToGround, Color pointColor, Color fontColor, Stroke stroke, String name, int nameImportance, BufferedImage poiIcon);

	public abstract void renderPoint(double lat, double lon, double z, double offsetX, double offsetY, double offsetZ, int textMinusYPxOffset, boolean clampToGround, Color pointColor, Color fontColor, Stroke stroke, String name, int nameImportance, BufferedImage poiIcon, boolean hidden);

	public abstract void renderSign(double lat, double lon, Color postColor, int postPixelHeight, int offsetPixel, Stroke postStroke, int sequence, Image icon, int iconRotAngle, Image suppIcon, int suppIconOffsetX, int suppIconOffsetY);

	public abstract void renderSign(double lat, double lon, int noImageHeightOffsets, Image icon);

	public abstract void renderTexturedPolygons(float[][] trianglesTextureCoords, float[][] trianglesNormalCoord, double[][] trianglesWorldCoord, float[][] trianglesColors, String textureFile, boolean detailedPolygons, Color lineColor, Stroke stroke, String name, int nameImportance, double[] matrix, boolean renderAsWireframe) throws Exception;

	//////////////////////
	// line methods

	public void renderShiftedPolyLine(double[] latLonZ, Color lineColor, Color fontColor, Stroke stroke, String name, int nameImportance, boolean nameAlongLine, double zScaleFactor, boolean shiftToRight, double offsetMeter) {
		
		// The current centerGridSizeXReduction is passed in, so the result depends on the last
		// setMapRect.
		double[] shiftedLatLonZ = CoordinateUtils.shiftPolyLine(latLonZ, shiftToRight, offsetMeter, centerGridSizeXReduction);
		
		// FIXED_HEIGHT_NONE as fixedHeight keeps each point's own height.
		renderPolyLine_internal(shiftedLatLonZ, null, 0, 0, 0, lineColor, fontColor, stroke, name, nameImportance, nameAlongLine, zScaleFactor, FIXED_HEIGHT_NONE);
	}
	
	/**
	 * Approximates the circle with a closed 64-point polyline at z = 0, with no name, importance
	 * 22000 and a z scale of 0.
	 */
	public void renderCircle(double centerLat, double centerLon, double radiusMeter, Color lineColor, Color fontColor, Stroke stroke) {	
	// radius in meter

		int pn = 0;
		// Angles 0, 0.1, ..., 6.2 give 63 samples before the loop stops below 2 pi, plus one
		// closing point, which exactly fills the 64 slots.
		double[] dLatLonZ = new double[64*3];
		// Uses the circle's own latitude, not the view center. Near the poles it approaches 0 and
		// the longitude offsets grow without bound.
		double gridSizeXReduction = Math.abs(Math.cos(centerLat * Math.PI / 180.0));
	
		for (double angle = 0; angle < 2*Math.PI; angle += 0.1) {
			// Meters become degrees at 111323.87 meters per degree, and longitude is further
			// divided by the reduction. For a 1000 m radius at latitude 60, dy reaches 0.00898
			// degrees and dx 0.01797 degrees.
			double dxDegree = (radiusMeter * Math.cos(angle) / 100000.0) / (1.113238715696961 * gridSizeXReduction);
			double dyDegree = (radiusMeter * Math.sin(angle) / 100000.0) / (1.113238715696961);
			
			dLatLonZ[pn] =  centerLat + dyDegree;
			dLatLonZ[pn+1] = centerLon + dxDegree;
			dLatLonZ[pn+2] = 0;
			pn += 3;
		}
		
		dLatLonZ[pn] = dLatLonZ[0];
		dLatLonZ[pn+1] = dLatLonZ[1];
		dLatLonZ[pn+2] = dLatLonZ[2];
		
		renderPolyLine_internal(dLatLonZ, null, 0, 0, 0, lineColor, fontColor, stroke, null, 22000, false, 0, FIXED_HEIGHT_NONE);
	}

	/**
	 * Draws a cubic Hermite curve through consecutive points, one segment per point pair. Each
	 * segment is sampled at numPoints positions and passed to renderPolyLine or
	 * renderPolyLineThick as its own polyline. Tangents are in meters and laid out like latLonZ,
	 * three values per point.
	 */
	public void renderHermiteSpline(double[] latLonZ, float[] intangentsYXZ, float[] outtangentsYXZ, 
			double interpolationPointDistanceMeter, Color lineColor, Color fontColor, double widthMeter,
			String linkName, int nameImportance, boolean nameAlongLine, int splineForm, boolean drivingSplineForward) throws Exception {
		
		double lengthDegree = 0;
		
		// Sums absolute latitude and longitude differences in degrees over all segments, without
		// the longitude reduction.
		for (int iPoint = 3; iPoint < latLonZ.length; iPoint += 3) {
			lengthDegree += Math.abs(latLonZ[iPoint - 3] - latLonZ[iPoint]) + Math.abs(latLonZ[iPoint - 2] - latLonZ[iPoint + 1]);
		}
		
		// Picks the number of samples per segment so that samples are about
		// interpolationPointDistanceMeter apart on average. The length is a Manhattan sum of the
		// lat and lon deltas, so it is only an estimate. For example, 0.01 degrees over 2 segments
		// with 100 m spacing gives round(1113 / 100 / 2) + 1 = 7 points per segment. Both segment
		// ends are always taken, so there are at least 2.
		int numPoints = Math.max(2, (int) Math.round(lengthDegree * 100000.0 * 1.113238715696961 / 
				interpolationPointDistanceMeter / (latLonZ.length / 3.0 - 1.0)) + 1);
	
		// Neighboring segments share their end sample, and linkName goes to every segment's call.
		for (int index = 0; index < latLonZ.length-3; index += 3) {
	
			// Uses the view center reduction for every segment, not the segment's own latitude.
			double xRed = centerGridSizeXReduction;
			
			double[] lineYXZ = new double[3*numPoints];
			
			for (int t = 0; t < numPoints; t++) {
		
				// s runs from 0 to 1 inclusive.
				double s = t / (double) (numPoints - 1);
				
				// From spline theory: find the hermite control parameters 
				// Calculate basis function 
				double h1 = 2 * s * s * s - 3 * s * s + 1;           // calculate basis function 1 
				double h2 = -2 * s * s * s + 3 * s * s;              // calculate basis function 2 
				double h3 = s * s * s - 2 * s * s + s;               // calculate basis function 3 
				double h4 = s * s * s - s * s;                       // calculate basis function 4 -> spline point
				
				// meter to degree
				double m2d = 8.982799339438478e-06;
	
				// At s = 0 only h1 is 1, and at s = 1 only h2 is 1, while h3 and h4 are 0 at both
				// ends. Each segment therefore starts and ends exactly on its input points, and
				// the out-tangent of the start point and the in-tangent of the end point only bend
				// it in between.
				lineYXZ[3*t] =   h1 * latLonZ[index] + h2 * latLonZ[index+3] + (h3 * outtangentsYXZ[index] - h4 * intangentsYXZ[index+3]) * m2d;
				// m2d is the reciprocal of 111323.87 meters per degree and turns meter tangents
				// into degrees; longitude is further divided by xRed, and the z tangents on the
				// next line stay in meters.
				lineYXZ[3*t+1] = h1 * latLonZ[index+1] + h2 * latLonZ[index+4] + (h3 * outtangentsYXZ[index+1] - h4 * intangentsYXZ[index+4]) * m2d / xRed;
				lineYXZ[3*t+2] = h1 * latLonZ[index+2] + h2 * latLonZ[index+5] + (h3 * outtangentsYXZ[index+2] - h4 * intangentsYXZ[index+5]); 
			}
			
			// splineForm 0 draws a thin line with STROKE3, 2 draws a thick band with an arrow, and
			// any other value draws a thick band without one.
			if (splineForm == 0)
				renderPolyLine(lineYXZ, lineColor, fontColor, STROKE3, linkName, nameImportance, nameAlongLine, 1.0);
			else 
				renderPolyLineThick(lineYXZ, lineColor, fontColor, widthMeter, linkName, nameImportance, nameAlongLine, 1.0, splineForm == 2, drivingSplineForward);
		}
	}

	public abstract void renderPolyLineThick(double[] latLonZ, Color lineColor, Color fontColor, double widthMeter, String linkName, int nameImportance, boolean nameAlongLine, double zScaleFactor, boolean arrow, boolean drivingForward) throws Exception;
	
	//////////////////////////////////////////////////////
	// drawing related stuff

	public abstract void renderToImage(Graphics2D g, int width, int height, boolean isSuperSamplingRendering) throws Exception;
	
	public abstract void drawScale(boolean b);

	public abstract int getScreenWidth();

	public abstract int getScreenHeight();

	public Color getBackgroundColor() {
		
		return backgroundColor;
	}
	
	public void setBackgroundColor(Color color) {
		
		backgroundColor = color;
	}

	//////////////////////////////////////////////////////
	// map parameter related stuff

	public double getScaleYPixelPerDegree() {
		return scaleYPixelPerDegree;
	}
	
	/**
	 * 111323.87 meters per degree of latitude divided by pixels per degree; at 1000 pixels per
	 * degree a pixel covers about 111 meters.
	 */
	public double getScaleYMeterPerPixel() {
		return 111323.8715696961 / scaleYPixelPerDegree;
	}

	/**
	 * Stores radians and recomputes sine and cosine only when the value changes; 90 degrees
	 * becomes pi / 2.
	 */
	public void setRotation(double degreeClockwiseFromNorth) {
		double newRotation = degreeClockwiseFromNorth * Math.PI / 180;
		if (newRotation != rotation) {
			rotation = newRotation;
			rotationSin = Math.sin(rotation);
			rotationCos = Math.cos(rotation);
		}
	}
	
	public double getRotationDegreeNorthClockwise() {
		return rotation * 180d / Math.PI;
	}
	
	/**
	 * Turns the clockwise-from-north angle into a counter-clockwise-from-east one: north gives pi
	 * / 2, and east (90 degrees clockwise) gives 0.
	 */
	public double getRotationRadian() {
		return Math.PI / 2 - rotation;
	}
	
	/**
	 * Cosine of rotation itself, not of the angle returned by getRotationRadian; the same holds
	 * for the sine below.
	 */
	public double getRotationCosRadian() {
		return rotationCos;
	} 	
	
	public double getRotationSinRadian() {
		return rotationSin;
	}

	/**
	 * As in setRotation, the caches are refreshed only on change.
	 */
	public void setTiltRadian(double radian) {
		if (radian != tilt) {
			tilt = radian;
			tiltSin = Math.sin(tilt);
			tiltCos = Math.cos(tilt);
		}
	}
	
	public double getTiltRadian() {
		return tilt;
	}

	public void setShading(boolean on) {

		shading = on;
	}
	
	public boolean getShading() {
		
		return shading;
	}
	
	public void setBackFaceCulling(boolean on) {

		backfaceCulling = on;
	}
	
	public boolean getBackFaceCulling() {

		return backfaceCulling;
	}
	
	
	//////////////////////////////////////////////////////
	// various utility methods

	public abstract void renderArc(double centerLat, double centerLon, double centerAlt, int widthInPixel, int heightInPixel, int startAngle, int endAngle, Color lineColor, Color fillColor, boolean filled);

	public abstract void renderPolyLine(double[] latLonZ, Color lineColor, Color fontColor, Stroke stroke, String name, int nameImportance, boolean nameAlongLine, double zScaleFactor);

	public abstract void renderPolyLine(double[] latLonZ, double offsetX, double offsetY, double offsetZ, Color lineColor, Color fontColor, Stroke stroke, String name, int nameImportance, boolean nameAlongLine, double zScaleFactor);

	/**
	 * @param pointStartsAnInvisibleLine boolean array, true for every point where the next line to next point is invisible, can be null for visible lines only
	 */
	protected abstract void renderPolyLine_internal(double[] latLonZ, boolean[] pointStartsAnInvisibleLine, double offsetX, double offsetY, double offsetZ, Color lineColor, Color fontColor, Stroke stroke, String name, int nameImportance, boolean nameAlongLine, double zScaleFactor, int fixedHeight);


	/**
	 * Renders an aggregated line: a point is skipped if it falls into the same
	 * aggregation pixel cell as the previous point. Lines whose points all lie
	 * on the same pixel are not rendered.
	 */
	public void renderPolyLineAggregated(double[] latLonZ, Color pointOrLineColor, Color textColor, Stroke stroke, String name, int displayOrder, boolean nameAlongLine, double zScaleFactor) {
		
		// Kept points are collected as boxed triples, then copied into a plain array.
		List <Double> generalizedPoints = new ArrayList<Double>();
	
		// Previous cells start at Integer.MAX_VALUE, so the first point counts as a new cell
		// unless it projects to that value.
		int prevPixelX = Integer.MAX_VALUE;
		int prevPixelY = Integer.MAX_VALUE;
		int prevPixelX1 = Integer.MAX_VALUE;
		int prevPixelY1 = Integer.MAX_VALUE;
		boolean allPointsOnSamePixel = true;

		// Both axes are projected with the latitude scale onto cells aggregatePixel wide. With
		// 1000 pixels per degree and aggregatePixel 4, longitudes 10.000 and 10.001 give cells
		// 2500 and round(2500.25) = 2500, so the second point is dropped unless it is the last.
		for(int p = 0; p < latLonZ.length / 3; p++) {
			// just map pixel from aggregated grid remember as last pixel
			int pixelX = (int) (Math.round(latLonZ[3*p+1]*scaleYPixelPerDegree/aggregatePixel));
			int pixelY = (int) (Math.round(latLonZ[3*p]*scaleYPixelPerDegree/aggregatePixel));
			// The last point is kept regardless, so the line still reaches its end.
			if ((pixelX != prevPixelX)
					|| (pixelY != prevPixelY)
					|| (p == (latLonZ.length / 3) - 1)
				) {
				generalizedPoints.add(latLonZ[3*p]);
				generalizedPoints.add(latLonZ[3*p+1]);
				generalizedPoints.add(latLonZ[3*p+2]);
			} 
			// The previous cell is updated for dropped points too, so a run of points inside one
			// cell collapses onto its first point.
			prevPixelX = pixelX;
			prevPixelY = pixelY;
			
			// also check if all points would be on same pixel if no aggregation
			pixelX = (int) (Math.round(latLonZ[3*p+1]*scaleYPixelPerDegree));
			// A second test on the one-pixel grid skips the line only if no point moves to another
			// pixel, which includes a single-point line. In the example above 10000 and 10001
			// differ, so the line is drawn.
			pixelY = (int) (Math.round(latLonZ[3*p]*scaleYPixelPerDegree));
			if (p > 0 && ((pixelX != prevPixelX1) || (pixelY != prevPixelY1)))
				allPointsOnSamePixel = false;
			prevPixelX1 = pixelX;
			prevPixelY1 = pixelY;
		}
		
		if (allPointsOnSamePixel) {
			// skip line
			return;
		}
		
		// Counted only for lines that are actually drawn.
		aggrLineCount++;
		
		double[] latLonZaggr = new double[generalizedPoints.size()];
		for (int i = 0; i < generalizedPoints.size(); i++)
			latLonZaggr[i] = generalizedPoints.get(i);
		
		renderPolyLine(latLonZaggr, pointOrLineColor, textColor, stroke, name, displayOrder, nameAlongLine, zScaleFactor);
		
		aggrLineSumPointsOrig += latLonZ.length / 3;
		aggrLineSumPointsAggr += latLonZaggr.length / 3;
	}

	public abstract void renderPolygon(MapDisplayObjectPolygon polygon, Color lineColor, Color fillColor, Color textColor, Stroke stroke, String name, int nameImportance) throws Exception;
	public abstract void renderPolygon(MapDisplayObjectPolygon polygon, double height, double groundClearance, double offsetZ, Color lineColor, Color fillColor, Color textColor, Stroke stroke, String name, int nameImportance) throws Exception;

	/**
	 * Renders an aggregated polygon: a point is skipped if it falls into the same
	 * aggregation pixel cell as the previous point, unless it is the last point or
	 * borders an invisible line. The original points are restored afterwards.
	 */
	public void renderPolygonAggregated(MapDisplayObjectPolygon o, Color lineColor, Color fillColor, Color textColor, Stroke stroke, String name, int nameImportance) throws Exception {
		
		List <Double> generalizedPoints = new ArrayList<Double>();
		List <Boolean> generalizedPointsInv = new ArrayList<Boolean>();

		int prevPixelX = Integer.MAX_VALUE;
		int prevPixelY = Integer.MAX_VALUE;
		int prevPixelX1 = Integer.MAX_VALUE;
		int prevPixelY1 = Integer.MAX_VALUE;
		boolean allPointsOnSamePixel = true;

		for(int p = 0; p < o.latLonZ.length / 3; p++) {
			// just map pixel from aggregated grid remember as last pixel
			int pixelX = (int) (Math.round(o.latLonZ[3*p+1]*scaleYPixelPerDegree/aggregatePixel));
			int pixelY = (int) (Math.round(o.latLonZ[3*p]*scaleYPixelPerDegree/aggregatePixel));
			// Besides a new cell or the last point, a point is kept when it starts or ends an
			// invisible edge, so invisible borders keep both end points. At p = 0 the first test
			// holds for any cell other than Integer.MAX_VALUE, and short-circuit evaluation then
			// skips the [p - 1] lookup. pointStartsAnInvisibleLine must be non-null, with one
			// entry per point.
			if ((pixelX != prevPixelX) 
					|| (pixelY != prevPixelY) 
				    || (p == (o.latLonZ.length / 3) - 1)
					|| (o.pointStartsAnInvisibleLine[p])
					|| (o.pointStartsAnInvisibleLine[p-1])
				)
			{
				generalizedPoints.add(o.latLonZ[3*p]);
				generalizedPoints.add(o.latLonZ[3*p+1]);
				generalizedPoints.add(o.latLonZ[3*p+2]);
				generalizedPointsInv.add(o.pointStartsAnInvisibleLine[p]);
			}
			prevPixelX = pixelX;
			prevPixelY = pixelY;

			// also check if all points would be on same pixel if no aggregation
			pixelX = (int) (Math.round(o.latLonZ[3*p+1]*scaleYPixelPerDegree));
			pixelY = (int) (Math.round(o.latLonZ[3*p]*scaleYPixelPerDegree));
			if (p > 0 && ((pixelX != prevPixelX1) || (pixelY != prevPixelY1)))
				allPointsOnSamePixel = false;
			prevPixelX1 = pixelX;
			prevPixelY1 = pixelY;
		}
		
		// Counted before the skip below, whereas the point sums are added only for drawn polygons.
		aggrPolyCount++;
		
		if (allPointsOnSamePixel) {
			// skip poly
			return;
		}
		

		// The polygon's own arrays are swapped for the generalized ones while renderPolygon runs,
		// and put back afterwards. If renderPolygon throws, the restore lines are not reached and
		// the object keeps the generalized arrays.
		double[] latLonZSave = o.latLonZ;
		boolean[] invSave = o.pointStartsAnInvisibleLine;
		
		o.latLonZ = new double[generalizedPoints.size()];
		for (int i = 0; i < generalizedPoints.size(); i++)
			o.latLonZ[i] = generalizedPoints.get(i);
		
		o.pointStartsAnInvisibleLine = new boolean[generalizedPointsInv.size()];
		for (int i = 0; i < generalizedPointsInv.size(); i++)
			o.pointStartsAnInvisibleLine[i] = generalizedPointsInv.get(i);
		
		renderPolygon(o, lineColor, fillColor, textColor, stroke, name, nameImportance);

		
		aggrPolySumPointsOrig += latLonZSave.length / 3;
		aggrPolySumPointsAggr += o.latLonZ.length / 3;
		
		o.latLonZ = latLonZSave;
		o.pointStartsAnInvisibleLine = invSave;
	}

	public abstract void renderImage(double[] centerLatLonZ, BufferedImage image, double[] imageResolutionMeterPerPixelXY, int nameImportance);

	public abstract void renderImage(double[] centerLatLonZ, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, BufferedImage image, double[] imageResolutionMeterPerPixelXY, int nameImportance);

	public abstract void renderImage(double[] centerLatLonZ, BufferedImage image, double[] imageResolutionMeterPerPixelXY, int nameImportance, double rotateX, double rotateY, double rotateZ);

	/**
	 * Delegates with a zero pixel offset.
	 */
	public void renderImageNonScalable(double[] centerLatLonZ, BufferedImage image, int nameImportance) {
		
		renderImageNonScalable(centerLatLonZ, image, 0, 0, nameImportance);
	}

	/**
	 * Renders an image into the map at the given offset.
	 */
	public abstract void renderImageNonScalable(double[] centerLatLonZ, BufferedImage image, int offsetX, int offsetY, int nameImportance);		
	public abstract void renderImageNonScalable(double[] centerLatLonZ, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, BufferedImage image, int nameImportance);

	public abstract void renderImageNonScalable(double[] centerLatLonZ, BufferedImage image, int offsetX, int offsetY, String name, Color color, int nameImportance);

	/**
	 * Converts screen coordinates to map coordinates: latLonZ[0] = lat, latLonZ[1] = lon, latLonZ[2] = z
	 */
	public abstract void screenToMap(int screenX, int screenY, double[] latLonZ);

	public double getCurrentMapWidth() {
		return mapEastWGS - mapWestWGS;
	}

	public double getCurrentMapHeight() {
		return mapNorthWGS - mapSouthWGS;
	}

	public double getCurrentMapCenterX() {
		return (mapWestWGS + mapEastWGS) / 2;
	}

	/**
	 * WgsRectangle takes west, north, east and south in that order.
	 */
	public WgsRectangle getCurrentMapViewRect() {
		return new WgsRectangle(mapWestWGS, mapNorthWGS, mapEastWGS, mapSouthWGS);
	}

	public double getCurrentMapCenterY() {
		return (mapNorthWGS + mapSouthWGS) / 2;
	}

	public void setMapRect(double mapWestWgs, double mapEastWgs, double mapSouthWgs, double mapNorthWgs) {
		
		setMapRect(mapWestWgs, mapEastWgs, mapSouthWgs, mapNorthWgs, false);
	}

	/**
	 * Degenerate spans are widened by 0.1 degrees on each side, so south = north = 48 becomes 47.9
	 * to 48.1. While getScreenWidth() is 0 the rectangle is stored as given and the scale stays
	 * unchanged.
	 */
	public void setMapRect(double mapWestWgs, double mapEastWgs, double mapSouthWgs, double mapNorthWgs, boolean bCheckWidthIntegrity) {
		
		//Check with same north south or east west boundary and try to adapt
		if (mapSouthWgs == mapNorthWgs){
			System.out.println("ERROR: Maprectangle to set has same north and south boundary - adapting values");
			mapSouthWgs = mapSouthWgs - 0.1;
			mapNorthWgs = mapNorthWgs + 0.1;
		}
		if (mapWestWgs == mapEastWgs){
			System.out.println("ERROR: Maprectangle to set has same west and east boundary - adapting values");
			mapWestWgs = mapWestWgs - 0.1;
			mapEastWgs = mapEastWgs + 0.1;
		}
		
		mapWestWGS = mapWestWgs;
		mapEastWGS = mapEastWgs;
		mapSouthWGS = mapSouthWgs;
		mapNorthWGS = mapNorthWgs;
		
		// The height is kept, and west and east are recomputed around the center so that the map
		// takes the screen's aspect ratio. For example, a 1000 by 500 screen and latitudes 47 to
		// 49 give 250 pixels per degree, a reduction of cos 48 = 0.669 and a width of 1000 / (250
		// * 0.669) = 5.98 degrees.
		if (getScreenWidth() != 0) {
			boolean bFitToScreen = true;
			double dCenterX = getCurrentMapCenterX();
			// These values are replaced inside the loop, whose body runs at least once.
			double dMapWidthNew = (getScreenWidth() / (scaleYPixelPerDegree * centerGridSizeXReduction));
			while (bFitToScreen) {
				
				double dMapHeight = getCurrentMapHeight();
				// (south + north) * pi / 360 is the center latitude in radians.
				centerGridSizeXReduction = Math.abs(Math.cos(((mapSouthWGS + mapNorthWGS) * Math.PI / 360)));
				
				this.scaleYPixelPerDegree = (dMapHeight == 0) ? 1 : (getScreenHeight() / dMapHeight);
				dCenterX = getCurrentMapCenterX();
				dMapWidthNew = (getScreenWidth() / (scaleYPixelPerDegree * centerGridSizeXReduction));
				
				if (!bCheckWidthIntegrity) {
					bFitToScreen = false;
				} else {
					// With the integrity check on, each step grows the height by 0.002 degrees,
					// which lowers the scale and widens the map, until the width reaches the
					// requested east-west span.
					if (dMapWidthNew < (mapEastWgs - mapWestWgs)) {
						// map too narrow for the requested width: enlarge vertically
						mapSouthWGS = mapSouthWGS - 0.001;
						mapNorthWGS = mapNorthWGS + 0.001;
					} else {
						bFitToScreen = false;
					}
				}
			}
			mapWestWGS = dCenterX - dMapWidthNew / 2;
			mapEastWGS = dCenterX + dMapWidthNew / 2;
		}
	}

	//////////////
	// display text on screen

	public void setDrawText(boolean on) {
		
		drawText = on;
	}
	
	/**
	 * Only the text array is reset. Importance and the other values stay but are ignored, since
	 * placement and drawing test the text first.
	 */
	protected void clearTextGrid() {
		
		for (int gx = 0; drawText && gx < textGridElemsX; gx++)
			for (int gy = 0; gy < textGridElemsY; gy++)
				textGrid[gx][gy] = null;
	}
	
	/**
	 * Places labels on a coarse grid: a label reserves its cell and neighbors and gives way only
	 * to cells holding a strictly higher importance. Without a Graphics2D, the coordinates are
	 * centered on 0 and the cell size is scaled by the map. With 60-pixel cells and 1000 pixels
	 * per degree, a cell is 60 * 100000 / 1000 = 6000 units, and coordinate 0 maps to grid column
	 * 17.
	 */
	protected void addText(Graphics2D g, String txt, int xCenter, int yCenter, double altitudeMeter, Color color, int importance, double rotateX, double rotateY) {
		
		if (!drawText || txt == null || txt.length() == 0)
			return;
		
		// use coordinates on text grid and font size in pixel
		int gridSizeX = g == null ? (int) (this.textGridSizeX * 100000d / getScaleYPixelPerDegree()) : this.textGridSizeX;
		if (gridSizeX == 0)
			gridSizeX = 1;
		int gridSizeY = g == null ? (int) (this.textGridSizeY * 100000d / getScaleYPixelPerDegree()) : this.textGridSizeY;
		if (gridSizeY == 0)
			gridSizeY = 1;
		
		// Integer division truncates toward zero, so in the centered mode coordinates from -5999
		// to 5999 all fall in the same column.
		int gridX = xCenter / gridSizeX + (g == null ? textGridElemsX / 2 : 0);
		int gridY = yCenter / gridSizeY + (g == null ? textGridElemsY / 2 : 0);
		
		if (gridX < 0 || gridX >= textGridElemsX || gridY < 0 || gridY >= textGridElemsY)
			return;
		
		// if no graphics is given, use approximate text width assuming 7 pixel per char
		int width = g == null ? 7 * txt.length() : g.getFontMetrics().stringWidth(txt);
		// Half the label width in cells, at least 1, and a half height of 1 cell; they are swapped
		// when the label runs more vertically than horizontally. A 150-pixel label on 60-pixel
		// cells has half width 150 / 120 = 1, so it reserves 3 by 3 cells, clamped at the grid
		// edges.
		int gridWidthH = width / (2 * gridSizeX);
		if (gridWidthH == 0)
			gridWidthH = 1;
		int gridHeightH = 1;
		
		if (Math.abs(rotateX) < Math.abs(rotateY)) {
			
			int t = gridHeightH;
			gridHeightH = gridWidthH;
			gridWidthH = t;
		}
		
		// spare area for text next to the text to avoid closeness
		int gx1 = gridX - gridWidthH;
		
		if (gx1 < 0)
			gx1 = 0;
		
		int gx2 = gridX + gridWidthH;
		if (gx2 >= textGridElemsX)
			gx2 = textGridElemsX - 1;
		int gy1 = gridY - gridHeightH;
		if (gy1 < 0)
			gy1 = 0;
		int gy2 = gridY + gridHeightH;
		if (gy2 >= textGridElemsY)
			gy2 = textGridElemsY - 1;
		
		// The area is checked first and marked only when no higher-importance occupant is found,
		// so a text that is not placed leaves the grid unchanged.
		for (int gy = gy1; gy <= gy2; gy++)
			for (int gx = gx1; gx <= gx2; gx++)
				if (textGrid[gx][gy] != null && textGridImportance[gx][gy] > importance)
					return;
		// A label of equal or lower importance whose anchor cell lies in this area is overwritten
		// with EMPTY_STRING and is no longer drawn.
		for (int gy = gy1; gy <= gy2; gy++) {
			for (int gx = gx1; gx <= gx2; gx++) {
				textGrid[gx][gy] = EMPTY_STRING;
				textGridImportance[gx][gy] = importance;
			}
		}
		
		// Stores the given coordinates unchanged; renderCommon passes them to drawTextString.
		textGrid[gridX][gridY] = txt;
		textGridImportance[gridX][gridY] = importance;
		textGridRotX[gridX][gridY] = rotateX;
		textGridRotY[gridX][gridY] = rotateY;
		textGridX[gridX][gridY] = xCenter;
		textGridY[gridX][gridY] = yCenter;
		textGridZ[gridX][gridY] = altitudeMeter;
		textGridColor[gridX][gridY] = color;
		
		return;
	}
	
	protected abstract void drawTextString(String text, Color color, double x, double y, double z, double rotateX, double rotateY);
		

	//////////////////////////////////////////////////////
	// methods for digital terrain stuff

	public double getDTMOffset(double lat, double lon) {
		
		// Takes the height from the first loaded DTM tile whose bounding box contains the point.
		// Boxes are read as west, east, south, north and are half-open, so a point on a shared
		// east or north edge belongs to the next tile. Returns 0 before the first render pass,
		// when no tiles are loaded, or outside all tiles.
		MapDisplayObjectDTM foundMapDisplayObjectDTM = null;
		if (dtmObjects != null && dtmObjects.size() != 0) {
			for (MapDisplayObjectDTM o : dtmObjects) {
				double[] bbox = o.getBoundingBox();
				if (bbox != null && lon >= bbox[0] && lon < bbox[1] && lat >= bbox[2] && lat < bbox[3]) {
					foundMapDisplayObjectDTM = o;
					break;
				}
			}
			
			if (foundMapDisplayObjectDTM == null)
				return 0;	// not on a dtm tile
	
			return foundMapDisplayObjectDTM.getInterpolatedHeight(lat, lon);
		}
		
		return 0;
	}
	
	/**
	 * Inserts before the first entry with a larger order, so equal orders keep insertion order;
	 * orders 10 and 30 plus a new 20 give 10, 20, 30. A render pass already iterating the old
	 * array is unaffected, since new arrays replace the fields.
	 */
	public void addWorkflowElement(MDWorkflowElement e, int displayOrder) {
		
		MDWorkflowElement[] eNew = new MDWorkflowElement[workflowElements.length + 1];
		int[] dNew = new int[workflowElementDisplayOrders.length + 1];
		
		// insert new item into right position in array (array will be sorted from low to high display order)
		boolean inserted = false;
		
		for (int i = 0; i < workflowElementDisplayOrders.length; i++) {
			if (!inserted && displayOrder < workflowElementDisplayOrders[i]) {
				eNew[i] = e;
				dNew[i] = displayOrder;
				inserted = true;
			}
			
			eNew[inserted ? i + 1 : i] = workflowElements[i];
			dNew[inserted ? i + 1 : i] = workflowElementDisplayOrders[i];
		}
		
		if (!inserted) {
			eNew[workflowElements.length] = e;
			dNew[workflowElementDisplayOrders.length] = displayOrder;	
		}
	
		workflowElements = eNew;
		workflowElementDisplayOrders = dNew;
	}

	public void addClickableMapDisplayObject(MapDisplayObject obj) {
		
		clickableMapDisplayObjects.add(obj);
	}
	
	/**
	 * Sizes below 1 are ignored; otherwise all grid arrays are reallocated, which discards labels
	 * already placed.
	 */
	public void setTextGridSize(int textGridSizeX, int textGridSizeY) {
		
		if ((textGridSizeX < 1) || (textGridSizeY < 1))
			return;
		
		this.textGridSizeX = textGridSizeX;
		this.textGridSizeY = textGridSizeY;
		textGridElemsX = MAX_SCREEN_WIDTH / textGridSizeX + 1;
		textGridElemsY = MAX_SCREEN_HEIGHT / textGridSizeY + 1;
		textGrid = new String[textGridElemsX][textGridElemsY];
		textGridImportance = new int[textGridElemsX][textGridElemsY];
		textGridRotX = new double[textGridElemsX][textGridElemsY];
		textGridRotY = new double[textGridElemsX][textGridElemsY];
		textGridX = new int[textGridElemsX][textGridElemsY];
		textGridY = new int[textGridElemsX][textGridElemsY];
		textGridZ = new double[textGridElemsX][textGridElemsY];
		textGridColor = new Color[textGridElemsX][textGridElemsY];
	}

	/**
	 * Returned as double, though stored as int.
	 */
	public double getTextGridSizeX() {
		return textGridSizeX;
	}

	public double getTextGridSizeY() {
		return textGridSizeY;
	}

	/**
	 * No range check; values of 1.0 or less turn off statistics logging in renderCommon.
	 */
	public void setAggregatePixel(double aggregatePixel) {
		this.aggregatePixel = aggregatePixel;
	}
	
}
