/*
 * Draws map content into a Graphics2D target through a perspective projection of WGS84 lon/lat
 * degrees plus height in metres. renderToImage sizes the off-screen image, then render2 clears it
 * and hands over to the inherited renderCommon. Every draw method writes through the shared
 * doubleBufferContext field, which renderToImage points at either the off-screen image or the
 * caller's graphics for one call. mapToScreen is the common projection: it uses the map rectangle,
 * rotation, tilt and scale kept by the parent class, and screenToMap inverts it for points at
 * height zero. The shared scratch polygon and the stroke cache carry state between calls.
 */
package com.velvorix.rdf_psf_lite.renderer;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import org.apache.log4j.Logger;

/**
 * Renders the map in 2D into a double buffer on screen.
 * 
 * Coordinates are WGS84, either in degrees or meter.
 */
public class MapRenderer2D extends MDContext implements ImageObserver {
	/**
	 * Distance from eye to screen in metres; converted to pixels below, it sets how strong the
	 * perspective is in mapToScreen and screenToMap.
	 */
	private final static double EYE_SCREEN_DIST_METER = 0.7;
	/**
	 * 0.0254 divided by the toolkit's dots per inch gives metres per pixel; at 96 dpi that is
	 * about 0.000265.
	 */
	private final static double SCREEN_RESOLUTION_METER_PER_PIXEL = 0.0254 / Toolkit.getDefaultToolkit().getScreenResolution();
	/**
	 * Focal length in pixels; at 96 dpi, 0.7 / 0.000265 is about 2646 pixels.
	 */
	private final static double EYE_SCREEN_DIST_PIXEL = EYE_SCREEN_DIST_METER / SCREEN_RESOLUTION_METER_PER_PIXEL;
	/**
	 * Point count used only to build the shared polygon, which is reset before each use.
	 */
	private final static int MAX_POINTS_PER_POLYGON = 8000;

	/**
	 * Screen size in pixels; it stays 100×100 until the first renderToImage call brings a
	 * different size, which also rebuilds the buffer.
	 */
	private int itsScreenWidth = 100;
	private int itsScreenHeight = 100;
	/**
	 * Off-screen image and its context; renderToImage may point doubleBufferContext at the
	 * caller's graphics for the length of one render.
	 */
	private BufferedImage doubleBuffer;
	private Graphics2D doubleBufferContext;

	/**
	 * Scratch polygon shared by both flat polygon renderers; each use starts with reset, so it
	 * holds no points between calls.
	 */
	private int[] polyX, polyY;
	private Polygon poly;
	/**
	 * Cache of BasicStroke objects indexed by pixel width, created lazily by strokeByWidth.
	 */
	private Stroke[] strokeForPixelWidth;

	/**
	 * Constructor for MapRenderer.
	 * 
	 * @param map
	 *            the map object which should be printed on the screen.
	 */
	public MapRenderer2D(Map map, Logger logListener, RenderSettings renderSettings) {
		// The parent is set up first, because createDoubleBuffer reads graphicsConfiguration from
		// it.
		super(map, logListener, renderSettings);

		// Builds a buffer at the initial 100×100 size; renderToImage replaces it once it learns
		// the real screen size.
		createDoubleBuffer();

		polyX = new int[MAX_POINTS_PER_POLYGON];
		polyY = new int[MAX_POINTS_PER_POLYGON];
		poly = new Polygon(polyX, polyY, MAX_POINTS_PER_POLYGON);
	}

	/**
	 * Take the data stored in the map object to print the map on the screen g.
	 * 
	 * @param useDoubleBuffer
	 *            render into the internal double buffer and then copy it to g
	 */
	public synchronized void renderToImage(Graphics2D g, int screenWidth, int screenHeight, boolean useDoubleBuffer) throws Exception {
		// A size change must refresh the map rectangle before the buffer is reallocated, since
		// setMapRect works from the new screen size. The method is synchronized, so no other
		// render uses the buffer and its context while they are replaced.
		if (itsScreenWidth != screenWidth || itsScreenHeight != screenHeight) {
			this.itsScreenWidth = screenWidth;
			this.itsScreenHeight = screenHeight;
			this.setMapRect(mapWestWGS, mapEastWGS, mapSouthWGS, mapNorthWGS);
			createDoubleBuffer();
		}

		// Double-buffer path: the frame is drawn into the off-screen image, then copied to g at
		// the origin in one drawImage call.
		if (useDoubleBuffer) {
			synchronized (doubleBufferContext) {
				g.setPaintMode();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				render2(doubleBufferContext);

				g.setPaintMode();
				// This renderer acts as the ImageObserver; its imageUpdate always returns true, so
				// it keeps asking for further updates.
				g.drawImage(doubleBuffer, 0, 0, this);
			}
		} else {
			// Without the double buffer, every draw method writes through doubleBufferContext, so
			// it is pointed at g for the call and restored afterwards, also when render2 throws.
			Graphics2D oldDoubleBufferContext = doubleBufferContext;
			// The lock is taken on the saved context object, because the field itself is
			// reassigned inside the block.
			synchronized (oldDoubleBufferContext) {
				doubleBufferContext = g;
				try {
					render2(g);
				} finally {
					doubleBufferContext = oldDoubleBufferContext;
				}
			}
		}
	}

	/**
	 * Prepares the target for a new frame: resets the label grid, fills it with the background
	 * colour, clips it to the screen, sets the default font, and then lets renderCommon draw the
	 * map content.
	 */
	private final void render2(Graphics2D g) throws Exception {
		this.clearTextGrid(); // for labeling declutter
		g.setColor(backgroundColor);
		g.setPaintMode();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.fillRect(0, 0, itsScreenWidth - 1, itsScreenHeight - 1);
		// With this clip in place, shapes that project outside the screen are cut off at the
		// screen edges.
		g.setClip(0, 0, itsScreenWidth - 1, itsScreenHeight - 1);
		g.setFont(DEFAULT_FONT);
		this.renderCommon();
	}

	/**
	 * Centres the text on (x, y) using the current font metrics. It then rotates about (x, y) by
	 * the angle of the vector (rotX, rotY); for example (1, 1) turns the text by 45 degrees.
	 */
	protected void drawTextString(String t, Color color, double x, double y, double z, double rotX, double rotY) {
		Graphics2D g = doubleBufferContext;

		g.setColor(color);
		int width = g.getFontMetrics().stringWidth(t);
		int height = g.getFontMetrics().getAscent();
		// Example: a text 40 px wide with an ascent of 10 at (100, 50) is drawn with its anchor at
		// (80, 45).
		int anchorX = (int) x - width / 2;
		int anchorY = (int) y - height / 2;

		// The original transform is saved and restored, so later draws on the shared context do
		// not inherit the rotation.
		AffineTransform original = g.getTransform();
		AffineTransform rotate = (AffineTransform) original.clone();
		rotate.rotate(rotX, rotY, x, y);
		g.setTransform(rotate);
		g.drawString(t, (float) anchorX, (float) anchorY);
		g.setTransform(original);
	}

	public int getScreenWidth() {
		return this.itsScreenWidth;
	}

	public int getScreenHeight() {
		return this.itsScreenHeight;
	}

	/**
	 * Allocates an image compatible with the screen configuration at the current size and replaces
	 * both the image field and the context field.
	 */
	private void createDoubleBuffer() {
		doubleBuffer = graphicsConfiguration.createCompatibleImage(itsScreenWidth, itsScreenHeight);
		doubleBufferContext = (Graphics2D) doubleBuffer.getGraphics();
	}

	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		return true;
	}

	public MDContext getMdContext() {
		return this;
	}

	/**
	 * Projects every vertex at the same height heightMeter and ignores each point's own z. latLonZ
	 * holds lat, lon, z triples, so index i+1 is passed as longitude. The polygon is filled unless
	 * a visible DTM layer is present, outlined with the same fixed height through
	 * renderPolyLine_internal, and labelled at the mean of its vertices.
	 */
	@Override
	public void renderPolygonWithFixedHeight(MapDisplayObjectPolygon o, int heightMeter, Color _linecolor, Color _fillcolor, Color fontColor,
			Stroke stroke, String name, int nameImportance) {
		Graphics2D g = doubleBufferContext;
		int screenPos[] = new int[2];
		int xm = 0;
		int ym = 0;

		poly.reset();

		for (int i = 0; i < o.latLonZ.length; i += 3) {
			mapToScreen(o.latLonZ[i + 1], o.latLonZ[i], heightMeter, screenPos);
			poly.addPoint(screenPos[0], screenPos[1]);
			xm += screenPos[0];
			ym += screenPos[1];
		}

		g.setStroke(stroke);
		if (_fillcolor != null) {
			if (dtmLayer == null || !dtmLayer.visible) { // if DTM layer is on, then nothing should be filled in the polygon
				g.setColor(_fillcolor);
				g.fillPolygon(poly);
			}
		}
		if (_linecolor != null)
			renderPolyLine_internal(o.latLonZ, o.pointStartsAnInvisibleLine, 0, 0, 0, _linecolor, fontColor, stroke, null, 0, false, 1,
					heightMeter);

		// The label position is the integer mean of the projected vertices; for example, 4
		// vertices with x values summing to 400 give 100.
		xm /= o.latLonZ.length / 3;
		ym /= o.latLonZ.length / 3;
		if (name != null)
			addText(g, name, xm, ym, 0, fontColor, nameImportance, 0, 0);
	}

	/**
	 * Delegates to the full variant with useDTMOffsetfromLayer set to true.
	 */
	public void renderPoint(double lat, double lon, double z, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, int iTextMinusYPxOffset,
			boolean bRenderPointAsRect, Color pointColor, Color fontColor, Stroke stroke, String name, int nameImportance, BufferedImage poiIcon) {
		renderPoint(lat, lon, z, dLatShiftWgs, dLonShiftWgs, dZShiftWgs,iTextMinusYPxOffset, bRenderPointAsRect, pointColor, fontColor, stroke, name, nameImportance, poiIcon, true);
	}

	/**
	 * Adds the shifts to the position before projecting it. The point is drawn as an icon, a small
	 * square or a single pixel, and the name is placed iTextMinusYPxOffset pixels above the point.
	 */
	public void renderPoint(double lat, double lon, double z, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, int iTextMinusYPxOffset,
			boolean bRenderPointAsRect, Color pointColor, Color fontColor, Stroke stroke, String name, int nameImportance, BufferedImage poiIcon, boolean useDTMOffsetfromLayer) {
		Graphics2D g = doubleBufferContext;
		int[] screenPos = new int[2];
		mapToScreen(lon + dLonShiftWgs, lat + dLatShiftWgs, z + dZShiftWgs, screenPos);
		int x = screenPos[0];
		int y = screenPos[1];

		if (poiIcon == null) {
			g.setStroke(stroke);
			g.setColor(pointColor);
			if (bRenderPointAsRect) {
				// drawRect with width 3 outlines pixels x-1 to x+2, a 4-pixel square around the
				// point; drawLine from the point to itself sets one pixel.
				g.drawRect(x - 1, y - 1, 3, 3);
			} else {
				g.drawLine(x, y, x, y);
			}
		} else {
			g.drawImage(poiIcon, x - poiIcon.getWidth(this) / 2, y - poiIcon.getWidth(this) / 2, this);
		}

		if (name != null) {
			addText(g, name, x, y - iTextMinusYPxOffset, (float) z, fontColor, nameImportance, 0, 0);
		}
	}

	/**
	 * Projects the foot of the post at height 0 and finds the post top y2. A positive
	 * postPixelHeight puts the top above the foot and a negative one below it, and each step of
	 * sequence moves it one more icon height. Example: icon height 20, y1 = 200, postPixelHeight
	 * 30, sequence 2 gives y2 = 200-30-10-20 = 140 and image_y = 130; with postPixelHeight -30 it
	 * gives y2 = 260 and image_y = 250.
	 */
	@Override
	public void renderSign(double lat, double lon, Color postColor, int postPixelHeight, int offsetPixel, Stroke postStroke, int sequence,
			java.awt.Image icon, int iconRotAngle, java.awt.Image suppIcon, int suppIconOffsetX, int suppIconOffsetY) {
		Graphics2D g = doubleBufferContext;
		int[] screenPos = new int[2];
		mapToScreen(lon, lat, 0, screenPos);
		int x1 = screenPos[0];
		int y1 = screenPos[1];
		int x2 = x1, y2, image_x, image_y;

		if (postPixelHeight < 0) {
			y2 = y1 - postPixelHeight + icon.getHeight(this) / 2 + (sequence - 1) * icon.getHeight(this);
			image_y = y2 - icon.getHeight(this) / 2;
		} else {
			y2 = y1 - postPixelHeight - icon.getHeight(this) / 2 - (sequence - 1) * icon.getHeight(this);
			image_y = y2 - icon.getHeight(this) / 2;
		}

		// offsetPixel moves the icon sideways, and a horizontal arm is drawn from the post top to
		// x2+offsetPixel. Example: offset 15 and icon width 20 give image_x = x2+5.
		if (offsetPixel == 0) {
			image_x = x2 - icon.getWidth(this) / 2;
		} else if (offsetPixel > 0) {
			image_x = x2 + offsetPixel - icon.getWidth(this) / 2;
		} else {
			image_x = x2 + offsetPixel - icon.getWidth(this) / 2;
		}

		g.setStroke(postStroke);
		g.setColor(postColor);
		g.drawLine(x1, y1, x2, y2);
		if (offsetPixel != 0)
			g.drawLine(x2, y2, x2 + offsetPixel, y2);

		// A non-zero angle, in degrees, rotates the icon about its own centre after moving it to
		// image_x, image_y.
		if (iconRotAngle != 0) {
			AffineTransform affineTransform = new AffineTransform();
	        affineTransform.setToTranslation(image_x, image_y);
	        affineTransform.rotate( Math.toRadians( iconRotAngle ), icon.getWidth(this)/2, icon.getHeight(this)/2);
	        g.drawImage(icon, affineTransform,this);
		} else {
			g.drawImage(icon, image_x, image_y, this);
		}

		// The extra icon is placed relative to the main icon's top-left corner.
		if (suppIcon != null)
			g.drawImage(suppIcon, image_x + suppIconOffsetX, image_y + suppIconOffsetY, this);
	}

	/**
	 * Centres the icon horizontally on the projected point and raises it by noImageHeightOffsets
	 * icon heights. Example: a 16×16 icon, y = 100 and 2 offsets give image_y = 100-8-32 = 60.
	 */
	@Override
	public void renderSign(double lat, double lon, int noImageHeightOffsets, java.awt.Image icon) {
		Graphics2D g = doubleBufferContext;

		int[] screenPos = new int[2];
		mapToScreen(lon, lat, 0, screenPos);
		int x = screenPos[0];
		int y = screenPos[1];

		int image_x = x - icon.getWidth(this) / 2, image_y = y - icon.getWidth(this) / 2 - noImageHeightOffsets * icon.getHeight(this);
		g.drawImage(icon, image_x, image_y, this);
	}

	/**
	 * Draws only the wireframe: each entry of trianglesWorldCoord is a flat list of x, y, z
	 * triples, and consecutive vertices are joined with lines in _linecolor.
	 */
	@Override
	public void renderTexturedPolygons(float[][] trianglesTextureCoords, float[][] trianglesNormalCoord, double[][] trianglesWorldCoord,
			float[][] trianglesColors, String textureFile, boolean detailedPolygons, Color _linecolor, Stroke stroke, String name, int nameImportance,
			double[] coordinateSystemTransform, boolean onlyWireframe) throws Exception {
		// draw triangles as line wire frame model
		Graphics2D g = doubleBufferContext;
		g.setPaintMode();
		g.setColor(_linecolor);
		g.setStroke(stroke);
		for (int pl = 0; pl < trianglesWorldCoord.length; pl++) {
			double[] poly = trianglesWorldCoord[pl];
			int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
			for (int p = 0; p < poly.length; p += 3) {
				double x = poly[p], y = poly[p + 1], z = poly[p + 2];

				int[] screenPos = new int[2];
				// Without a transform, x and y are divided by 100000 to turn them into degrees.
				// With a transform, elements 0-2, 4-6 and 8-10 form a 3×3 matrix applied to (x, y,
				// z). Its x result is divided by the factor and by centerGridSizeXReduction, its y
				// result by the factor alone. Elements 3 and 7 are then added as x/y offsets and
				// element 12 as a z offset.
				if (coordinateSystemTransform == null) {
					mapToScreen(x / 100000d, y / 100000d, z, screenPos);
					x2 = screenPos[0];
					y2 = screenPos[1];
				} else {
					double xx = coordinateSystemTransform[0] * x + coordinateSystemTransform[1] * y + coordinateSystemTransform[2] * z;
					double yy = coordinateSystemTransform[4] * x + coordinateSystemTransform[5] * y + coordinateSystemTransform[6] * z;
					double zz = coordinateSystemTransform[8] * x + coordinateSystemTransform[9] * y + coordinateSystemTransform[10] * z;
					x = xx / (1.113238715696961 * centerGridSizeXReduction);
					y = yy / 1.113238715696961;
					z = zz;
					mapToScreen((coordinateSystemTransform[3] + x) / 100000d, (coordinateSystemTransform[7] + y) / 100000d,
							coordinateSystemTransform[12] + z, screenPos);
					x2 = screenPos[0];
					y2 = screenPos[1];
				}
				// The first vertex only seeds the previous point; each later vertex draws a line
				// from the vertex before it.
				if (p > 0)
					g.drawLine(x1, y1, x2, y2);
				x1 = x2;
				y1 = y2;
			}
		}
	}

	/**
	 * Measures a 200-pixel bar in metres, or in feet when not metric. It splits the length into a
	 * mantissa in [1, 10) and a power of ten, rounds the mantissa, and rebuilds a round length m,
	 * from which it derives the bar's real pixel width. Example (metric, 0.37 m/px): 74 m gives
	 * mantissa 7.4 and power 1, so m = 70 and the bar is 70/0.37, about 189 px.
	 */
	public void drawScale(boolean metric) {
		double feetMileFactor = metric ? 1 : 3.281;
		double barLengthPixel = 200;
		double barLengthMeter = barLengthPixel * this.getScaleYMeterPerPixel() * feetMileFactor;
		if (barLengthMeter <= 0) {
			return;
		}

		int pw10 = 0;
		while(barLengthMeter >= 10) {
			barLengthMeter /= 10;
			pw10++;
		}
		while(barLengthMeter < 1) {
			barLengthMeter *= 10;
			pw10--;
		}
		
		String unit = metric ? "m" : "ft";
		// A power above 3 means 10000 units or more; the metric case then switches to km. Example:
		// at 250 m/px the bar measures 50000 m, so the power goes from 4 to 1, m = 50 km and the
		// bar is 50/(250×0.001) = 200 px.
		if (pw10 > 3 && metric) {
			pw10 -= 3;
			feetMileFactor = 1.0/1000;
			unit = "km";
		} else if (pw10 > 3 && !metric) {
			// In feet mode the mantissa is converted with 0.6215 and renormalised before the power
			// is lowered by 3 for the "mi" unit.
			barLengthMeter = barLengthMeter / feetMileFactor * 0.6215;
			while(barLengthMeter < 1) {
				barLengthMeter *= 10;
				pw10--;
			}
			pw10 -= 3;
			feetMileFactor = 0.0006215;
			unit = "mi";
		}
		
		// Rounds the mantissa to a whole number, so 7.4 becomes 7.0 and 9.6 becomes 10.0; the
		// loops below then apply the power of ten.
		double m = Math.round(barLengthMeter) * 10 / 10d; 
		for (int p = 0; p < -pw10; p++) {
			m /= 10;
		}
		for (int p = 0; p < pw10; p++) {
			m *= 10;
		}
		barLengthPixel = m / (this.getScaleYMeterPerPixel() * feetMileFactor);

		Graphics2D g = doubleBufferContext;
		g.setColor(Color.BLACK);
		// The bar is 4 px tall at the bottom of the screen and ends 85 px from the right edge; its
		// label starts 81 px from the right edge.
		g.drawRect(this.getScreenWidth() - 85 - (int) (barLengthPixel + 0.5), this.getScreenHeight() - 10, (int) (barLengthPixel + 0.5), 4);
		String s = Double.toString(m);
		// Removes a trailing ".0", so 70.0 is shown as "70".
		if (s.endsWith(".0"))
			s = s.substring(0, s.length() - 2);
		g.drawString(s + " " + unit, this.getScreenWidth() - 81, this.getScreenHeight() - 5);
	}

	/**
	 * Moves the point relative to the centre of the current map rectangle, narrows longitude by
	 * centerGridSizeXReduction and rotates. It then divides by a distance to the eye that grows
	 * with height and latitude according to the tilt, and flips y because screen y grows downward.
	 * With tiltSin 0 and tiltCos 1 at small z this reduces to offset × pixelsPerDegree. Example:
	 * dLon 0.001 at 100000 px/degree on an 800-wide screen gives x = 100 and screenPos[0] = 500.
	 */
	private void mapToScreen(double dLon, double dLat, double zMeter, int[] screenPos) {
		final double mapCenterX = (mapWestWGS + mapEastWGS) / 2;
		final double mapCenterY = (mapNorthWGS + mapSouthWGS) / 2;
		dLon -= mapCenterX;
		dLat -= mapCenterY;

		// Rotate
		double xr = dLon * centerGridSizeXReduction * rotationCos - dLat * rotationSin;
		dLat = dLon * centerGridSizeXReduction * rotationSin + dLat * rotationCos;
		dLon = xr;

		// View perspective
		final double distToEyeMeter = EYE_SCREEN_DIST_PIXEL * 1.113238715696961 * 100000 / getScaleYPixelPerDegree() + zMeter / 100000 * tiltCos
				+ dLat * 1.113238715696961 * tiltSin;
		// The distance is clamped to 0.1, so points at or behind the eye neither divide by zero
		// nor flip sign.
		final double distToEye = distToEyeMeter < 0.1 ? 0.1 : distToEyeMeter;

		// Get x/y
		final double x = EYE_SCREEN_DIST_PIXEL * dLon * 100000 * 1.113238715696961 / distToEye;
		final double y = EYE_SCREEN_DIST_PIXEL * (dLat * 100000 * 1.113238715696961 * tiltCos + zMeter * tiltSin) / distToEye;

		screenPos[0] = (int) (x + itsScreenWidth / 2);
		// Example: y = 50 on a 600-high screen gives 600-(50+300) = 250, which is 50 px above the
		// centre.
		screenPos[1] = (int) (itsScreenHeight - (y + itsScreenHeight / 2));
	}

	/**
	 * Transformation into the Map coordinate system. The two input variables are
	 * pixel coordinates in the screen coordinate system. The output are right
	 * hand lon/lat degrees in WGS84 which are centimicro degrees when
	 * multiplied by 100000.
	 * 
	 * @param xScreen
	 *            Screen X coordinate in pixel.
	 * @param yScreen
	 *            Screen Y coordinate in pixel.
	 * @param lonLatDegree
	 *            Longitude and latitude in degrees as output.
	 */
	public void screenToMap(int xScreen, int yScreen, double[] lonLatDegree) {
		// Inverts mapToScreen for points at height 0: the pixel is centred with y pointing up, the
		// perspective is undone, then the rotation, then the longitude narrowing, and finally the
		// map centre is added. Example: with no tilt and no rotation, 100 px right of centre at
		// 100000 px/degree gives 0.001 degrees east of centre.
		double x = xScreen - getScreenWidth() / 2;
		double y = getScreenHeight() - yScreen - getScreenHeight() / 2;
		
		final double tiltCos2;
		// tiltCos is kept at least 0.01 away from zero with its sign kept, so the latitude
		// division stays finite.
		if (tiltCos >= 0 && tiltCos < 0.01)
			tiltCos2 = 0.01;
		else if (tiltCos < 0 && tiltCos > -0.01)
			tiltCos2 = -0.01;
		else
			tiltCos2 = tiltCos;
		
		final double distToEyeDegree = (EYE_SCREEN_DIST_PIXEL * 1 - y * tiltSin) / getScaleYPixelPerDegree();
		final double lonDegree = x * distToEyeDegree / EYE_SCREEN_DIST_PIXEL;
		final double latDegree = y * distToEyeDegree / (EYE_SCREEN_DIST_PIXEL * tiltCos2);

		//rotate
		final double xr = lonDegree * rotationCos + latDegree * rotationSin;
		final double latDegree2 = (lonDegree*-rotationSin + latDegree * rotationCos);
		final double lonDegree2 = xr / centerGridSizeXReduction;
		
		lonLatDegree[0] = lonDegree2 + getCurrentMapCenterX();
		lonLatDegree[1] = latDegree2 + getCurrentMapCenterY();
	}

	public void renderPolygon(MapDisplayObjectPolygon o, Color _linecolor, Color _fillcolor, Color textColor, Stroke stroke, String name,
			int nameImportance) {
		renderPolygon_internal(o, 0, 0, 0, _linecolor, _fillcolor, textColor, stroke, name, nameImportance);
	}

	public void renderPolygon(MapDisplayObjectPolygon o, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, Color _linecolor, Color _fillcolor,
			Color textColor, Stroke stroke, String name, int nameImportance) {
		renderPolygon_internal(o, dLatShiftWgs, dLonShiftWgs, dZShiftWgs, _linecolor, _fillcolor, textColor, stroke, name, nameImportance);
	}

	/**
	 * Has two paths. Without rings, the flat lat, lon, z triples go into the shared polygon, which
	 * is filled and then outlined by renderPolyLine_internal so the invisible-edge flags apply.
	 * With rings, each ring's coordinates are divided by 100000 and become a subpath of one
	 * GeneralPath. The DTM check applies to both paths.
	 */
	private void renderPolygon_internal(MapDisplayObjectPolygon o, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, Color _linecolor,
			Color _fillcolor, Color textColor, Stroke stroke, String name, int nameImportance) {
		Graphics2D g = doubleBufferContext;
		int screenPos[] = new int[2];
		int xm = 0;
		int ym = 0;
		// In the flat case the count is known up front; in the ring case it starts at 0 and grows
		// with every ring point.
		int numPoints = o.rings == null ? o.latLonZ.length / 3 : 0;

		// 3000 values are 1000 points; larger polygons only print a warning and are still drawn.
		if (o.latLonZ.length > 3000)
			System.out.println("Warning: Rendering a " + o.latLonZ.length / 3 + " point polygon will take long!");

		if (o.rings == null) {
			poly.reset();
			for (int i = 0; i < o.latLonZ.length; i += 3) {
				double z = o.latLonZ[i + 2];
				mapToScreen(o.latLonZ[i + 1] + dLonShiftWgs, o.latLonZ[i] + dLatShiftWgs, z + dZShiftWgs, screenPos);
				poly.addPoint(screenPos[0], screenPos[1]);
				xm += screenPos[0];
				ym += screenPos[1];
			}

			g.setStroke(stroke);
			if (_fillcolor != null) {
				if (dtmLayer == null || !dtmLayer.visible) { // if DTM layer is on, then nothing should be filled in the polygon
					g.setColor(_fillcolor);
					g.fillPolygon(poly);
				}
			}
			if (_linecolor != null)
				renderPolyLine_internal(o.latLonZ, o.pointStartsAnInvisibleLine, dLatShiftWgs, dLonShiftWgs, dZShiftWgs, _linecolor, textColor, stroke, null,
						0, false, 1, FIXED_HEIGHT_NONE);
		} else {
			// With non-zero winding, an inner ring cuts a hole only where it runs in the opposite
			// direction to the outer ring.
			GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
			for (int r = 0; r < o.rings.size(); r++) {
				CompilableMapObject ri = o.rings.get(r);

				double firstCoordOfInnerRingX = 0;
				double firstCoordOfInnerRingY = 0;
				for (int c = 0; c < ri.x.size(); c++) {
					double z = ri.z.get(c) / 100000d;
					mapToScreen(ri.x.get(c) / 100000d + dLonShiftWgs, ri.y.get(c) / 100000d + dLatShiftWgs, z + dZShiftWgs,
							screenPos);
					// Both branches start a new subpath, so every ring begins with moveTo; later
					// points of a ring are joined with lineTo.
					if (r == 0 && c == 0) {
						path.moveTo(screenPos[0], screenPos[1]);
					} else if (r > 0 && c == 0) {
						path.moveTo(screenPos[0], screenPos[1]);
					} else {
						path.lineTo(screenPos[0], screenPos[1]);
					}
					if (c == 0) {
						firstCoordOfInnerRingX = screenPos[0];
						firstCoordOfInnerRingY = screenPos[1];
					}
					xm += screenPos[0];
					ym += screenPos[1];
					numPoints++;
				}
				// Rings after the first are closed back to their first point with an explicit
				// line.
				if (r > 0 && ri.x.size() > 0)
					path.lineTo(firstCoordOfInnerRingX, firstCoordOfInnerRingY);
			}
			if (_fillcolor != null) {
				if (dtmLayer == null || !dtmLayer.visible) { // if DTM layer is on, then nothing should be filled in the polygon
					g.setColor(_fillcolor);
					g.fill(path);
				}
			}
			if (_linecolor != null) {
				g.setStroke(stroke);
				g.setColor(_linecolor);
				g.draw(path);
			}
		}

		// The label goes to the mean of the points summed above, the ring points on the ring path.
		xm /= numPoints;
		ym /= numPoints;
		if (name != null)
			addText(g, name, xm, ym, 0, textColor, nameImportance, 0, 0);

	}

	@Override
	public void renderPolyLine(double[] dLatLonZ, Color lineColor, Color fontColor, Stroke stroke, String name, int nameImportance, boolean nameAlongLine,
			double zScaleFactor) {
		renderPolyLine_internal(dLatLonZ, null, 0, 0, 0, lineColor, fontColor, stroke, name, nameImportance, nameAlongLine, zScaleFactor, FIXED_HEIGHT_NONE);
	}

	@Override
	public void renderPolyLine(double[] dLatLonZ, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, Color lineColor, Color fontColor,
			Stroke stroke, String name, int nameImportance, boolean nameAlongLine, double zScaleFactor) {
		renderPolyLine_internal(dLatLonZ, null, dLatShiftWgs, dLonShiftWgs, dZShiftWgs, lineColor, fontColor, stroke, name, nameImportance, nameAlongLine,
				zScaleFactor, FIXED_HEIGHT_NONE);
	}

	/**
	 * Turns the width in metres into a cached pixel stroke through strokeByWidth and draws the
	 * line as an ordinary polyline.
	 */
	public void renderPolyLineThick(double[] lineYXZ, Color lineColor, Color fontColor, double widthMeter, String name, int nameImportance,
			boolean nameAlongLine, double zScaleFactor, boolean arrowHead, boolean drivingSplineForward) throws Exception {
		renderPolyLine(lineYXZ, lineColor, fontColor, strokeByWidth(widthMeter), name, nameImportance, nameAlongLine, zScaleFactor);
	}

	/**
	 * Projects every lat, lon, z triple, with the shifts added or, when fixedHeight is set, at
	 * that height. It draws each segment unless the flag of the segment's start point marks it
	 * invisible. It keeps the longest segment by Manhattan length, whose midpoint and direction
	 * place a label along the line; otherwise the label goes to the mean of all points.
	 */
	protected void renderPolyLine_internal(double[] dLatLonZ, boolean[] pointStartsAnInvisibleLine, double dLatShiftWgs, double dLonShiftWgs,
			double dZShiftWgs, Color _linecolor, Color fontColor, Stroke stroke, String name, int nameImportance, boolean nameAlongLine, double zScaleFactor,
			int fixedHeight) {
		Graphics2D g = doubleBufferContext;
		int screenPos[] = new int[2];

		g.setStroke(stroke);
		g.setColor(_linecolor);

		// fixedHeight of FIXED_HEIGHT_NONE means use each point's own z plus shift; any other
		// value flattens the line to that height.
		mapToScreen(dLatLonZ[1] + dLonShiftWgs, dLatLonZ[0] + dLatShiftWgs, fixedHeight==FIXED_HEIGHT_NONE ? (dLatLonZ[2] + dZShiftWgs) : fixedHeight, screenPos);
		int xPrev = screenPos[0], yPrev = screenPos[1];
		int xm = xPrev, ym = yPrev;
		int rotX = 0, rotY = 0, posX = 0, posY = 0, rotSectionLength = 0;

		for (int i = 3; i < dLatLonZ.length; i += 3) {
			mapToScreen(dLatLonZ[i + 1] + dLonShiftWgs, dLatLonZ[i] + dLatShiftWgs, fixedHeight==FIXED_HEIGHT_NONE ? (dLatLonZ[i + 2] + dZShiftWgs) : fixedHeight, screenPos);
			int x = screenPos[0];
			int y = screenPos[1];

			// The flag index is that of the segment's start point; for example, at i = 3 flag 0
			// controls the segment from point 0 to point 1.
			if (pointStartsAnInvisibleLine == null || pointStartsAnInvisibleLine[i / 3 - 1] == false)
				g.drawLine(xPrev, yPrev, x, y);

			// Manhattan length: a segment from (0, 0) to (30, 40) counts 70, and the first,
			// longest segment wins on ties.
			int length = Math.abs(x - xPrev) + Math.abs(y - yPrev);
			if (length > rotSectionLength) {
				rotX = x - xPrev;
				rotY = y - yPrev;
				rotSectionLength = length;
				posX = xPrev + rotX / 2;
				posY = yPrev + rotY / 2;
			}

			yPrev = y;
			xPrev = x;
			xm += x;
			ym += y;
		}

		if (name != null) {
			if (nameAlongLine)
				addText(g, name, posX, posY, 0, fontColor, nameImportance, rotX, rotY);
			else {
				xm /= dLatLonZ.length / 3;
				ym /= dLatLonZ.length / 3;
				addText(g, name, xm, ym, 0, fontColor, nameImportance, 0, 0);
			}
		}
	}

	/**
	 * Given a cartoon image to draw over an area containing the anchorCenterLat, anchorCenterLon
	 * Height in meter above the ground at which the centerpoint of the image will be drawn
	 */
	public void renderImage(double[] centerLatLonZ, BufferedImage img, double[] imageResolutionMeterPerPixelXY, int nameImportance) {
		renderImage(centerLatLonZ, 0, 0, 0, img, imageResolutionMeterPerPixelXY, nameImportance);
	}

	/**
	 * Scales the image by the ratio of its metres per pixel to the map's. Example: 0.5 m/px on a 1
	 * m/px map turns a 200×100 image into 100×50, centred on the projected point.
	 */
	public void renderImage(double[] dCenterLatLonZ, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, BufferedImage img,
			double[] imageResolutionMeterPerPixelXY, int nameImportance) {

		Graphics2D g2d = doubleBufferContext;
		int screenPos[] = new int[2];
		mapToScreen(dCenterLatLonZ[1] + dLonShiftWgs, dCenterLatLonZ[0] + dLatShiftWgs, dCenterLatLonZ[2] + dZShiftWgs, screenPos);
		int x = screenPos[0];
		int y = screenPos[1];

		double scaleFX = imageResolutionMeterPerPixelXY[0] / getScaleYMeterPerPixel();
		double scaleFY = imageResolutionMeterPerPixelXY[1] / getScaleYMeterPerPixel();

		int width = (int) Math.round(img.getWidth(this) * scaleFX);
		int height = (int) Math.round(img.getHeight(this) * scaleFY);
		g2d.drawImage(img, x - width / 2, y - height / 2, x + width / 2, y + height / 2, 0, 0, img.getWidth(), img.getHeight(), null, this);
	}
	
	/**
	 * The 2D renderer draws nothing for the rotated image variant.
	 */
	@Override
	public void renderImage(double[] centerLatLonZ, BufferedImage img, double[] imageResolutionMeterPerPixelXY, int nameImportance, double rotX, double rotY, double rotZ) {
	}

	/**
	 * Given a cartoon image to draw over an area containing the anchorCenterLat, anchorCenterLon
	 * Height in meter above the ground at which the centerpoint of the image will be drawn
	 */
	public void renderImageNonScalable(double[] dCenterLatLonZ, BufferedImage img, int pixelOffsetX, int pixelOffsetY, int nameImportance) {
		renderImageNonScalable_internal(dCenterLatLonZ, 0, 0, 0, img, pixelOffsetX, pixelOffsetY, null, null, nameImportance);
	}

	/**
	 * Given a cartoon image to draw over an area containing the anchorCenterLat, anchorCenterLon
	 * Height in meter above the ground at which the centerpoint of the image will be drawn
	 */
	public void renderImageNonScalable(double[] dCenterLatLonZ, BufferedImage img, int pixelOffsetX, int pixelOffsetY, String strTextBelowImage,
			Color fontColor, int nameImportanceHighlightSelection) {
		renderImageNonScalable_internal(dCenterLatLonZ, 0, 0, 0, img, pixelOffsetX, pixelOffsetY, strTextBelowImage, fontColor, nameImportanceHighlightSelection);
	}
	
	public void renderImageNonScalable(double[] dCenterLatLonZ, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, BufferedImage img, int nameImportanceHighlightSelection) {
		renderImageNonScalable_internal(dCenterLatLonZ, dLatShiftWgs, dLonShiftWgs, dZShiftWgs, img, 0, 0, null, null, nameImportanceHighlightSelection);
	}
	
	/**
	 * Draws the image at its own pixel size, centred on the projected point. The pixel offsets are
	 * added after projection, and a positive pixelOffsetY moves the image up. Optional text goes
	 * 20 px below the image's bottom edge; for example h = 32 and y = 100 put it at 136.
	 */
	private void renderImageNonScalable_internal(double[] centerLatLonZ, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, BufferedImage img, int pixelOffsetX, int pixelOffsetY, String strTextBelowImage,
			Color fontColor, int nameImportanceHighlightSelection) {
		Graphics2D g2d = doubleBufferContext;
		int screenPos[] = new int[2];
		mapToScreen(centerLatLonZ[1] + dLonShiftWgs, centerLatLonZ[0] + dLatShiftWgs, centerLatLonZ[2] + dZShiftWgs, screenPos);
		int x = screenPos[0] + pixelOffsetX;
		int y = screenPos[1] - pixelOffsetY;
		int w = img.getWidth();
		int h = img.getHeight();
		g2d.drawImage(img, x - w / 2, y - h / 2, x + w / 2, y + h / 2, 0, 0, w, h, null, this);
		if (strTextBelowImage!=null) {
			addText(g2d, strTextBelowImage, x, y+(h/2)+20, 0, fontColor, nameImportanceHighlightSelection, 0, 0);
		}
	}

	/**
	 * Rounds the width to whole pixels at the current scale and clamps it to 1 to 29, then returns
	 * a cached BasicStroke of that width. Example: 3 m at 0.5 m/px gives 6 px, while 100 m gives
	 * 200 px, which is clamped to 29.
	 */
	private Stroke strokeByWidth(double widthMeter) {
		if (strokeForPixelWidth==null)
			strokeForPixelWidth = new Stroke[30];
		int widthPixel = (int)Math.round(widthMeter / this.getScaleYMeterPerPixel());
		if (widthPixel < 1)
			widthPixel = 1;
		else if (widthPixel >= strokeForPixelWidth.length)
			widthPixel = strokeForPixelWidth.length-1;
		
		if (strokeForPixelWidth[widthPixel] == null)
			strokeForPixelWidth[widthPixel] = new BasicStroke(widthPixel);
		return strokeForPixelWidth[widthPixel];
	}

	/**
	 * AWT arc calls take the projected point as the top-left corner of the bounding box. The arc
	 * sweeps from startAngle to endAngle, and a full circle at half the box size is drawn as well;
	 * the fill, when requested, is painted after the outlines.
	 */
	public void renderArc(double centerLat, double centerLon, double centerAlt, int widthInPixel, int heightInPixel, int startAngle, int endAngle, Color lineColor, Color fillColor, boolean fill) {
		int[] screenPos = new int[2];
		mapToScreen(centerLon, centerLat, centerAlt, screenPos);

		Graphics2D g2d = doubleBufferContext;
		g2d.setColor(lineColor);

		// The extent is endAngle minus startAngle; for example 30 to 120 sweeps 90 degrees
		// counter-clockwise, the AWT direction for positive angles.
		g2d.drawArc(screenPos[0], screenPos[1], widthInPixel, heightInPixel, startAngle, endAngle - startAngle);
		g2d.drawArc(screenPos[0], screenPos[1], widthInPixel / 2, heightInPixel / 2, 0, 360);

		if (fill) {
			g2d.setColor(fillColor);
			g2d.fillArc(screenPos[0], screenPos[1], widthInPixel, heightInPixel, startAngle, endAngle - startAngle);
		}
	}
}
