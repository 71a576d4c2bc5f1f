/*
 * Tests ImageLoader's TGA reading and writing, and the OpenGL 3D panel with roads, OBJ and Collada
 * objects. write3DFiles and tga create model and texture files in a directory under target/, and
 * insert3DObject creates a layer table whose rows name those files relative to a root held in a
 * map property. The panel is shown in an 800x600 frame, and ReadBack, added as an extra GL
 * listener, copies each displayed frame into an image. The tests poll that image for red, green or
 * light pixels at positions computed from the map rectangle. The GL tests are skipped on aarch64.
 */
package com.velvorix.rdf_psf_lite.renderer;

import static org.junit.jupiter.api.Assertions.*;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.TestDatabases;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.util.ImageLoader;

import java.awt.Color;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

public class MapPanel3DTest
{
	/** The last frame read back from the GL drawable after the renderer drew it */
	static class ReadBack implements GLEventListener
	{
		/**
		 * Volatile because the GL display callback writes these fields while the test thread polls
		 * them.
		 */
		volatile BufferedImage image;
		volatile boolean depthTest;

		public void display(GLAutoDrawable d)
		{
			// Records whether depth testing is enabled when this listener's display runs.
			depthTest = d.getGL().glIsEnabled(GL.GL_DEPTH_TEST);
			int w = d.getWidth(), h = d.getHeight();
			// Four bytes per pixel for RGBA; the alpha byte is ignored below.
			ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
			d.getGL().glReadPixels(0, 0, w, h, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, buf);
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
				{
					// GL rows start at the bottom, so image row y comes from buffer row h - 1 - y.
					int i = ((h - 1 - y) * w + x) * 4;
					img.setRGB(x, y, (buf.get(i) & 0xFF) << 16 | (buf.get(i + 1) & 0xFF) << 8 | (buf.get(i + 2) & 0xFF));
				}
			// Published only after the whole frame is copied.
			image = img;
		}

		public void init(GLAutoDrawable d)
		{
		}

		public void dispose(GLAutoDrawable d)
		{
		}

		public void reshape(GLAutoDrawable d, int x, int y, int w, int h)
		{
		}
	}

	static boolean reddish(int rgb)
	{
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		// Red must exceed 100 and be more than twice each other channel; 0xFF0000 passes, while
		// grey 0x808080 fails here but passes light.
		return r > 100 && r > 2 * g && r > 2 * b;
	}

	static boolean greenish(int rgb)
	{
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		return g > 100 && g > 2 * r && g > 2 * b;
	}

	static boolean light(int rgb)
	{
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		return r > 100 && g > 100 && b > 100;
	}

	/** A 60 m square lying 2 m above the ground, as an OBJ and as a Collada file with a texture */
	static void write3DFiles(File dir) throws Exception
	{
		new File(dir, "lm").mkdirs();
		new File(dir, "mj").mkdirs();
		// A 60 m square at z = 2, made of two triangles that share one upward normal.
		Files.writeString(new File(dir, "lm/TOWER_L.OBJ").toPath(), "mtllib TOWER.mtl\ng\ng tower\nusemtl roof\n"
				+ "v -30 -30 2\nv 30 -30 2\nv 30 30 2\nv -30 30 2\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nvn 0 0 1\n"
				+ "f 1/1/1 2/2/1 3/3/1\nf 1/1/1 3/3/1 4/4/1\ng\n");
		// the OBJ's texture TOWER_L.TGA is missing, so the renderer falls back to its dummy texture
		try (OutputStream o = new FileOutputStream(new File(dir, "lm/TOWER_ICON.TGA")))
		{
			// The icon is an all-black 4x4 TGA.
			ImageLoader.writeTGA(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), o);
		}
		// A solid green texture, which makes the Collada object's pixels pass greenish.
		BufferedImage green = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 16; i++)
			green.setRGB(i % 4, i / 4, 0x00FF00);
		ImageIO.write(green, "png", new File(dir, "mj/green.png"));
		// Serves as a template: drawsTexturesUpright replaces "green.png" and "11.535" in this
		// text for each texture.
		Files.writeString(new File(dir, "mj/JUNCTION.DAE").toPath(), "<COLLADA>\n"
				+ "<extra><projection_coordinate_system name=\"TM\"><param name=\"LATITUDE_OF_ORIGIN\" value=\"0\"/>"
				+ "<param name=\"CENTRAL_MERIDIAN\" value=\"11.535\"/><param name=\"SCALE_FACTOR\" value=\"1\"/>"
				+ "<param name=\"X_FALSE\" value=\"0\"/><param name=\"Y_FALSE\" value=\"-5333382.87\"/></projection_coordinate_system></extra>\n"
				+ "<library_images><image id=\"img\"><init_from>green.png</init_from></image></library_images>\n"
				+ "<library_effects><effect id=\"fx\"><profile_COMMON><init_from>img</init_from></profile_COMMON></effect></library_effects>\n"
				+ "<library_materials><material id=\"mat\"><instance_effect url=\"#fx\"/></material></library_materials>\n"
				+ "<library_geometries><geometry id=\"g\"><mesh>\n"
				+ "<source id=\"pos\"><float_array>-30 -30 2 30 -30 2 30 30 2 -30 30 2</float_array></source>\n"
				+ "<source id=\"nrm\"><float_array>0 0 1</float_array></source>\n"
				+ "<source id=\"uv\"><float_array>0 0 1 0 1 1 0 1</float_array></source>\n"
				+ "<vertices id=\"v\"><input semantic=\"POSITION\" source=\"#pos\"/></vertices>\n"
				+ "<triangles material=\"m\"><input semantic=\"VERTEX\" source=\"#v\" offset=\"0\"/><input semantic=\"NORMAL\" source=\"#nrm\" offset=\"1\"/>"
				+ "<input semantic=\"TEXCOORD\" source=\"#uv\" offset=\"2\"/><p>0 0 0 1 0 1 2 0 2 0 0 0 2 0 2 3 0 3</p></triangles>\n"
				+ "</mesh></geometry></library_geometries>\n"
				+ "<library_visual_scenes><visual_scene id=\"s\"><node id=\"junction\"><instance_geometry url=\"#g\"><bind_material><technique_common>"
				+ "<instance_material symbol=\"m\" target=\"#mat\"/></technique_common></bind_material></instance_geometry></node></visual_scene></library_visual_scenes>\n"
				+ "</COLLADA>\n");
	}

	/** The files' objects go from west to east, 0.005 degrees apart */
	static void insert3DObject(Map map, String table, double lat, double lon, String... files) throws Exception
	{
		LayerTileLoaderMapDisplay l = MapPanel2DTest.layer(map, table);
		// Creates the table, so each table may be set up by only one call.
		map.sqlUpdate("create table " + table + " (tiled_key number(20) primary key, cf_id number(10), poi_id number(10), "
				+ "feature_type number(9), lat number(10), lon number(10), filename varchar2(200))");
		for (int i = 0; i < files.length; i++)
			try (PreparedStatement s = map.prepareForAnyDB("insert into " + table + " values (?, 1, 1, ?, ?, ?, ?)"))
			{
				// The i-th file lies 0.005 * i degrees east; lat and lon are stored as absolute
				// 1e-5 degree integers.
				s.setLong(1, l.getNextTiledKey(l.getTileId(lat, lon + 0.005 * i), 0));
				// The feature type is the layer's first configured one.
				s.setInt(2, l.featureTypes.get(0).featureTypeNum);
				s.setLong(3, Math.round(lat * 1e5));
				s.setLong(4, Math.round((lon + 0.005 * i) * 1e5));
				s.setString(5, files[i]);
				s.executeUpdate();
			}
		// The layer takes its file root from this property, which each test sets with
		// setPropertyTableEntry.
		l.setFileRootDirPropName("RDF_PANEL_3D_ROOT");
		l.visible = true;
	}

	/** A 4x4 TGA, red above and green below, raw or run-length encoded, with the given descriptor byte */
	static byte[] tga(boolean rle, int descriptor)
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// An 18-byte TGA header: type 10 is run-length truecolor and type 2 raw truecolor, width
		// and height are 4 little-endian, depth is 24 bits, and the descriptor's 0x20 bit means
		// top-left origin and 0x10 right-to-left.
		o.writeBytes(new byte[] { 0, 0, (byte) (rle ? 10 : 2), 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 4, 0, 24, (byte) descriptor });
		// Pixels are stored blue, green, red, so {0, 0, 255} is red.
		byte[] red = { 0, 0, (byte) 255 }, green = { 0, (byte) 255, 0 };
		// Without the 0x20 bit the rows are stored bottom up, so green comes first, and the
		// picture still shows red above.
		for (byte[] c : (descriptor & 0x20) != 0 ? new byte[][] { red, green } : new byte[][] { green, red })
			for (int i = 0; i < (rle ? 1 : 8); i++)
			{
				if (rle)
					o.write(0x87);
				o.writeBytes(c);
			}
		return o.toByteArray();
	}

	/**
	 * TGAs written by writeTGA read back with their pixels, also from a stream that returns the header and the
	 * pixels in two reads; one stored right to left is refused
	 */
	@Test
	public void writesAndReadsTgaFiles() throws Exception
	{
		// Each image type is written and read back, so writeTGA is checked for byte-based and
		// int-based rasters.
		for (int type : new int[] { BufferedImage.TYPE_3BYTE_BGR, BufferedImage.TYPE_4BYTE_ABGR, BufferedImage.TYPE_INT_RGB })
		{
			BufferedImage img = new BufferedImage(2, 2, type);
			int[] argb = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF };
			img.setRGB(0, 0, 2, 2, argb, 0, 2);
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageLoader.writeTGA(img, o);
			byte[] b = o.toByteArray();
			// Splitting at the 18-byte header makes the first read stop at the header, so readTGA
			// must keep reading until it has all the pixels.
			BufferedImage back = ImageLoader.readTGA(new SequenceInputStream(new ByteArrayInputStream(b, 0, 18),
					new ByteArrayInputStream(b, 18, b.length - 18)));
			assertArrayEquals(argb, back.getRGB(0, 0, 2, 2, null, 0, 2), "type " + type);
		}
		// A raw TGA with the right-to-left bit 0x10 must throw IOException.
		assertThrows(IOException.class, () -> ImageLoader.readTGA(new ByteArrayInputStream(tga(false, 0x10))));
	}

	/**
	 * Squares textured with pictures red above and green below show red to the north: a PNG, raw TGAs with their
	 * origin at the top and stored right to left, which JOGL reads, and run-length encoded TGAs, which ImageLoader reads
	 */
	@Test
	public void drawsTexturesUpright() throws Throwable
	{
		Assumptions.assumeFalse("aarch64".equals(System.getProperty("os.arch")),
				"JOGL 2.0-rc11 ships no linux-aarch64 natives, so the 3D panel cannot run on this machine");
		Map map = TestDatabases.openEmpty("sqlite", "rdf_panel_3d_tex", true, true);
		JFrame frame = new JFrame("Map 3D");
		try
		{
			File dir = new File("target/rdf_panel_3d_tex").getAbsoluteFile();
			write3DFiles(dir);
			String dae = Files.readString(new File(dir, "mj/JUNCTION.DAE").toPath());
			BufferedImage up = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 16; i++)
				up.setRGB(i % 4, i / 4, i < 8 ? 0xFF0000 : 0x00FF00);
			ImageIO.write(up, "png", new File(dir, "mj/up.png"));
			Files.write(new File(dir, "mj/top.tga").toPath(), tga(false, 0x20));
			Files.write(new File(dir, "mj/rtl.tga").toPath(), tga(false, 0x10));
			Files.write(new File(dir, "mj/rle.tga").toPath(), tga(true, 0));
			Files.write(new File(dir, "mj/rletop.tga").toPath(), tga(true, 0x20));
			String[] textures = { "up.png", "top.tga", "rtl.tga", "rle.tga", "rletop.tga" };
			String[] files = new String[textures.length];
			for (int i = 0; i < textures.length; i++)
			{
				files[i] = "mj/" + textures[i] + ".DAE";
				// The meridian is moved to 11.515 + 0.005 * i, the same place insert3DObject gives
				// the i-th file.
				Files.writeString(new File(dir, files[i]).toPath(), dae.replace("green.png", textures[i]).replace("11.535", String.valueOf(11.515 + 0.005 * i)));
			}
			map.setPropertyTableEntry("RDF_PANEL_3D_ROOT", dir.getPath());
			// Five squares along 48.1345, from 11.515 to 11.535.
			insert3DObject(map, "RDFPL_MOTORWAY_JUNCTION", 48.1345, 11.515, files);
			map.commit();

			RenderSettings rs = new RenderSettings();
			rs.mode3D = true;
			MapPanel3D panel = new MapPanel3D(map, Logger.getLogger(getClass()), rs);
			// A black background keeps the empty pixels from passing reddish or greenish.
			panel.renderer.setBackgroundColor(Color.BLACK);
			panel.renderer.setMapRect(11.50, 11.55, 48.13, 48.145);
			ReadBack readBack = new ReadBack();
			panel.addGLEventListener(readBack);
			SwingUtilities.invokeAndWait(() -> {
				frame.setUndecorated(true);
				frame.add(panel);
				frame.setSize(800, 600);
				frame.setVisible(true);
			});
			// 2.78 m per pixel; 6 pixels to the north and south of each square's centre at 48.1345
			double pxPerDegLon = 111323.87 * Math.cos(Math.toRadians(48.1375)) / (0.015 * 111323.87 / 600);
			// The expected string is each texture name followed by " red green"; a pixel that is
			// neither colour shows as "-".
			String want = "", got = null;
			for (String t : textures)
				want += t + " red green, ";
			// Runs until the string matches or 30 s pass, so the assert reports the last sampling
			// of all five squares.
			for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !want.equals(got); Thread.sleep(100))
			{
				BufferedImage img = readBack.image;
				// got stays null until a frame has been read back.
				got = img == null ? null : "";
				for (int i = 0; img != null && i < textures.length; i++)
				{
					// 600 / 0.015 * cos(48.1375) is about 26709 px per degree, so x runs from 132
					// to 667; 48.1345 maps to y 420, between the samples at 414 and 426.
					int x = (int) (400 + (11.515 + 0.005 * i - 11.525) * pxPerDegLon);
					got += textures[i] + (reddish(img.getRGB(x, 414)) ? " red" : greenish(img.getRGB(x, 414)) ? " green" : " -")
							+ (reddish(img.getRGB(x, 426)) ? " red, " : greenish(img.getRGB(x, 426)) ? " green, " : " -, ");
				}
			}
			assertEquals(want, got);
		}
		finally
		{
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					w.dispose();
			});
			map.close();
		}
	}

	/**
	 * The 3D panel draws a road, an OBJ object with the dummy texture in place of its missing one
	 * and a Collada object with its texture, once their tiles are loaded; a click on the road
	 * reaches the road layer's listener; a rotated image leaves depth testing on
	 */
	@Test
	public void showsMapWithThreeDObjects() throws Throwable
	{
		Assumptions.assumeFalse("aarch64".equals(System.getProperty("os.arch")),
				"JOGL 2.0-rc11 ships no linux-aarch64 natives, so the 3D panel cannot run on this machine");
		Map map = TestDatabases.openEmpty("sqlite", "rdf_panel_3d", true, true);
		JFrame frame = new JFrame("Map 3D");
		try
		{
			File dir = new File("target/rdf_panel_3d").getAbsoluteFile();
			write3DFiles(dir);
			map.setPropertyTableEntry("RDF_PANEL_3D_ROOT", dir.getPath());
			map.sqlUpdate("create table RDFPL_ROAD_GEOM_FC1 (tiled_key number(20) primary key, link_id number(10), feature_type number(9), "
					+ "lat varchar2(4000), lon varchar2(4000), zlevel varchar2(4000), name varchar2(200))");
			// The same delta-encoded road as in the 2D test, here on the FC1 layer.
			MapPanel2DTest.insert(map, "RDFPL_ROAD_GEOM_FC1", "(?, 4711, 1, ?, ?, '0,0', null)", 4813750, 1150500, 4813750, 1154500);
			insert3DObject(map, "RDFPL_LANDMARK", 48.1405, 11.515, "lm/TOWER_L.OBJ");
			insert3DObject(map, "RDFPL_MOTORWAY_JUNCTION", 48.1345, 11.535, "mj/JUNCTION.DAE");
			map.commit();
			LayerTileLoaderMapDisplay road = MapPanel2DTest.layer(map, "RDFPL_ROAD_GEOM_FC1");
			road.visible = true;
			List<Object[]> clicks = new ArrayList<>();
			road.layerWideClickListener = (o, x, y, e) -> clicks.add(new Object[] { o, x, y });

			RenderSettings rs = new RenderSettings();
			rs.mode3D = true;
			MapPanel3D panel = new MapPanel3D(map, Logger.getLogger(getClass()), rs);
			panel.renderer.setBackgroundColor(Color.BLACK);
			// Draws a black 4x4 image at the background display order, ahead of the other layers.
			panel.renderer.addWorkflowElement(c -> c.renderImage(new double[] { 48.132, 11.503, 0 }, new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB),
					new double[] { 1, 1 }, 0, 0, 0, 0), MDWorkflowElement.DISPLAY_ORDER_BACKGROUND_IMAGERY);
			// the view is set before the panel has its size, as in the README
			panel.renderer.setMapRect(11.50, 11.55, 48.13, 48.145);
			ReadBack readBack = new ReadBack();
			panel.addGLEventListener(readBack);
			SwingUtilities.invokeAndWait(() -> {
				frame.setUndecorated(true);
				frame.add(panel);
				frame.setSize(800, 600);
				frame.setVisible(true);
			});
			// Waits until the renderer has a screen width, since the view was set before the panel
			// had a size.
			for (long end = System.currentTimeMillis() + 20000; panel.renderer.getScreenWidth() == 0 && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			assertEquals(800, panel.renderer.getScreenWidth());

			// 2.78 m per pixel around the centre 48.1375, 11.525
			double mPerPx = 0.015 * 111323.87 / 600, xRed = Math.cos(Math.toRadians(48.1375));
			// The tower is at (132, 180) and the junction at (667, 420), each inside its own
			// roughly 22-pixel square.
			int[] tower = { (int) (400 + (11.515 - 11.525) * 111323.87 * xRed / mPerPx), (int) (300 - (48.1405 - 48.1375) * 111323.87 / mPerPx) };
			int[] junction = { (int) (400 + (11.535 - 11.525) * 111323.87 * xRed / mPerPx), (int) (300 - (48.1345 - 48.1375) * 111323.87 / mPerPx) };
			BufferedImage img = null;
			for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100))
			{
				img = readBack.image;
				// Polls until the road, the tower and the junction all show their expected
				// colours, or 30 s pass.
				if (img != null && reddish(img.getRGB(400, 300)) && light(img.getRGB(tower[0], tower[1])) && greenish(img.getRGB(junction[0], junction[1])))
					break;
			}
			assertNotNull(img, "no frame drawn");
			ImageIO.write(img, "png", new File("target/map-panel-3d.png"));
			assertTrue(reddish(img.getRGB(400, 300)), "road");
			// A second road pixel, 200 px west of the centre.
			assertTrue(reddish(img.getRGB(200, 300)), "road");
			assertTrue(light(img.getRGB(tower[0], tower[1])), "OBJ object with the dummy texture");
			assertTrue(greenish(img.getRGB(junction[0], junction[1])), "Collada object with its texture");
			// Only the RGB bits are compared, and black is 0.
			assertEquals(0, img.getRGB(400, 100) & 0xFFFFFF, "background");
			assertEquals(0, img.getRGB(700, 550) & 0xFFFFFF, "background");
			// Read from the same frame as the pixels, after the image was drawn in the background
			// order.
			assertTrue(readBack.depthTest, "depth test after a rotated image");

			// One pixel below the road at the centre, then an empty spot; only the first reaches
			// the listener.
			MapPanel2DTest.click(panel, 400, 301);
			MapPanel2DTest.click(panel, 400, 100);
			assertEquals(1, clicks.size());
			assertEquals(4711, ((MapDisplayObjectRoadLink) clicks.get(0)[0]).linkId);
			assertEquals(11.525, (Double) clicks.get(0)[1], 0.001);
			assertEquals(48.1375, (Double) clicks.get(0)[2], 0.001);
		}
		finally
		{
			// with the error dialog about the missing texture
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					w.dispose();
			});
			map.close();
		}
	}
}
