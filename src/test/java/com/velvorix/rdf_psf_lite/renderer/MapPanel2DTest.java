/*
 * Tests the 2D map panel and renderer against a small SQLite map built in the test itself.
 * createSmallMap fills one table per layer, with line and area coordinates delta-encoded by
 * insert. A CapturingPanel in an undecorated 800x600 frame keeps each painted frame, and the test
 * polls those frames until the expected colours appear at pixels computed from the map rectangle.
 * Clicks are dispatched on the event thread and checked through layer-wide listeners, and a second
 * off-screen render checks hidden and out-of-scale layers. The second test drives MapRenderer2D
 * directly through a workflow element, and MapPanel3DTest reuses the static helpers.
 */
package com.velvorix.rdf_psf_lite.renderer;

import static org.junit.jupiter.api.Assertions.*;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.TestDatabases;
import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

public class MapPanel2DTest
{
	/**
	 * Compared with the full getRGB value, alpha included; this works because the Color is opaque
	 * and TYPE_INT_RGB images report alpha 0xFF.
	 */
	static final Color BACKGROUND = new Color(175, 189, 195);
	/**
	 * Expected colour of each feature kind; hasColour compares only the low 24 bits.
	 */
	static final Color ROAD = new Color(0xFFFFFF), WATER = new Color(0x99B3CC), BUILDING = new Color(0xD9D0C9), POI = new Color(0xD03030);

	/** A small map: a road, a water polygon (an open ring), a building and a POI, in the layers' table formats */
	static void createSmallMap(Map map) throws Exception
	{
		// The lat and lon columns hold comma-separated deltas as built by insert, not absolute
		// coordinates.
		map.sqlUpdate("create table RDFPL_ROAD_GEOM_FC5 (tiled_key number(20) primary key, link_id number(10), feature_type number(9), "
				+ "lat varchar2(4000), lon varchar2(4000), zlevel varchar2(4000), name varchar2(200))");
		// In 1e-5 degrees: a straight road along 48.1375 from 11.505 to 11.545, so it crosses the
		// view's centre horizontally.
		insert(map, "RDFPL_ROAD_GEOM_FC5", "(?, 4711, 5, ?, ?, '0,0', null)", 4813750, 1150500, 4813750, 1154500);
		map.sqlUpdate("create table RDFPL_POLYGON_SMALL (tiled_key number(20) primary key, carto_id number(10), face_id number(10), "
				+ "lat varchar2(4000), lon varchar2(4000), feature_type number(9), name varchar2(200))");
		// Corners 48.14 to 48.145 by 11.51 to 11.52, with the first point not repeated; the
		// centre, 48.1425 and 11.515, is the water pixel probed later.
		insert(map, "RDFPL_POLYGON_SMALL", "(?, 1, 1, ?, ?, 2001, null)", 4814000, 1152000, 4814000, 1151000, 4814500, 1151000, 4814500, 1152000);
		map.sqlUpdate("create table RDFPL_BUILDING (tiled_key number(20) primary key, building_id number(10), lat varchar2(4000), "
				+ "lon varchar2(4000), feature_type number(9), height number(9), name varchar2(200))");
		// Five points, the last closing the ring, spanning 48.128 to 48.132 by 11.53 to 11.54; the
		// centre, 48.13 and 11.535, is the building probe.
		insert(map, "RDFPL_BUILDING", "(?, 1, ?, ?, 3001, 10, null)", 4812800, 1153000, 4812800, 1154000, 4813200, 1154000, 4813200, 1153000, 4812800, 1153000);
		map.sqlUpdate("create table RDFPL_POI (tiled_key number(20) primary key, poi_id number(10), lat number(10), lon number(10), "
				+ "feature_type number(9), name varchar2(200))");
		// POI rows store absolute lat and lon, so the layer is needed only to compute the tiled
		// key.
		LayerTileLoaderMapDisplay poi = layer(map, "RDFPL_POI");
		try (PreparedStatement s = map.prepareForAnyDB("insert into RDFPL_POI values (?, 1, 4814500, 1153500, 4001, null)"))
		{
			// The tile is taken from the same 48.145, 11.535 that the row stores as 4814500,
			// 1153500.
			s.setLong(1, poi.getNextTiledKey(poi.getTileId(48.145, 11.535), 0));
			s.executeUpdate();
		}
		map.commit();
	}

	/** Inserts a row whose tiled key, lat and lon deltas (1e-5 degrees) are the first three values */
	static void insert(Map map, String table, String values, int... latLon) throws Exception
	{
		LayerTileLoaderMapDisplay l = layer(map, table);
		// The tile comes from the first point only, and every later point is coded relative to the
		// point before it.
		long tileId = l.getTileId(latLon[0] / 1e5, latLon[1] / 1e5);
		// The first delta is measured from the tile's south-west corner; rounding, not truncating,
		// keeps a border such as 48.1299999 on the right integer.
		int prevLat = (int) Math.round(l.getTileBorderSouth(tileId) * 1e5), prevLon = (int) Math.round(l.getTileBorderWest(tileId) * 1e5);
		StringBuilder lats = new StringBuilder(), lons = new StringBuilder();
		// Example for the road: lats become "4813750 - south,0" and lons "1150500 - west,4000".
		for (int i = 0; i < latLon.length; i += 2)
		{
			lats.append(i > 0 ? "," : "").append(latLon[i] - prevLat);
			lons.append(i > 0 ? "," : "").append(latLon[i + 1] - prevLon);
			prevLat = latLon[i];
			prevLon = latLon[i + 1];
		}
		try (PreparedStatement s = map.prepareForAnyDB("insert into " + table + " values " + values))
		{
			// Placeholders 1 to 3 of the values string must be the tiled key, the lat deltas and
			// the lon deltas, in that order.
			s.setLong(1, l.getNextTiledKey(tileId, 0));
			s.setString(2, lats.toString());
			s.setString(3, lons.toString());
			s.executeUpdate();
		}
	}

	static LayerTileLoaderMapDisplay layer(Map map, String table)
	{
		// Assumes the table's layer is a LayerTileLoaderMapDisplay; any other layer class throws
		// ClassCastException.
		return (LayerTileLoaderMapDisplay) map.layers.getLayerByTableName(table);
	}

	/** True if the colour is within r pixels of (x, y) */
	static boolean hasColour(BufferedImage img, int x, int y, int r, Color c)
	{
		// Scans a (2r+1) by (2r+1) square with no bounds checks, so x and y must lie at least r
		// pixels inside the image; r = 0 tests the single pixel.
		for (int i = x - r; i <= x + r; i++)
			for (int j = y - r; j <= y + r; j++)
				if ((img.getRGB(i, j) & 0xFFFFFF) == (c.getRGB() & 0xFFFFFF))
					return true;
		return false;
	}

	/** The frames the panel paints, kept as images */
	static class CapturingPanel extends MapPanel2D
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Volatile because the event thread writes it in paintComponent and the test thread reads
		 * it in await.
		 */
		volatile BufferedImage painted;

		CapturingPanel(Map map)
		{
			super(map, Logger.getLogger(MapPanel2DTest.class), new RenderSettings());
		}

		@Override
		public void paintComponent(Graphics g)
		{
			// Paints into an off-screen image the size of the panel, then copies it to the screen,
			// so the recorded frame is exactly what was drawn.
			BufferedImage img = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
			super.paintComponent(img.createGraphics());
			g.drawImage(img, 0, 0, null);
			// Set only after painting finishes, so await never sees a half-drawn frame.
			painted = img;
		}

		/** The painted frames until one passes the check, for at most 20 s */
		BufferedImage await(Predicate<BufferedImage> check) throws Exception
		{
			BufferedImage img = null;
			// Polls every 100 ms; on timeout it returns the last frame, or null if none was
			// painted, and the caller's asserts then report which feature is missing.
			for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100))
				if ((img = painted) != null && check.test(img))
					break;
			return img;
		}
	}

	static void click(java.awt.Component panel, int x, int y) throws Exception
	{
		// invokeAndWait makes the listeners run before this returns, so the caller can check the
		// click lists at once; the event has no modifiers and a click count of 1.
		SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false)));
	}

	/**
	 * The panel shows the map once the tile loader has loaded the tiles its first paint asked for;
	 * clicks reach the road layer's listener, and inside the polygon its layer's; hidden layers and layers outside their scale range
	 * are not drawn
	 */
	@Test
	public void showsMapAndHandsClicksToListener() throws Exception
	{
		Map map = TestDatabases.openEmpty("sqlite", "rdf_panel_2d", true, true);
		JFrame frame = new JFrame("Map");
		try
		{
			createSmallMap(map);
			// Each of the four layers is made visible before the panel is created.
			for (String t : new String[] { "RDFPL_ROAD_GEOM_FC5", "RDFPL_POLYGON_SMALL", "RDFPL_BUILDING", "RDFPL_POI" })
				layer(map, t).visible = true;
			List<Object[]> clicks = new ArrayList<>();
			// The listener records the object and the click's x and y, which the asserts read as
			// longitude and latitude.
			layer(map, "RDFPL_ROAD_GEOM_FC5").layerWideClickListener = (o, x, y, e) -> clicks.add(new Object[] { o, x, y });
			List<Object> areaClicks = new ArrayList<>();
			layer(map, "RDFPL_POLYGON_SMALL").layerWideClickListener = (o, x, y, e) -> areaClicks.add(o);

			CapturingPanel panel = new CapturingPanel(map);
			// West, east, south and north: 0.025 degrees of latitude over 600 px gives 24000 px
			// per degree, and 0.05 degrees of longitude times 24000 times cos(48.1375) is about
			// 801 px, so the rectangle fits the 800x600 frame.
			panel.renderer.setMapRect(11.50, 11.55, 48.125, 48.15);
			SwingUtilities.invokeAndWait(() -> {
				frame.setUndecorated(true);
				frame.add(panel);
				frame.setSize(800, 600);
				frame.setVisible(true);
			});
			// 24000 px per degree of latitude, times cos(48.1375) per degree of longitude, around the centre
			double pxLat = 24000, pxLon = 24000 * Math.cos(Math.toRadians(48.1375));
			// The road crosses the centre, so its probe is (400, 300).
			int[] road = { (int) (400 + (11.525 - 11.525) * pxLon), (int) (300 - (48.1375 - 48.1375) * pxLat) };
			// 400 - 0.01 * 16025 gives x 239, and 300 - 0.005 * 24000 gives y 180; the building
			// works out to (560, 480) and the POI to (560, 120).
			int[] water = { (int) (400 + (11.515 - 11.525) * pxLon), (int) (300 - (48.1425 - 48.1375) * pxLat) };
			int[] building = { (int) (400 + (11.535 - 11.525) * pxLon), (int) (300 - (48.13 - 48.1375) * pxLat) };
			int[] poi = { (int) (400 + (11.535 - 11.525) * pxLon), (int) (300 - (48.145 - 48.1375) * pxLat) };
			// Waits for all four features, since tiles load after the first paint; radius 2 allows
			// for the thin road and the POI symbol, radius 0 probes inside filled areas.
			BufferedImage img = panel.await(i -> hasColour(i, road[0], road[1], 2, ROAD) && hasColour(i, water[0], water[1], 0, WATER)
					&& hasColour(i, building[0], building[1], 0, BUILDING) && hasColour(i, poi[0], poi[1], 2, POI));
			// Saves the frame under target/ for inspection, so that directory must exist.
			ImageIO.write(img, "png", new File("target/map-panel-2d.png"));
			assertTrue(hasColour(img, road[0], road[1], 2, ROAD), "road");
			assertTrue(hasColour(img, water[0], water[1], 0, WATER), "polygon");
			assertTrue(hasColour(img, building[0], building[1], 0, BUILDING), "building footprint filled with its fill colour");
			assertTrue(hasColour(img, poi[0], poi[1], 2, POI), "POI");
			// (100, 100) and (700, 550) lie away from every feature.
			assertEquals(BACKGROUND.getRGB(), img.getRGB(100, 100));
			assertEquals(BACKGROUND.getRGB(), img.getRGB(700, 550));

			// One pixel below the road line, so the hit must allow some tolerance; the reported
			// position is about 11.525, 48.1375.
			click(panel, road[0], road[1] + 1);
			assertEquals(1, clicks.size());
			MapDisplayObjectRoadLink clicked = (MapDisplayObjectRoadLink) clicks.get(0)[0];
			assertEquals(4711, clicked.linkId);
			assertEquals(11.525, (Double) clicks.get(0)[1], 0.001);
			assertEquals(48.1375, (Double) clicks.get(0)[2], 0.001);
			// An empty spot and then the polygon's centre: the road list stays at 1 while the
			// polygon layer gets exactly one click.
			click(panel, 100, 100);
			click(panel, water[0], water[1]);
			assertEquals(1, clicks.size());
			assertEquals(1, areaClicks.size(), "click inside the polygon");

			// 15 m per pixel on 400x300, beyond the buildings' 10; the POI layer is switched off
			layer(map, "RDFPL_POI").visible = false;
			// Rendered off-screen on the event thread rather than through the panel's paint.
			BufferedImage small = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
			SwingUtilities.invokeAndWait(() -> {
				panel.renderer.setMapRect(11.50, 11.55, 48.1175, 48.1575);
				try
				{
					panel.renderer.renderToImage(small.createGraphics(), 400, 300, false);
				}
				catch (Exception e)
				{
					// The lambda is a Runnable, so the checked exception is wrapped, and
					// invokeAndWait rethrows it in an InvocationTargetException.
					throw new RuntimeException(e);
				}
			});
			// 300 / 0.04 gives 7500 px per degree of latitude and about 5008 per degree of
			// longitude: water at (149, 112), building at (250, 206), POI at (250, 93).
			double pxLat2 = 300 / 0.04, pxLon2 = pxLat2 * Math.cos(Math.toRadians(48.1375));
			assertTrue(hasColour(small, 200, 150, 1, ROAD), "road at the centre of the smaller image");
			assertTrue(hasColour(small, (int) (200 + (11.515 - 11.525) * pxLon2), (int) (150 - (48.1425 - 48.1375) * pxLat2), 0, WATER));
			// The building's pixel keeps the background because its layer is beyond its scale
			// range at about 15 m per pixel.
			assertEquals(BACKGROUND.getRGB(), small.getRGB((int) (200 + (11.535 - 11.525) * pxLon2), (int) (150 - (48.13 - 48.1375) * pxLat2)), "building");
			assertFalse(hasColour(small, (int) (200 + (11.535 - 11.525) * pxLon2), (int) (150 - (48.145 - 48.1375) * pxLat2), 3, POI), "POI");
		}
		finally
		{
			// Disposed on the event thread before the map is closed.
			SwingUtilities.invokeAndWait(frame::dispose);
			map.close();
		}
	}

	/** A spline shorter than its point spacing is drawn end to end; a polygon with a hole has its name at the rings' centre */
	@Test
	public void drawsShortSplineAndNameOfPolygonWithHole() throws Exception
	{
		Map map = TestDatabases.openEmpty("sqlite", "rdf_panel_2d", true, false);
		try
		{
			// Points are longitude, latitude pairs in 1e-5 degrees: an outer ring of 11.52 to
			// 11.53 by 48.14 to 48.145, and a hole of 11.523 to 11.527 by 48.1415 to 48.1435.
			List<CompilableMapObject> rings = new ArrayList<>();
			for (int[] ring : new int[][] { { 1152000, 4814000, 1153000, 4814000, 1153000, 4814500, 1152000, 4814500 },
					{ 1152300, 4814150, 1152300, 4814350, 1152700, 4814350, 1152700, 4814150 } })
			{
				CompilableMapObject c = new CompilableMapObject(new String[0]);
				for (int i = 0; i < ring.length; i += 2)
					c.add(ring[i], ring[i + 1], 0, true, false, 0);
				rings.add(c);
			}
			// The outline is given as lat, lon, z triples; the rings' centre is 48.1425, 11.525.
			MapDisplayObjectPolygon park = new MapDisplayObjectPolygon(-1, new double[] { 48.14, 11.52, 0, 48.14, 11.53, 0, 48.145, 11.53, 0, 48.145, 11.52, 0 },
					rings, null, null, "Park");
			// The renderer is used without a panel or a frame.
			MapRenderer2D r = new MapRenderer2D(map, Logger.getLogger(MapPanel2DTest.class), new RenderSettings());
			r.setMapRect(11.50, 11.55, 48.125, 48.15);
			r.addWorkflowElement(c -> {
				// 0.0003 degrees, 22 m, at 100 m spacing
				c.renderHermiteSpline(new double[] { 48.13, 11.51, 0, 48.13, 11.5103, 0 }, new float[6], new float[6], 100, ROAD, null, 1, null, 0, false, 0, true);
				c.renderPolygon(park, null, WATER, POI, null, "Park", 1);
			}, 1);
			BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
			r.renderToImage(img.createGraphics(), 800, 600, false);
			double pxLon = 24000 * Math.cos(Math.toRadians(48.1375));
			// The spline's midpoint, 11.51015, is at x 162, and 48.13 is at y 300 + 0.0075 * 24000
			// = 480.
			assertTrue(hasColour(img, (int) (400 + (11.51015 - 11.525) * pxLon), 480, 1, ROAD), "spline");
			// text is drawn above its anchor, here the centre 11.525, 48.1425
			assertTrue(hasColour(img, 400, 170, 6, POI), "name");
		}
		finally
		{
			map.close();
		}
	}
}
