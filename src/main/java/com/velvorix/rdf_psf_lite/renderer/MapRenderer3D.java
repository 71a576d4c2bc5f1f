/*
 * Draws the map in 3D with OpenGL through JOGL as a GLEventListener. init sets fixed GL state,
 * reshape stores the canvas size and rescales the map rectangle, and display sets the lights and
 * builds a perspective camera from the map rectangle, tilt and rotation before calling the
 * superclass's renderCommon. The render overrides turn WGS84 lat/lon into meters around the center
 * of the current map rectangle. They add the terrain offset from getDTMOffset and a small Z lift
 * from nameImportance, then emit immediate-mode vertices on the gl field that display stores.
 * Textures from files, zip entries or in-memory images are cached by key, and each text string is
 * rasterized once into a cached image drawn as a textured quad.
 */
package com.velvorix.rdf_psf_lite.renderer;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;
import com.velvorix.rdf_psf_lite.util.ImageLoader;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureIO;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Displays a Map in OpenGL.
 *
 *
 */
public class MapRenderer3D extends MDContext implements GLEventListener
{
	/**
	 * Loaded in place of any texture file that fails to load; it is then cached under the failing
	 * file's name, so that file is not tried again.
	 */
	private static final String DUMMY_TEXTURE_FILENAME = "icons/beach_color.png";

	/**
	 * Full vertical field of view in degrees; both the camera distance in display and the
	 * projection in display use half of it.
	 */
	private static final double VIEW_ANGLE_Y_DEGREE = 65; /* vertical view angle of the camera */

	private static final float[] COLOR_RGBA_WHITE = {1f, 1f, 1f, 1f};
	private static final float[] COLOR_RGBA_BLUE = {0f, 0f, 1f, 1f};

	// distance of the near clipping plane
	private static final double Z_NEAR_METER = 5.0;
	/**
	 * Added to the far clipping distance so that geometry below the ground plane stays visible;
	 * see the zFar computation in display.
	 */
	private static final double Z_LOOK_UNDERGROUND_METER = 1000.0;

	/**
	 * Alpha 0, so filling a text image with it leaves the background fully transparent, and the
	 * alpha test set in init discards those pixels.
	 */
	private static final Color COLOR_WHITE_TRANSPARENT = new Color(255, 255, 255, 0);

	/**
	 * Divisor that turns nameImportance into a Z lift in meters. For example, importance 10 gives
	 * 10 / 5000 = 0.002 m, enough to settle depth ties between layers without visible separation.
	 */
	private static final double INITIAL_NAME_IMPORTANCE_TO_Z_COORD = 5000.0;

	/**
	 * Set in init and again on each display, and used by every render method, so those methods
	 * only work while display is running with a current GL context.
	 */
	private GL2 gl;

	/** width of the OpenGL rendered screen */
	private int screenWidth;
	/** height of the OpenGL rendered screen */
	private int screenHeight;

	// stored current values needed for the latest rendering
	private double dCurrentWorldRectCenterLon;
	/**
	 * Center of the current map rectangle in degrees, refreshed at the start of each display;
	 * every coordinate conversion subtracts it so the view centers on the origin.
	 */
	private double dCurrentWorldRectCenterLat;

	// cached textures, which currently are still bound to OpenGL
	private HashMap<String, Texture> textures = new HashMap<String, Texture>();
	/**
	 * Per texture file, whether its rows are stored bottom row first; it is consulted on every
	 * bind so cached textures report the same flip as when they were loaded.
	 */
	private HashMap<String, Boolean> texturesUpsideDown = new HashMap<>();
	/**
	 * Key of the texture bound last. File names and image hash strings share this and the textures
	 * map; the empty string means nothing is bound yet.
	 */
	private String currentTexture = "";

	// cache texts as images
	private HashMap<String, BufferedImage> textImages = new HashMap<String, BufferedImage>();

	/**
	 * Camera angles in degrees, set in display: rotX from tilt and rotZ from the map rotation.
	 * drawTextString reuses rotZ to turn labels back toward the screen.
	 */
	private double rotX = 0.0, rotZ = 0;
	/**
	 * Negative camera distance in meters along Z, recomputed in display from the visible latitude
	 * span.
	 */
	private double shiftZ = -100.0;

	/**
	 * Changed only by toggleStack3DLayers; every Z lift from nameImportance, and the text and
	 * thick-line heights, are divided by it.
	 */
	private double nameImportanceToZCoord = INITIAL_NAME_IMPORTANCE_TO_Z_COORD;

	public MapRenderer3D(Map map, Logger logListener, RenderSettings renderSettings) throws Exception
	{
		super(map, logListener, renderSettings);
	}

	/**
	 * Called when the framework is ready to start drawing
	 *
	 */
	public void init(GLAutoDrawable drawable)
	{
		// The alpha test drops fragments with alpha 0.1 or less, so transparent parts of text and
		// icon images neither show nor write depth; blending mixes the rest. Ambient light is set
		// globally here, while display sets LIGHT0 each frame.
		gl = drawable.getGL().getGL2();
		gl.glEnable(GL.GL_DEPTH_TEST);

		// discard nearly transparent fragments
		gl.glAlphaFunc(GL.GL_GREATER, 0.1f);
		gl.glEnable(GL2.GL_ALPHA_TEST);

		gl.glEnable(GL2.GL_SMOOTH);
		gl.glEnable(GL2.GL_POLYGON_SMOOTH);
		gl.glEnable(GL.GL_LINE_SMOOTH);

		// Depth buffer setup
		gl.glDepthMask(true);

		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL.GL_BLEND);

		// Enable smooth shading
		gl.glShadeModel(GL2.GL_SMOOTH);

		// set up lighting
		gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, new float[] {0.5f, 0.5f, 0.5f, 1.f}, 0);
		gl.glEnable(GL2.GL_LIGHTING);
		gl.glEnable(GL2.GL_LIGHT0);
	}

	/**
	 * Resize and reshape.
	 *
	 */
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
	{
		// Stored before setMapRect because the scale it computes depends on the screen size
		// returned by getScreenWidth and getScreenHeight.
		screenWidth = width;
		screenHeight = height;
		// the scale comes from the screen size, as in MapRenderer2D on a size change
		setMapRect(mapWestWGS, mapEastWGS, mapSouthWGS, mapNorthWGS);

		// set Viewport
		GL gl0 = drawable.getGL();
		gl0.getGL2().glViewport(0, 0, width, height);
	}

	/**
	 * Draw to screen
	 *
	 */
	public void display(GLAutoDrawable drawable)
	{
		// The text grid is cleared first so that labels added through addText during this frame
		// are placed against an empty grid.
		clearTextGrid();

		gl = drawable.getGL().getGL2();
		// backface culling
		if (backfaceCulling)
		{
			// With culling on, only triangles wound counterclockwise on screen are drawn, which is
			// why polygon fills emit their triangle vertices in a fixed order.
			gl.glEnable(GL.GL_CULL_FACE);
		}
		else
		{
			gl.glDisable(GL.GL_CULL_FACE);
		}

		// With shading on, LIGHT0 moves with the map rotation through rotationCos and rotationSin
		// and gives diffuse and specular light; otherwise it only adds flat ambient light and
		// diffuse is zero.
		if (shading)
		{
			// sunlight coming from top-left front
			gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION,
					new float[] {-1000f * (float)rotationCos, 1000f * (float)rotationSin, -50f, 1f}, 0);
			gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT, new float[] {0.2f, 0.2f, 0.2f, 1.f}, 0);
			gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE, new float[] {0.5f, 0.5f, 0.5f, 1.f}, 0);
			gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPECULAR, new float[] {1.f, 1.f, 1.f, 1.f}, 0);
		}
		else
		{
			// camera lighting
			gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, new float[] {0f, 0f, -1000f, 1f}, 0);
			gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_AMBIENT, new float[] {0.5f, 0.5f, 0.5f, 1.f}, 0);
			gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_DIFFUSE, new float[] {0f, 0f, 0f, 1.f}, 0);
			gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_SPECULAR, new float[] {0f, 0f, 0f, 0f}, 0);
		}
		// do here world->screen transformations

		dCurrentWorldRectCenterLon = (mapWestWGS + mapEastWGS) / 2.0;
		dCurrentWorldRectCenterLat = (mapSouthWGS + mapNorthWGS) / 2.0;

		// calculate shifting
		shiftZ = -(mapNorthWGS - mapSouthWGS) * 100000.0 * 1.113238715696961 / (2.0 * Math.tan(VIEW_ANGLE_Y_DEGREE / 2.0 / 180.0 * Math.PI));
		// The map rotation in degrees turns the world around Z, and tilt (radians) becomes a
		// rotation around X in negative degrees. For example, tilt 0.5 gives rotX ≈ -28.65°.
		rotZ = getRotationDegreeNorthClockwise();
		rotX = -tilt * 180.0 / Math.PI;

		// set projection parameters
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();

		// Width over height of the canvas, which reshape must have set to a nonzero height before
		// this frame.
		final double screenRatio = screenWidth / (double)screenHeight;
		// shiftZ puts the camera where the visible latitude span fills the vertical field of view.
		// For example, a span of 0.01° is 0.01 × 111323.87 ≈ 1113.2 m, and tan(32.5°) ≈ 0.637, so
		// shiftZ ≈ -1113.2 / 1.274 ≈ -873.8 m and zFar ≈ 1000 + 8 × 873.8 ≈ 7990.6 m.
		final double zFar = Z_LOOK_UNDERGROUND_METER - shiftZ * 8.0;

		// tan of half the field of view; dividing 1 by it and by its aspect-scaled copy gives the
		// X and Y scale of the projection.
		double yFac = Math.tan(VIEW_ANGLE_Y_DEGREE / 2.0 / 180.0 * Math.PI);
		double xFac = yFac * screenRatio;

		// perspective projection similar to glu.gluPerspective
		double[] frustrumMatrix = {
				1.0 / xFac, 0, 0, 0,
				0, 1.0 / yFac, 0, 0,
				0, 0, -(zFar + Z_NEAR_METER) / (zFar - Z_NEAR_METER), -1.0,
				0, 0, -(2.0 * zFar * Z_NEAR_METER) / (zFar - Z_NEAR_METER), 0
		};
		// OpenGL reads the array column by column, so the -1 in the third row of the literal lands
		// in the W row of the Z column, which makes the projection perspective.
		gl.glLoadMatrixd(frustrumMatrix, 0);

		// Switch back to modelview mode and clear the view depth
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();

		// Clear background canvas with the background color, and the depth buffer
		gl.glClearColor(backgroundColor.getRed() / 255f, backgroundColor.getGreen() / 255f, backgroundColor.getBlue() / 255f, backgroundColor.getAlpha() / 255f);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);

		// The calls run in this order, so vertices are first turned by rotZ around the map's Z
		// axis, then tilted by rotX, and finally pushed shiftZ meters in front of the camera.
		if (shiftZ != 0)
		{
			gl.glTranslated(0, 0, shiftZ);
		}
		if (rotX != 0)
		{
			gl.glRotated(rotX, 1, 0, 0);
		}
		if (rotZ != 0)
		{
			gl.glRotated(rotZ, 0, 0, 1);
		}

		// render map using rendering code from superclass
		renderCommon();

		// Renders as a polygon whose vertices all sit at height meters above the terrain, with no
		// lat/lon/Z shift.
		gl.glFlush();
	}

	public void dispose(GLAutoDrawable drawable)
	{
	}

	@Override
	public void renderPolygonWithFixedHeight(MapDisplayObjectPolygon polygon, int height, Color lineColor, Color fillColor, Color fontColor, Stroke stroke, String name, int nameImportance) throws Exception
	{
		renderPolygon_internal(polygon, 0.0, 0.0, 0.0, lineColor, fillColor, fontColor, stroke, name, nameImportance, height);
	}

	@Override
	/**
	 * Render a point, applying the DTM offset
	 */
	public void renderPoint(double lat, double lon, double z, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, int iTextMinusYPxOffset, boolean bRenderPointAsRect, Color pointColor, Color fontColor, Stroke stroke, String name, int nameImportance, BufferedImage poiIcon)
	{
		// The short form always adds the terrain offset.
		renderPoint(lat, lon, z, dLatShiftWgs, dLonShiftWgs,  dZShiftWgs, iTextMinusYPxOffset, bRenderPointAsRect, pointColor, fontColor, stroke, name, nameImportance, poiIcon, true);
	}

	/**
	 * Render point, extended for the Z axis. 
	 * @param bUseDTMOffset apply DTM if set to <i>true</i>.
	 */
	@Override
	public void renderPoint(double lat, double lon, double z, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, int iTextMinusYPxOffset, boolean bRenderPointAsRect, Color pointColor, Color fontColor, Stroke stroke, String name, int nameImportance, 
			BufferedImage poiIcon, boolean bUseDTMOffset
			)
	{
		// 100000 × 1.113238715696961 turns a degree difference into meters, and
		// centerGridSizeXReduction scales east-west distances. For example, 0.001° of latitude
		// north of the center gives dyMeter ≈ 111.3 m.
		double dxMeter = (lon + dLonShiftWgs - dCurrentWorldRectCenterLon) * 100000.0 * 1.113238715696961 * centerGridSizeXReduction;
		double dyMeter = (lat + dLatShiftWgs - dCurrentWorldRectCenterLat) * 100000.0 * 1.113238715696961;
		z += dZShiftWgs;
		if (bUseDTMOffset)
		{
			z += getDTMOffset(lat, lon);
		}

		if (pointColor != null)
		{
			float[] rgba = {pointColor.getRed() / 255f, pointColor.getGreen() / 255f, pointColor.getBlue() / 255f, pointColor.getAlpha() / 255f};

			gl.glDisable(GL.GL_TEXTURE_2D);
			gl.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT_AND_DIFFUSE, rgba, 0);

			// The stroke must be a BasicStroke or the cast fails; the point is drawn five times
			// the line width, for example 10 px for width 2.
			gl.glPointSize(((BasicStroke)stroke).getLineWidth() * 5);
			gl.glBegin(GL.GL_POINTS);
			gl.glVertex3d(dxMeter, dyMeter, z + nameImportance / nameImportanceToZCoord);
			gl.glEnd();
		}

		if (name != null)
		{
			// The label sits at the point, moved down in Y by the given offset, at the point's
			// height including the terrain offset.
			addText(null, name, (int)dxMeter, ((int)dyMeter) - iTextMinusYPxOffset, (float)z, fontColor, nameImportance, 0.0, 0.0);
		}

		if (poiIcon != null)
		{
			// The icon is placed at the unshifted lat/lon with Z 0, independent of the shifts and
			// z applied to the point above.
			renderImageNonScalable(new double[]{lat, lon, 0}, poiIcon, nameImportance);
		}
	}

	@Override
	public void renderTexturedPolygons(float[][] trianglesTextureCoords, float[][] trianglesNormalCoord, double[][] trianglesWorldCoord, float[][] trianglesColors, String textureFile, boolean detailedPolygons, Color lineColor, Stroke stroke, String name, int nameImportance, double[] matrix, boolean bRenderAsWireframe) throws Exception
	{
		// One-element array so loadAndBindTexture can return the row order of the texture it
		// binds.
		boolean[] upsideDown = new boolean[1];

		if (bRenderAsWireframe)
		{
			// Wireframe mode draws each triangle as its own closed line strip in blue, ignoring
			// texture, normals and colors.
			gl.glDisable(GL.GL_TEXTURE_2D);
			gl.glLineWidth(1.0f);
			gl.glBegin(GL.GL_LINE_STRIP);
			gl.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT_AND_DIFFUSE, COLOR_RGBA_BLUE, 0);
		}
		else
		{
			if (textureFile != null)
			{
				gl.glEnable(GL.GL_TEXTURE_2D);
				// configure texture
				loadAndBindTexture(textureFile, detailedPolygons, upsideDown);
			}
			gl.glBegin(GL.GL_TRIANGLES);
		}

		// Bounding box and top of all emitted vertices in meters, used only to place the mesh
		// name.
		double minX = Integer.MAX_VALUE;
		double maxX = Integer.MIN_VALUE;
		double minY = Integer.MAX_VALUE;
		double maxY = Integer.MIN_VALUE;
		double maxZ = Integer.MIN_VALUE;

		for (int t = 0; t < trianglesWorldCoord.length; t++)
		{
			// Per triangle t the arrays hold 6 texture floats (u,v per corner), 9 normal floats, 9
			// world coordinates and, if present, 12 color floats (RGBA per corner). Missing color
			// rows fall back to white.
			float[] pt = trianglesTextureCoords[t]; // texture coords of the vertexes
			double[] pc = trianglesWorldCoord[t]; // world coords of the vertexes
			float[] nc = trianglesNormalCoord[t]; // normal vectors of the vertexes
			float[] co = (trianglesColors == null || trianglesColors.length <= t) ? null : trianglesColors[t]; // colors of the vertexes

			// for wire-frame rendering: put the first corner back as the last .. to make a closed triangle
			// -- save the coordinates of first
			double xTP1 = 0.0;
			double yTP1 = 0.0;
			double zTP1 = 0.0;

			for (int i = 0; i < 3; i++)
			{
				if (!bRenderAsWireframe)
				{
					// set texture coord
					if (textureFile != null)
					{
						// The V coordinate is used as given for bottom-row-first textures and
						// mirrored as 1 - v otherwise, so every texture shows the same way up.
						gl.glTexCoord2f(pt[i * 2], upsideDown[0] ? pt[i * 2 + 1] : 1 - pt[i * 2 + 1]);
					}

					gl.glNormal3f(nc[i * 3], nc[i * 3 + 1], nc[i * 3 + 2]);

					if (co == null)
					{
						gl.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT_AND_DIFFUSE, COLOR_RGBA_WHITE, 0);
					}
					else
					{
						// The offset i × 4 picks the RGBA of this corner from the triangle's
						// 12-value color row.
						gl.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT_AND_DIFFUSE, co, i * 4);
					}
				}

				double x = pc[i * 3 + 0];
				double y = pc[i * 3 + 1];
				double z = pc[i * 3 + 2];
				// Without a matrix, x and y are in units of 1/100000 degree, so the center is
				// scaled the same way before conversion. For example, x = centerLon × 100000 + 100
				// gives 100 × 1.1132 ≈ 111.3 m before the X reduction.
				if (matrix == null)
				{
					// we do the same transformation as below (glVertext3d)
					x = (x - dCurrentWorldRectCenterLon * 100000.0) * 1.113238715696961 * centerGridSizeXReduction;
					y = (y - dCurrentWorldRectCenterLat * 100000.0) * 1.113238715696961;
					z = z + getDTMOffset(pc[i * 3 + 1], pc[i * 3]);
				}
				else
				{
					// The matrix is read as 4×4 by rows: elements 0–2, 4–6 and 8–10 turn and scale
					// the vertex, elements 3 and 7 move it in the same 1/100000 degree units, and
					// element 12 is added to Z.
					double x1 = matrix[0] * x + matrix[1] * y + matrix[2] * z;
					double y1 = matrix[4] * x + matrix[5] * y + matrix[6] * z;
					double z1 = matrix[8] * x + matrix[9] * y + matrix[10] * z;
					x = x1;
					y = y1;
					z = z1;

					x = x + (matrix[3] - dCurrentWorldRectCenterLon * 100000.0) * 1.113238715696961 * centerGridSizeXReduction;
					y = y + (matrix[7] - dCurrentWorldRectCenterLat * 100000.0) * 1.113238715696961;
					z = z + matrix[12] + getDTMOffset(pc[i * 3 + 1] + matrix[7], pc[i * 3] + matrix[3]);
				}

				// The importance lift keeps meshes of different importance from fighting in the
				// depth buffer.
				z += nameImportance / nameImportanceToZCoord;
				gl.glVertex3d(x, y, z);

				// The first corner is kept so the strip can return to it and close the outline.
				if (i == 0 && bRenderAsWireframe)
				{
					xTP1 = x;
					yTP1 = y;
					zTP1 = z;
				}

				if (x < minX)
				{
					minX = x;
				}
				if (x > maxX)
				{
					maxX = x;
				}
				if (y < minY)
				{
					minY = y;
				}
				if (y > maxY)
				{
					maxY = y;
				}

				if (z > maxZ)
				{
					maxZ = z;
				}
			}

			// close the triangle outline
			if (bRenderAsWireframe)
			{
				// After the closing vertex the strip ends and a new one starts, so the next
				// triangle is not joined to this one; the strip left open after the last triangle
				// ends below.
				gl.glVertex3d(xTP1, yTP1, zTP1);
				gl.glEnd();
				gl.glBegin(GL.GL_LINE_STRIP);
			}
		}
		// Ends whichever primitive is still open: the triangle batch or the last, empty line
		// strip.
		gl.glEnd();

		if (name != null && renderSettings.drawMeshNames)
		{
			// The label goes at the center of the mesh's bounding box, at its highest vertex,
			// using the line color.
			addText(null, name, (int)(minX + maxX) / 2, (int)(minY + maxY) / 2, (float)maxZ, lineColor, nameImportance, 0.0, 0.0);
		}
	}

	/**
	 * Textures for in-memory images are keyed by the decimal hashCode of the image object. A
	 * reused image reuses its texture, with mipmaps, linear filtering and repeat wrapping, and
	 * binding is skipped when it is already current.
	 */
	private void loadAndBindTexture(BufferedImage img)
	{
		String id = Integer.toString(img.hashCode());
		Texture tex = textures.get(id);
		if (tex == null)
		{
			tex = AWTTextureIO.newTexture(gl.getGLProfile(), img, true);
			tex.setTexParameteri(gl, GL2.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
			tex.setTexParameteri(gl, GL2.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR_MIPMAP_LINEAR);
			tex.setTexParameteri(gl, GL2.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
			tex.setTexParameteri(gl, GL2.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
			textures.put(id, tex);
		}
		if (!id.equals(currentTexture))
		{
			tex.bind(gl);
			currentTexture = id;
		}
	}

	/**
	 * Cached lookup by file name. On a miss the file is loaded, falling back to the dummy texture
	 * on any error; if the dummy also fails the exception propagates and nothing is cached. On
	 * every call upsideDown[0] is refilled from the stored row order.
	 */
	private void loadAndBindTexture(String fileName, boolean detailedPolygons, boolean[] upsideDown) throws Exception
	{
		Texture tex = textures.get(fileName);
		if (tex == null)
		{
			logListener.info("Loading texture " + fileName + "...");
			try
			{
				tex = loadTextureFile(fileName, detailedPolygons, upsideDown);
			}
			catch (Exception e)
			{
				final String txt = "Error loading texture file "
				             + fileName
				             + ". Applying dummy texture "
				             + DUMMY_TEXTURE_FILENAME + ".";
				logListener.error(new Exception(txt, e));

				// The dialog is queued on the AWT event thread rather than shown from the GL
				// thread that is rendering.
				EventQueue.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						JOptionPane.showMessageDialog(null, txt, "Error loading texture file", JOptionPane.ERROR_MESSAGE);
					}
				});
				tex = loadTextureFile(DUMMY_TEXTURE_FILENAME, detailedPolygons, upsideDown);
			}
			textures.put(fileName, tex);
			texturesUpsideDown.put(fileName, upsideDown[0]);

			// Display number of texture images so far loaded
			System.out.println(textures.size() + " texture files loaded");
		}
		if (!fileName.equals(currentTexture))
		{
			tex.bind(gl);
			currentTexture = fileName;
		}
		// Set even on cache hits, where loadTextureFile did not run, so the caller always gets the
		// right row order.
		upsideDown[0] = texturesUpsideDown.get(fileName).booleanValue();
	}

	/**
	 * Loads one texture from disk or from inside a zip. The path may point into an archive, e.g.
	 * "maps/A.ZIP/tex/roof.tga". Sets upsideDown[0] to whether the texture holds the picture's
	 * bottom row first, at texture coordinate 0.
	 */
	Texture loadTextureFile(String path,
			boolean detailedPolygons,
			boolean[] upsideDown) throws Exception
	{
		// Loads one texture and sets its filtering, returning a texture that the caller caches;
		// nothing is cached here.
		Texture tex = null;
		
		if (detailedPolygons)
		{
			// Swaps the detail directory in the path. For example, "a/LOW/t.png" becomes
			// "a/STANDARD/t.png" when detailedPolygons is true, and the reverse when it is false.
			path = path.replace("/LOW/", "/STANDARD/");
		}
		else
		{
			path = path.replace("/STANDARD/", "/LOW/");
		}
		
		System.out.println("  Loading texture " + path + "...");

		// Get file suffix
		int dot = path.lastIndexOf('.');
		// Everything after the last dot names the decoder format; a path with no dot passes the
		// whole path.
		String suffix = path.substring(dot + 1);

		// Open input stream (path may denote a path within a zip archive)
		InputStream tis;
		// The search is case-insensitive and accepts either separator. For
		// "maps/A.ZIP/tex/roof.tga", zipPos is 6, so the archive is "maps/A.ZIP" and the entry is
		// "tex/roof.tga".
		int zipPos = path.toUpperCase().indexOf(".ZIP/");
		if (zipPos < 0)
		{
			zipPos = path.toUpperCase().indexOf(".ZIP\\");
		}
		if (zipPos >= 0)
		{
			tis = openFileWithinZip(path.substring(0, zipPos + 4), path.substring(zipPos + 5));
		}
		else
		{
			try
			{
				// A missing file raises FileNotFoundException, an IOException, and the path is
				// retried with "/../" and "\..\" collapsed. For example, "a/b/../c.png" becomes
				// "a/b/c.png".
				tis = new FileInputStream(path);
			}
			catch (IOException e)
			{
				// Try again with "../" directories removed
				tis = new FileInputStream(path.replace("\\..\\", "\\").replace("/../", "/"));
			}
		}

		// Read TGA files into memory, so compressed true color images can be decoded separately
		byte[] buf = null;
		// buf stays null for non-TGA files; only TGA files can reach the fallback decoder that
		// rereads it.
		int nbuf = 0;
		if (path.toUpperCase().endsWith(".TGA"))
		{
			// The whole TGA file is read into a 50 MiB buffer. The loop ends when read returns -1
			// at end of stream, or 0 once the buffer is full.
			buf = new byte[50 * 1024 * 1024];
			for ( ; ; )
			{
				int bytesRead = tis.read(buf, nbuf, buf.length - nbuf);
				if (bytesRead <= 0)
				{
					break;
				}
				nbuf += bytesRead;
			}
			tis.close();
			// Wrapping the bytes lets the fallback below decode the same data a second time.
			tis = new ByteArrayInputStream(buf, 0, nbuf);
		}
		try
		{
			tex = TextureIO.newTexture(tis, true, suffix);
		}
		catch (IOException e)
		{
			if (e.getMessage().contains("TGADecoder Compressed True Color images not supported"))
			{
				// Special treatment for compressed TGA files
				try (InputStream bufferedTis = new ByteArrayInputStream(buf, 0, nbuf))
				{
					// A compressed true-color TGA is decoded by ImageLoader into a BufferedImage
					// and uploaded through AWT with mipmaps. Any other IOException is thrown on.
					BufferedImage bi = ImageLoader.readTGA(bufferedTis);
					tex = AWTTextureIO.newTexture(gl.getGLProfile(), bi, true);
				}
			}
			else
			{
				throw e;
			}
		}
		finally
		{
			tis.close();
		}
		// JOGL's TGA and PNG readers store the picture's bottom row first, whatever the TGA origin bit; its
		// ImageIO and AWT images, such as ImageLoader's TGAs, store the top row first and must be flipped
		upsideDown[0] = !tex.getMustFlipVertically();

		// Trilinear minification uses the mipmaps requested when the texture was created, and
		// repeat wrapping lets texture coordinates above 1 tile the image.
		tex.setTexParameteri(gl, GL2.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
		tex.setTexParameteri(gl, GL2.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR_MIPMAP_LINEAR);
		tex.setTexParameteri(gl, GL2.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
		tex.setTexParameteri(gl, GL2.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);

		return tex;
	}

	/**
	 * Only one archive is kept open at a time; openFileWithinZip2 closes it when another path is
	 * asked for.
	 */
	private ZipFile currentZipFile;
	private String currentZipFilePath;

	/**
	 * Resolves an entry path that may point into a sibling archive through "../", trying
	 * candidates in order and returning the first stream found. The last resort is the entry
	 * looked up as given, which throws if it is absent.
	 */
	private InputStream openFileWithinZip(String zipFilePath, String filePathWithinZip)
			throws Exception
	{
		// First check for a nested zip path (may include "..\" directories)
		InputStream is = null;
		// A leading "../" gets a slash so the "/../" search below also finds it.
		if (filePathWithinZip.startsWith("../"))
		{
			filePathWithinZip = "/" + filePathWithinZip;
		}

		// The path segment after "/../" is taken as the name of a sibling archive. For
		// "maps/A.ZIP" and "/../B/tex/x.tga", dotDotPos is 0 and nextSlash is 5, which gives
		// "maps/B.ZIP" and the entry "B/tex/x.tga".
		int dotDotPos = filePathWithinZip.indexOf("/../");
		if (dotDotPos >= 0)
		{
			int nextSlash = dotDotPos + 4 + filePathWithinZip.substring(dotDotPos + 4).indexOf('/');
			String newZipFilename = filePathWithinZip.substring(dotDotPos + 4, nextSlash) + ".ZIP";
			String newZipFilePath = new File(zipFilePath).getParent() + "/" + newZipFilename;
			String newFilePathWithinZip = filePathWithinZip.substring(dotDotPos + 4);

			is = openFileWithinZip2(newZipFilePath, newFilePathWithinZip);

			if (is != null)
			{
				return is;
			}

			// Try the remaining path after cutting off the "/.." bit
			newFilePathWithinZip = filePathWithinZip.substring(0, dotDotPos) + filePathWithinZip.substring(dotDotPos + 3);

			is = openFileWithinZip2(zipFilePath, newFilePathWithinZip);
			// Second candidate: the same path in the original archive with only "/.." removed, for
			// example "/B/tex/x.tga".
			if (is != null)
			{
				return is;
			}

			// Try the remaining path after cutting off everything up to the "/../" bit
			newFilePathWithinZip = filePathWithinZip.substring(dotDotPos + 4);

			is = openFileWithinZip2(zipFilePath, newFilePathWithinZip);
			// Third candidate: the part after "/../" in the original archive, for example
			// "B/tex/x.tga".
			if (is != null)
			{
				return is;
			}

			// Try as a plain file
			try
			{
				// Fourth candidate: the sibling archive path and the entry path joined as a plain
				// file path; if it is not found, the search falls through to the entry as given.
				return new FileInputStream(newZipFilePath + filePathWithinZip);
			}
			catch (FileNotFoundException e)
			{
			}
		}

		is = openFileWithinZip2(zipFilePath, filePathWithinZip);

		if (is == null)
		{
			throw new Exception("Couldn't find texture file '" + filePathWithinZip + " within zip '" + zipFilePath + "'");
		}

		return is;
	}

	private InputStream openFileWithinZip2(String zipFilePath, String filePathWithinZip)
			throws Exception
	{
		// Zip entry names use forward slashes, so backslashes are converted before the lookup.
		filePathWithinZip = filePathWithinZip.replace('\\', '/');
		try
		{
			// Switch to new zip file if required
			if (currentZipFilePath != null && !currentZipFilePath.equals(zipFilePath))
			{
				// Closing a ZipFile also closes streams opened from it, so a returned stream must
				// be read before a call with another archive path; loadTextureFile reads it fully
				// before returning.
				currentZipFile.close();
				currentZipFilePath = null;
			}
			if (currentZipFilePath == null)
			{
				currentZipFile = new ZipFile(zipFilePath);
				currentZipFilePath = zipFilePath;
			}
			// A missing entry returns null so callers can try their next candidate.
			ZipEntry ze = currentZipFile.getEntry(filePathWithinZip);
			if (ze == null)
			{
				return null;
			}
			return currentZipFile.getInputStream(ze);
		}
		catch (FileNotFoundException e)
		{
			// A FileNotFoundException also maps to null; currentZipFilePath stays null, so the
			// next call opens its archive anew.
			return null;
		}
	}

	@Override
	public int getScreenWidth()
	{
		return screenWidth;
	}

	@Override
	public int getScreenHeight()
	{
		return screenHeight;
	}

	@Override
	public void renderSign(double lat, double lon, Color postColor, int postPixelHeight, int offsetPixel, Stroke postStroke, int sequence, Image icon, int iconRotAngle, Image suppIcon, int suppIconOffsetX, int suppIconOffsetY)
	{
		// not yet implemented
	}

	@Override
	public void renderSign(double lat, double lon, int noImageHeightOffsets, Image icon)
	{
		// not yet implemented
	}

	@Override
	public void drawScale(boolean metric)
	{
		// not implemented
	}

	@Override
	public void renderToImage(Graphics2D g, int screenWidth, int screenHeight, boolean useDoubleBuffer) throws Exception
	{
		throw new Exception("Rendering into bitmap image not supported for OpenGL display");
	}

	@Override
	/**
	 * render a poly line using the current world boundary rectangle
	 */
	public void renderPolyLine(double[] dLatLonZ, Color lineColor, Color fontColor, Stroke stroke, String name, int nameImportance, boolean bAlginName, double zScaleFactor)
	{
		// Both public forms delegate to the private method without visibility flags and without
		// fixed height.
		renderPolyLine_internal(dLatLonZ, null, 0, 0, 0, lineColor, fontColor, stroke, name, nameImportance, bAlginName, FIXED_HEIGHT_NONE);
	}

	@Override
	public void renderPolyLine(double[] dLatLonZ, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, Color lineColor, Color fontColor, Stroke stroke, String name, int nameImportance, boolean bAlginName, double zScaleFactor)
	{
		renderPolyLine_internal(dLatLonZ, null, dLatShiftWgs, dLonShiftWgs, dZShiftWgs, lineColor, fontColor, stroke, name, nameImportance, bAlginName, FIXED_HEIGHT_NONE);
	}

	@Override
	protected void renderPolyLine_internal(double[] dLatLonZ, boolean[] pointStartsAnInvisibleLine, double dLatShiftWgs, /* shift in WGS coordinates */double dLonShiftWgs, double dZShiftWgs, /* shift in Z coordinates */Color lineColor,
			Color fontColor, Stroke stroke, String name,
			int nameImportance, boolean bAlginName,
			double zScaleFactor, int fixedHeight)
	{
		// Forwards to the private overload with no visibility flags and FIXED_HEIGHT_NONE.
		renderPolyLine_internal(dLatLonZ, null, dLatShiftWgs, dLonShiftWgs, dZShiftWgs, lineColor, fontColor, stroke, name, nameImportance, bAlginName, FIXED_HEIGHT_NONE);
	}

	private void renderPolyLine_internal(double[] dLatLonZ, boolean[] pointStartsAnInvisibleLine, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, Color lineColor, Color fontColor, Stroke stroke, String name, int nameImportance, boolean bAlginName, int fixedHeight)
	{

		// dLatLonZ holds lat, lon, z triples. All points form one line strip in the line color and
		// stroke width, and the stroke must be a BasicStroke.
		float[] rgba = {lineColor.getRed() / 255f, lineColor.getGreen() / 255f, lineColor.getBlue() / 255f, lineColor.getAlpha() / 255f};
		gl.glDisable(GL.GL_TEXTURE_2D);
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT_AND_DIFFUSE, rgba, 0);

		gl.glLineWidth(((BasicStroke)stroke).getLineWidth());
		gl.glBegin(GL.GL_LINE_STRIP);

		double xm = 0;
		double ym = 0;
		double rotX = 0, rotY = 0, posX = 0, posY = 0, rotSectionLength = 0;
		double xPrev = 0, yPrev = 0;

		for (int i = 0; i < dLatLonZ.length; i += 3)
		{
			double dxMeter = (dLatLonZ[i + 1] + dLonShiftWgs - dCurrentWorldRectCenterLon) * 1.113238715696961 * 100000.0 * centerGridSizeXReduction;
			double dyMeter = (dLatLonZ[i + 0] + dLatShiftWgs - dCurrentWorldRectCenterLat) * 1.113238715696961 * 100000.0;
			// FIXED_HEIGHT_NONE marks "no fixed height": the per-point Z plus the shift is used;
			// otherwise every point sits at fixedHeight. The terrain offset is added in both
			// cases.
			double z = (fixedHeight == FIXED_HEIGHT_NONE ? dLatLonZ[i + 2] + dZShiftWgs : fixedHeight) + getDTMOffset(dLatLonZ[i + 0], dLatLonZ[i + 1]);
			gl.glVertex3d(dxMeter, dyMeter, z + nameImportance / nameImportanceToZCoord);

			// When the flag of point i/3 is set, the strip ends here and a new one begins, so the
			// segment to the next point is not drawn. The last point never splits.
			if (i < dLatLonZ.length - 3 && pointStartsAnInvisibleLine != null && pointStartsAnInvisibleLine[i / 3])
			{
				gl.glEnd();
				gl.glBegin(GL.GL_LINE_STRIP);
			}

			// remember the longest section for aligning the name
			final double length = Math.abs(dxMeter - xPrev) + Math.abs(dyMeter - yPrev);
			// The longest section, measured as |dx| + |dy|, sets the name direction and its
			// midpoint. Point 0 is skipped because xPrev and yPrev are still 0. For example, a
			// section from (0,0) to (3,4) has length 7, direction (3,4) and midpoint (1.5,2).
			if (i > 0 && length > rotSectionLength)
			{
				rotX = dxMeter - xPrev;
				rotY = dyMeter - yPrev;
				rotSectionLength = length;
				posX = xPrev + rotX / 2.0;
				posY = yPrev + rotY / 2.0;
			}
			yPrev = dyMeter;
			xPrev = dxMeter;

			xm += dxMeter;
			ym += dyMeter;
		}
		gl.glEnd();

		if (name != null)
		{
			if (bAlginName)
			{
				// In both cases the label height is only the terrain offset at the first point,
				// moved by the lat/lon shift.
				addText(null, name, (int)posX, (int)posY, getDTMOffset(dLatLonZ[0] + dLatShiftWgs, dLatLonZ[1] + dLonShiftWgs), fontColor, nameImportance, rotX, rotY);
			}
			else
			{
				// Unaligned names sit at the average of all points. For example, 4 points give
				// length 12 and a divisor of 4.
				xm /= dLatLonZ.length / 3;
				ym /= dLatLonZ.length / 3;
				addText(null, name, (int)xm, (int)ym, getDTMOffset(dLatLonZ[0] + dLatShiftWgs, dLatLonZ[1] + dLonShiftWgs), fontColor, nameImportance, 0, 0);
			}
		}
	}

	@Override
	public void renderPolygon(MapDisplayObjectPolygon polygon, Color lineColor, Color fillColor, Color textColor, Stroke stroke, String name, int nameImportance) throws Exception
	{
		renderPolygon_internal(polygon, 0.0, 0.0, 0.0, lineColor, fillColor, textColor, stroke, name, nameImportance, FIXED_HEIGHT_NONE);
	}

	@Override
	public void renderPolygon(MapDisplayObjectPolygon polygon, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, Color lineColor, Color fillColor, Color textColor, Stroke stroke, String name, int nameImportance) throws Exception
	{
		renderPolygon_internal(polygon, dLatShiftWgs, dLonShiftWgs, dZShiftWgs, lineColor, fillColor, textColor, stroke, name, nameImportance, FIXED_HEIGHT_NONE);
	}
	
	private void renderPolygon_internal(MapDisplayObjectPolygon polygon, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, Color lineColor, Color fillColor, Color fontColor, Stroke stroke, String name, int nameImportance, int fixedHeight) throws Exception
	{

		if (lineColor != null)
		{
			// The outline gets importance + 1, so it sits slightly above the fill, 1/5000 m at the
			// default divisor, and wins the depth test.
			renderPolyLine_internal(polygon.latLonZ, polygon.pointStartsAnInvisibleLine, dLatShiftWgs, dLonShiftWgs, dZShiftWgs, lineColor, null, stroke, null, nameImportance + 1, false, fixedHeight);
		}

		if (fillColor != null)
		{
			// The polygon is split into triangles whose sides are at most
			// maxTriangleSideLengthMeter; the array holds lat, lon, z for each corner, 9 values
			// per triangle.
			double[] triLatLonZ = polygon.getTriangles(renderSettings.maxTriangleSideLengthMeter);
			// Translucent fills are lowered 0.3 m below opaque geometry at the same height.
			final boolean opaque = fillColor.getAlpha() == 255;

			float[] rgba = {fillColor.getRed() / 255f, fillColor.getGreen() / 255f, fillColor.getBlue() / 255f, fillColor.getAlpha() / 255f};
			gl.glDisable(GL.GL_TEXTURE_2D);
			gl.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT_AND_DIFFUSE, rgba, 0);

			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL2.GL_FILL);
			gl.glBegin(GL.GL_TRIANGLES);
			// Vertices are sent from the last to the first, which reverses the winding of each
			// triangle as stored; with culling on this decides which side shows.
			for (int i = triLatLonZ.length - 3; i >= 0; i -= 3)
			{
				double dxMeter = (triLatLonZ[i + 1] + dLonShiftWgs - dCurrentWorldRectCenterLon) * 1.113238715696961 * 100000.0 * centerGridSizeXReduction;
				double dyMeter = (triLatLonZ[i + 0] + dLatShiftWgs - dCurrentWorldRectCenterLat) * 1.113238715696961 * 100000.0;
				gl.glVertex3d(dxMeter, dyMeter, (opaque ? 0 : -0.3) + (nameImportance / nameImportanceToZCoord) + (fixedHeight == FIXED_HEIGHT_NONE ? (triLatLonZ[i + 2] + dZShiftWgs) : fixedHeight) + getDTMOffset(triLatLonZ[i + 0] + dLatShiftWgs, triLatLonZ[i + 1] + dLonShiftWgs));
			}
			gl.glEnd();
		}

		if (renderSettings.drawPolygonTriangleBoundaries)
		{
			if (lineColor == null)
			{
				if (fillColor == null)
				{
					throw new Exception("line color null and fill color null");
				}
				// Without an outline color the boundaries use the fill color darkened twice; with
				// neither color the call fails with an exception.
				lineColor = fillColor.darker().darker();
			}

			double[] triLatLonZ = polygon.getTriangles(renderSettings.maxTriangleSideLengthMeter);

			float[] rgba = {lineColor.getRed() / 255f, lineColor.getGreen() / 255f, lineColor.getBlue() / 255f, lineColor.getAlpha() / 255f};
			gl.glDisable(GL.GL_TEXTURE_2D);
			gl.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT_AND_DIFFUSE, rgba, 0);

			gl.glLineWidth(((BasicStroke)stroke).getLineWidth());

			// Each triangle takes 9 values and is drawn as its own strip of four vertices.
			for (int p = 0; p < triLatLonZ.length; p += 9)
			{
				gl.glBegin(GL.GL_LINE_STRIP);

				// four vertexes: the last one closes the triangle
				for (int i = 0; i < 12; i += 3)
				{
					// The fourth vertex reuses offset 0, so the strip returns to the first corner
					// and closes the triangle.
					int j = (i == 9) ? 0 : i;
					double dxMeter = (triLatLonZ[p + j + 1] + dLonShiftWgs - dCurrentWorldRectCenterLon) * 1.113238715696961 * 100000.0 * centerGridSizeXReduction;
					double dyMeter = (triLatLonZ[p + j + 0] + dLatShiftWgs - dCurrentWorldRectCenterLat) * 1.113238715696961 * 100000.0;
					gl.glVertex3d(dxMeter, dyMeter, (nameImportance / nameImportanceToZCoord) + (fixedHeight == FIXED_HEIGHT_NONE ? (triLatLonZ[p + j + 2] + dZShiftWgs) : fixedHeight) + getDTMOffset(triLatLonZ[p + j + 0] + dLatShiftWgs, triLatLonZ[p + j + 1] + dLonShiftWgs));
				}

				gl.glEnd();
			}
		}
	}

	@Override
	public void renderImage(double[] centerLatLonZ, BufferedImage img, double[] imageResolutionMeterPerPixelXY, int nameImportance)
	{
		renderImage(centerLatLonZ, 0.0, 0.0, 0.0, img, imageResolutionMeterPerPixelXY, nameImportance);
	}

	@Override
	public void renderImage(double[] centerLatLonZ, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, BufferedImage img, double[] imageResolutionMeterPerPixelXY, int nameImportance)
	{
		// The quad is centered on the given point without terrain offset. Half-size is pixels ×
		// meters per pixel / 2; for example, 200 px at 0.5 m/px gives a 50 m half-width.
		double dxMeter = (centerLatLonZ[1] + dLonShiftWgs - dCurrentWorldRectCenterLon) * 100000.0 * 1.113238715696961 * centerGridSizeXReduction;
		double dyMeter = (centerLatLonZ[0] + dLatShiftWgs - dCurrentWorldRectCenterLat) * 100000.0 * 1.113238715696961;
		double z = centerLatLonZ[2] + dZShiftWgs + nameImportance / nameImportanceToZCoord;

		double sizeXmeter2 = img.getWidth() * imageResolutionMeterPerPixelXY[0] * 0.5;
		double sizeYmeter2 = img.getHeight() * imageResolutionMeterPerPixelXY[1] * 0.5;

		gl.glEnable(GL.GL_TEXTURE_2D);
		loadAndBindTexture(img);

		gl.glBegin(GL2.GL_QUADS);
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT_AND_DIFFUSE, COLOR_RGBA_WHITE, 0);
		// The bottom edge gets texture V 1 and the top edge V 0.
		gl.glTexCoord2f(0.0f, 1.0f);
		gl.glVertex3d(dxMeter - sizeXmeter2, dyMeter - sizeYmeter2, z);
		gl.glTexCoord2f(1.0f, 1.0f);
		gl.glVertex3d(dxMeter + sizeXmeter2, dyMeter - sizeYmeter2, z);
		gl.glTexCoord2f(1.0f, 0.0f);
		gl.glVertex3d(dxMeter + sizeXmeter2, dyMeter + sizeYmeter2, z);
		gl.glTexCoord2f(0.0f, 0.0f);
		gl.glVertex3d(dxMeter - sizeXmeter2, dyMeter + sizeYmeter2, z);
		gl.glEnd();
	}

	@Override
	public void renderImage(double[] centerLatLonZ, BufferedImage img, double[] imageResolutionMeterPerPixelXY, int nameImportance, double rotateX, double rotateY, double rotateZ)
	{

		// Depth testing is off while this quad is drawn, so it appears over everything drawn
		// before it; it is switched back on at the end.
		gl.glDisable(GL.GL_DEPTH_TEST);

		double dxMeter = (centerLatLonZ[1] - dCurrentWorldRectCenterLon) * 100000.0 * 1.113238715696961 * centerGridSizeXReduction;
		double dyMeter = (centerLatLonZ[0] - dCurrentWorldRectCenterLat) * 100000.0 * 1.113238715696961;
		double z = centerLatLonZ[2] + nameImportance / nameImportanceToZCoord;

		double sizeXmeter2 = img.getWidth() * imageResolutionMeterPerPixelXY[0] * 0.5;
		double sizeYmeter2 = img.getHeight() * imageResolutionMeterPerPixelXY[1] * 0.5;

		gl.glEnable(GL.GL_TEXTURE_2D);
		loadAndBindTexture(img);

		gl.glBegin(GL2.GL_QUADS);
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT_AND_DIFFUSE, COLOR_RGBA_WHITE, 0);
		gl.glTexCoord2f(0.0f, 1.0f);
		gl.glVertex3d(dxMeter - sizeXmeter2, dyMeter - sizeYmeter2, z);
		gl.glTexCoord2f(1.0f, 1.0f);
		gl.glVertex3d(dxMeter + sizeXmeter2, dyMeter - sizeYmeter2, z);
		gl.glTexCoord2f(1.0f, 0.0f);
		gl.glVertex3d(dxMeter + sizeXmeter2, dyMeter + sizeYmeter2, z);
		gl.glTexCoord2f(0.0f, 0.0f);
		gl.glVertex3d(dxMeter - sizeXmeter2, dyMeter + sizeYmeter2, z);
		gl.glEnd();

		gl.glEnable(GL.GL_DEPTH_TEST);
	}

	@Override
	public void renderImageNonScalable(double[] centerLatLonZ, BufferedImage img, int pixelOffsetX, int pixelOffsetY, int nameImportance)
	{
		renderImageNonScalable_internal(centerLatLonZ, 0.0, 0.0, 0.0, img, pixelOffsetX, pixelOffsetY, null, null, nameImportance);
	}

	@Override
	public void renderImageNonScalable(double[] centerLatLonZ, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs, BufferedImage img, int nameImportance)
	{
		renderImageNonScalable_internal(centerLatLonZ, dLatShiftWgs, dLonShiftWgs, dZShiftWgs, img, 0, 0, null, null, nameImportance);
	}

	/**
	 * 
	 * @param dCenterLatLonZ The center point.
	 * @param img The image.
	 * @param minusPxX Horizontal pixel offset.
	 * @param minusPxY Vertical pixel offset.
	 * @param strTextBelowImage Text below image.
	 * @param textColor Text color.
	 * @param nameImportance Importance.
	 */
	@Override
	public void renderImageNonScalable(
			double[] dCenterLatLonZ /* in WGS84 */, BufferedImage img,
			int minusPxX, int minusPxY,
			String strTextBelowImage, Color textColor,
			int nameImportance)
	{
		renderImageNonScalable_internal(dCenterLatLonZ, 0.0, 0.0, 0.0, img, minusPxX, minusPxY, strTextBelowImage, textColor, nameImportance);
	}

	private void renderImageNonScalable_internal(
			double[] centerLatLonZ /* in WGS84 */, double dLatShiftWgs, double dLonShiftWgs, double dZShiftWgs,
			BufferedImage img,
			int pixelOffsetX, int pixelOffsetY,
			String strTextBelowImage, Color textColor,
			int nameImportance)
	{

		// Degree-to-meter factor divided by pixels per degree gives meters per screen pixel. For
		// example, a scale of 111323.87 px/° gives 1 m/px, so a 32 px icon spans 32 m and keeps
		// its screen size at any zoom.
		double pixelToMeter = 111323.8715696961 / getScaleYPixelPerDegree();

		double dxMeter = (centerLatLonZ[1] + dLonShiftWgs - dCurrentWorldRectCenterLon) * 100000.0 * 1.113238715696961 * centerGridSizeXReduction + pixelOffsetX * pixelToMeter;
		double dyMeter = (centerLatLonZ[0] + dLatShiftWgs - dCurrentWorldRectCenterLat) * 100000.0 * 1.113238715696961 + pixelOffsetY * pixelToMeter;
		// Unlike renderImage, this adds the terrain offset at the unshifted center.
		double z = centerLatLonZ[2] + dZShiftWgs + nameImportance / nameImportanceToZCoord + getDTMOffset(centerLatLonZ[0], centerLatLonZ[1]);

		double sizeXmeter2 = img.getWidth() * 0.5 * pixelToMeter;
		double sizeYmeter2 = img.getHeight() * 0.5 * pixelToMeter;

		gl.glEnable(GL.GL_TEXTURE_2D);

		loadAndBindTexture(img);

		gl.glBegin(GL2.GL_QUADS);
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT_AND_DIFFUSE, COLOR_RGBA_WHITE, 0);

		gl.glTexCoord2f(0.0f, 1.0f);

		// Above 0.7854 rad (45°) of tilt, the icon is drawn upright in the X-Z plane, rising from
		// the point by its full height, instead of lying flat.
		if (tilt > 0.7854)
		{
			// camera strongly tilted -- make image stand upright
			gl.glVertex3d(dxMeter - sizeXmeter2, dyMeter, z);
			gl.glTexCoord2f(1.0f, 1.0f);
			gl.glVertex3d(dxMeter + sizeXmeter2, dyMeter, z);
			gl.glTexCoord2f(1.0f, 0.0f);
			gl.glVertex3d(dxMeter + sizeXmeter2, dyMeter, z + 2.0 * sizeYmeter2);
			gl.glTexCoord2f(0.0f, 0.0f);
			gl.glVertex3d(dxMeter - sizeXmeter2, dyMeter, z + 2.0 * sizeYmeter2);
		}
		else
		{
			gl.glVertex3d(dxMeter - sizeXmeter2, dyMeter - sizeYmeter2, z);
			gl.glTexCoord2f(1.0f, 1.0f);
			gl.glVertex3d(dxMeter + sizeXmeter2, dyMeter - sizeYmeter2, z);
			gl.glTexCoord2f(1.0f, 0.0f);
			gl.glVertex3d(dxMeter + sizeXmeter2, dyMeter + sizeYmeter2, z);
			gl.glTexCoord2f(0.0f, 0.0f);
			gl.glVertex3d(dxMeter - sizeXmeter2, dyMeter + sizeYmeter2, z);
		}
		gl.glEnd();

		if (strTextBelowImage != null)
		{
			// The text goes 10 meters north of the icon center, at the icon height.
			addText(null, strTextBelowImage, (int)dxMeter, ((int)dyMeter) + 10, (float)z, textColor, nameImportance, 0.0, 0.0);
		}
	}

	@Override
	public void screenToMap(int xScreen, int yScreen, /* output */double[] dLonLat)
	{
		// Screen position relative to the center, in fractions of the canvas, rotated by the map
		// rotation, with screen Y flipped. For example, a click at the middle of the right edge
		// with no rotation gives dx = 0.5 and dy = 0, so the longitude is center + half the map
		// width.
		double dx = ((double)xScreen / getScreenWidth() - 0.5);
		double dy = ((double)yScreen / getScreenHeight() - 0.5);

		double dx1 = dx * rotationCos - dy * rotationSin;
		double dy1 = dx * -rotationSin - dy * rotationCos;

		dLonLat[0] = dx1 * getCurrentMapWidth() + getCurrentMapCenterX();
		dLonLat[1] = dy1 * getCurrentMapHeight() + getCurrentMapCenterY();
	}

	/**
	 * Should best be called on the end by the creator of this instance.
	 */
	public void flushTextureCache()
	{
		// Frees the GL textures, so it needs the gl of a live context. Text images are dropped too
		// and are rendered again when next needed.
		Iterator<Texture> it = textures.values().iterator();
		while (it.hasNext())
		{
			it.next().destroy(gl);
		}
		textures.clear();
		textImages.clear();
		// the next texture used is bound anew, even if it has the name of the last one bound
		currentTexture = "";
	}

	/**
	 * Toggles the Z offset used to stack the layers
	 */
	public void toggleStack3DLayers()
	{
		// Switches between the default 5000 and 5. At 5, importance 10 lifts a layer 10 / 5 = 2 m
		// instead of 0.002 m, which visibly stacks the layers.
		if (nameImportanceToZCoord == INITIAL_NAME_IMPORTANCE_TO_Z_COORD)
		{
			nameImportanceToZCoord = Z_NEAR_METER;
		}
		else
		{
			nameImportanceToZCoord = INITIAL_NAME_IMPORTANCE_TO_Z_COORD;
		}
	}

	/**
	 * Draw a name (Text) in grid
	 */
	@Override
	protected void drawTextString(String t, Color color, double dxMeter, double dyMeter, double hInWGSCoordinate, double rotX, double rotY)
	{
		// Text images are cached by the string alone, so the color used the first time a string is
		// drawn stays for that string until the cache is flushed.
		BufferedImage img = textImages.get(t);
		if (textImages.get(t) == null)
		{
			// The image is 7 px per character by 12 px with the baseline at 10; for example,
			// "Hello" gives 35 × 12.
			img = graphicsConfiguration.createCompatibleImage(7 * t.length(), 12, Transparency.TRANSLUCENT);

			Graphics2D g = (Graphics2D)img.getGraphics();
			g.setPaintMode();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

			g.setFont(DEFAULT_FONT);
			g.setColor(COLOR_WHITE_TRANSPARENT);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.setClip(0, 0, img.getWidth() - 1, img.getHeight() - 1);
			g.setColor(color);
			g.drawString(t, 0, 10);

			textImages.put(t, img);
		}

		// Labels are lifted 2200 / divisor: 0.44 m at the default, 440 m when layers are stacked.
		hInWGSCoordinate += 2200.0 / nameImportanceToZCoord;

		// Half-sizes in meters are scaled by the current pixels-per-degree, so labels keep their
		// pixel size on screen.
		double sizeXmeter2 = img.getWidth() * 0.5 * 1.113238715696961 * 100000.0 / getScaleYPixelPerDegree();
		double sizeYmeter2 = img.getHeight() * 0.5 * 1.113238715696961 * 100000.0 / getScaleYPixelPerDegree();

		gl.glEnable(GL.GL_TEXTURE_2D);
		loadAndBindTexture(img);

		// Push and pop keep the per-label translation and rotation from leaking into later
		// drawing.
		gl.glPushMatrix();
		if (rotX == 0 && rotY == 0)
		{
			gl.glTranslated(dxMeter, dyMeter, 0);
			// Turning back by the camera's rotZ keeps unaligned labels upright on screen.
			if (rotZ != 0)
			{
				gl.glRotated(-rotZ, 0, 0, 1);
			}
		}
		else
		{
			// align the text along the given direction
			double size = Math.sqrt(rotX * rotX + rotY * rotY);
			// The direction is normalized to a unit vector. For example, (3,4) becomes (0.6,0.8),
			// which becomes the label's X axis; the matrix is given column by column, with the
			// translation in the last column.
			rotX = rotX / size;
			rotY = rotY / size;
			gl.glMultMatrixd(new double[] {rotX, rotY, 0, 0,
					-rotY, rotX, 0, 0,
					0, 0, 1, 0,
					dxMeter, dyMeter, 0, 1}, 0);
		}

		gl.glBegin(GL2.GL_QUADS);
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT_AND_DIFFUSE, COLOR_RGBA_WHITE, 0);

		double dx1 = -sizeXmeter2;
		double dx2 = sizeXmeter2;
		double dy1 = -sizeYmeter2;
		double dy2 = sizeYmeter2;
		gl.glTexCoord2f(0.0f, 1.0f);
		gl.glVertex3d(dx1, dy1, hInWGSCoordinate);
		gl.glTexCoord2f(1.0f, 1.0f);
		gl.glVertex3d(dx2, dy1, hInWGSCoordinate);
		gl.glTexCoord2f(1.0f, 0.0f);
		gl.glVertex3d(dx2, dy2, hInWGSCoordinate);
		gl.glTexCoord2f(0.0f, 0.0f);
		gl.glVertex3d(dx1, dy2, hInWGSCoordinate);
		gl.glEnd();

		gl.glPopMatrix();
	}

	/**
	 * Draw a thick line as quads, optionally with an arrow head.
	 */
	@Override
	public void renderPolyLineThick(double[] lineYXZ, Color lineColor, Color fontColor, double widthMeter, String name, int nameImportance, boolean bAlginName, double zScaleFactor, boolean bDrawArrowHighlightPoints, boolean bSplineLinkArrowForward)
	{
		// Half-width is expressed in degrees by dividing meters by 100000, because the offsets
		// below are added to the raw lat/lon before conversion.
		double halfWidth = widthMeter / 100000.0;
		gl.glDisable(GL.GL_TEXTURE_2D);

		float[] rgba = {lineColor.getRed() / 255f, lineColor.getGreen() / 255f, lineColor.getBlue() / 255f, lineColor.getAlpha() / 255f};
		gl.glMaterialfv(GL.GL_FRONT, GL2.GL_AMBIENT_AND_DIFFUSE, rgba, 0);

		gl.glBegin(GL2.GL_QUADS);

		double prevX = 0;
		double prevY = 0;
		double prevZ = 0;
		for (int i = 0; i < lineYXZ.length; i += 3)
		{
			double x = lineYXZ[i + 1];
			double y = lineYXZ[i];
			double z = lineYXZ[i + 2];

			// Each section from the previous point to point i becomes one quad. With arrows on and
			// more than three points, a forward arrow leaves out the first section, and a backward
			// arrow leaves out the sections ending at the last two points.
			if (i > 0 && (!bDrawArrowHighlightPoints || (lineYXZ.length <= 9) || (bSplineLinkArrowForward && i > 3) || (!bSplineLinkArrowForward && i < lineYXZ.length - 6)))
			{
				double dx = x - prevX;
				double dy = y - prevY;
				double l = Math.sqrt(dx * dx + dy * dy);
				// unit vector orthogonal to the section
				double ox = dy / l;
				double oy = -dx / l;

				double px = 0;
				double py = 0;
				double pz = 0;
				for (int p = 0; p < 4; p++)
				{
					// For the arrow section the widths taper to a point: forward, the last section
					// starts at twice the half-width and ends at 0; backward, the first section
					// starts at 0 and ends at twice the half-width.
					double hw1 = bSplineLinkArrowForward
							? ((bDrawArrowHighlightPoints && i == (lineYXZ.length - 3)) ? halfWidth * 2 : halfWidth)
							: ((bDrawArrowHighlightPoints && i == 3) ? 0 : halfWidth);
					double hw2 = bSplineLinkArrowForward
							? ((bDrawArrowHighlightPoints && i == (lineYXZ.length - 3)) ? 0 : halfWidth)
							: ((bDrawArrowHighlightPoints && i == 3) ? halfWidth * 2 : halfWidth);
					// Corners go left-start, right-start, right-end, left-end so the four vertices
					// form a convex quad.
					switch (p)
					{
					case 0 :
						px = prevX - hw1 * ox;
						py = prevY - hw1 * oy;
						pz = prevZ;
						break;
					case 1 :
						px = prevX + hw1 * ox;
						py = prevY + hw1 * oy;
						pz = prevZ;
						break;
					case 2 :
						px = x + hw2 * ox;
						py = y + hw2 * oy;
						pz = z;
						break;
					case 3 :
						px = x - hw2 * ox;
						py = y - hw2 * oy;
						pz = z;
						break;
					}

					double dxMeter = (px - dCurrentWorldRectCenterLon) * 100000.0 * 1.113238715696961 * centerGridSizeXReduction;
					double dyMeter = (py - dCurrentWorldRectCenterLat) * 100000.0 * 1.113238715696961;

					// Lines sit at the same lift as labels plus 0.5 m above the terrain, so they
					// show above ground and below texts.
					pz += 2200.0 / nameImportanceToZCoord + 0.5 + getDTMOffset(py, px);
					gl.glVertex3d(dxMeter, dyMeter, pz);
				}
			}
			prevX = x;
			prevY = y;
			prevZ = z;
		}
		gl.glEnd();
	}

	@Override
	public void renderArc(double centerLat, double centerLon, double centerAlt, int widthInPixel, int heightInPixel, int startAngle, int endAngle, Color lineColor, Color fillColor, boolean fill)
	{
		// not implemented
	}
};
