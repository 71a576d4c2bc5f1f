/*
 * Tests GenericSvgSignRenderer by two routes: its command-line main, which writes a day and a
 * night PNG per junction into a target directory, and createGmsGjvSvg, whose SVG Document is
 * checked through the id attributes of its g groups. Main returns normally on errors, so those
 * tests judge the job only by the file names, image sizes and pixel colours it leaves behind. The
 * document tests build MapObjectGJVLat junctions by hand with two destination links and check
 * panel rows, shields, icons, opacity and display attributes. Every test reads its SVG templates
 * from the product folder under the test resources.
 */
package com.velvorix.rdf_psf_lite.svg_renderer;

import static org.junit.jupiter.api.Assertions.*;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.TestDatabases;
import com.velvorix.rdf_psf_lite.map_object.MapObjectGJVLat;
import com.velvorix.rdf_psf_lite.map_object.MapObjectGJVLat_DestLinkSignElement;
import com.velvorix.rdf_psf_lite.router.RouteSegment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class GenericSvgSignRendererTest
{
	/**
	 * Product folder with the SVG templates; the test that needs its own LAT file copies templates
	 * out of it rather than writing into it.
	 */
	static final File PRODUCT = new File("src/test/resources/svg_renderer/product");
	/**
	 * RGB values without alpha, because hasColour masks each pixel to its low 24 bits before
	 * comparing.
	 */
	static final int DAY_SKY = 0x87CEEB, NIGHT_SKY = 0x0B1A33, TEXT = 0xFFFFFF;

	@TempDir
	Path tmp;

	/**
	 * One prepared statement serves all rows; the placeholder count comes from the first row, so
	 * every row must have that many values and at least one row must be given.
	 */
	static void insert(Connection c, String table, Object[]... rows) throws Exception
	{
		// A two-value row, for example, gives "?,?".
		String marks = String.join(",", java.util.Collections.nCopies(rows[0].length, "?"));
		try (PreparedStatement ps = c.prepareStatement("insert into " + table + " values (" + marks + ")"))
		{
			for (Object[] row : rows)
			{
				for (int i = 0; i < row.length; i++)
					ps.setObject(i + 1, row[i]);
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Returns at the first pixel whose RGB matches exactly; an image without the colour costs a
	 * full width by height scan.
	 */
	static boolean hasColour(BufferedImage img, int rgb)
	{
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if ((img.getRGB(x, y) & 0xFFFFFF) == rgb)
					return true;
		return false;
	}

	/**
	 * 800 by 450 at 16x9 are the sizes the PNG checks expect.
	 */
	static void runMain(String url, String user, String pass, String productPaths, File target)
	{
		GenericSvgSignRenderer.main(new String[] { "-jdbcurl", url, "-dbuser", user, "-dbpass", pass,
				"-productFilePaths", productPaths, "-targetDir", target.getPath(), "-aspectRatio", "16x9",
				"-pixelSizeX", "800", "-pixelSizeY", "450" });
	}

	/** main returns normally on errors, so the job is checked by the files it writes */
	@Test
	void mainWritesDayAndNightPngPerJunctionWithSignTexts() throws Exception
	{
		// Two signs, on originating links 10 and 20, each with a straight-on destination and an
		// exit destination; each destination has a text element and a route-number element (text
		// type R).
		Map m = TestDatabases.openEmpty("postgresql", "rdf_sign_job", false, false);
		Connection c = m.getDatabaseConnection();
		try (Statement s = c.createStatement())
		{
			s.executeUpdate("create table rdf_sign_origin(sign_id int, originating_link_id int)");
			s.executeUpdate("create table rdf_sign_destination(sign_id int, destination_number int, dest_link_id int, exit_number varchar(10), language_code varchar(3), straight_on_sign char(1))");
			s.executeUpdate("create table rdf_sign_element(sign_element_id int, sign_id int, destination_number int, entry_number int, entry_type char(1), text_number int, text_type char(1), text varchar(100), language_code varchar(3), direction_code char(1))");
			s.executeUpdate("create table rdf_sign_element_trans(sign_element_id int, text varchar(100), transliteration_type varchar(10))");
			s.executeUpdate("create table rdf_road_name(name_type char(1), street_name varchar(50), language_code varchar(3), route_type int)");
			insert(c, "rdf_sign_origin", new Object[] { 1, 10 }, new Object[] { 2, 20 });
			insert(c, "rdf_sign_destination", new Object[] { 1, 1, 11, null, "ENG", "Y" }, new Object[] { 1, 2, 12, "14", "ENG", "N" },
					new Object[] { 2, 1, 21, null, "ENG", "Y" }, new Object[] { 2, 2, 22, "7", "ENG", "N" });
			insert(c, "rdf_sign_element",
					new Object[] { 101, 1, 1, 1, "T", 1, "T", "Dublin", "ENG", "N" }, new Object[] { 102, 1, 1, 2, "T", 1, "R", "M50", "ENG", "N" },
					new Object[] { 103, 1, 2, 1, "T", 1, "T", "Airport", "ENG", "N" }, new Object[] { 104, 1, 2, 2, "T", 1, "R", "M1", "ENG", "N" },
					new Object[] { 201, 2, 1, 1, "T", 1, "T", "Galway", "ENG", "N" }, new Object[] { 202, 2, 1, 2, "T", 1, "R", "M6", "ENG", "N" },
					new Object[] { 203, 2, 2, 1, "T", 1, "T", "Athlone", "ENG", "N" }, new Object[] { 204, 2, 2, 2, "T", 1, "R", "N55", "ENG", "N" });
			insert(c, "rdf_road_name", new Object[] { "B", "M50", "ENG", 1 }, new Object[] { "B", "M1", "ENG", 1 },
					new Object[] { "B", "M6", "ENG", 1 }, new Object[] { "B", "N55", "ENG", 2 });
		}
		// The setup connection is closed before main opens its own from the URL.
		m.close();

		File target = tmp.resolve("jv").toFile();
		runMain(TestDatabases.url("postgresql", "rdf_sign_job"), TestDatabases.user("postgresql"), TestDatabases.pass("postgresql"),
				PRODUCT.getPath(), target);

		// If main never created the target directory, list returns null and the sort throws, which
		// fails the test as well.
		String[] names = target.list();
		Arrays.sort(names);
		// Two junctions, each with a day and a night file; the names carry the country, node,
		// originating link and both destination links.
		assertArrayEquals(new String[] { "000002_IRL_100_10_11_12_day.png", "000002_IRL_100_10_11_12_night.png",
				"000004_IRL_200_20_21_22_day.png", "000004_IRL_200_20_21_22_night.png" }, names);
		for (String n : names)
		{
			BufferedImage img = ImageIO.read(new File(target, n));
			assertEquals(800, img.getWidth(), n);
			assertEquals(450, img.getHeight(), n);
			// Day files must show the day sky, night files the night sky, and both the text
			// colour.
			assertTrue(hasColour(img, n.endsWith("_day.png") ? DAY_SKY : NIGHT_SKY), n + " shows the background");
			assertTrue(hasColour(img, TEXT), n + " shows the sign texts");
		}
	}

	static MapObjectGJVLat junction(String country, int signDest, String templateLeft, String templateRight)
	{
		// Junction on template GJV_12_16x9.svg with destination link 11 on the left and 12 on the
		// right; signDest goes to both links, and a null template gives that link no panel.
		MapObjectGJVLat j = new MapObjectGJVLat(-1, null, 100, 10, "GJV_12_16x9.svg", 10, country, "GMS_TEST.svg", false, false, false, "90", new double[] { 53, -6, 0 }, null, null);
		j.addDestinationLink(11, false, true, false, 'L', signDest, templateLeft, 53, -6, false, 80, 10);
		j.addDestinationLink(12, true, true, false, 'R', signDest, templateRight, 53, -6, false, 100, 10);
		return j;
	}

	/**
	 * Maps each g element's id to the element; a later group with the same id replaces an earlier
	 * one.
	 */
	static HashMap<String, Element> groupsById(Document d)
	{
		HashMap<String, Element> g = new HashMap<>();
		NodeList nl = d.getElementsByTagName("g");
		for (int i = 0; i < nl.getLength(); i++)
			g.put(((Element) nl.item(i)).getAttribute("id"), (Element) nl.item(i));
		return g;
	}

	/** SIGN_DEST < 0: no sign lookup, the panels keep no text rows; NLD and GBR read the sign elements in their rules */
	@Test
	void junctionWithoutSignpostGetsEmptyPanels() throws Exception
	{
		// No database is passed; with a SIGN_DEST of -1 the renderer looks up no signs.
		GenericSvgSignRenderer r = new GenericSvgSignRenderer(null, new String[] { PRODUCT.getAbsolutePath() });
		for (String country : new String[] { "IRL", "NLD", "GBR" })
		{
			Document d = r.createGmsGjvSvg(junction(country, -1, "SON_A", null), null, false, true, true, "16x9", new float[2], 1, 0.8f);
			HashMap<String, Element> g = groupsById(d);
			assertTrue(g.containsKey("DAY") && g.containsKey("SON_A"), country);
			// The right link has no template, so no EXIT_A_R group may appear.
			assertFalse(g.containsKey("EXIT_A_R"), country + ": no template, no panel");
			// The template's text rows must be removed from SON_A.ROWS, leaving no text element.
			assertEquals(0, g.get("SON_A.ROWS").getElementsByTagName("text").getLength(), country + ": template rows left in");
		}
	}

	/** consecutive rows with the same DP_NODE_ID and ORIGINATING_LINK_ID form one junction */
	@Test
	void latRowsGroupIntoJunctions() throws Exception
	{
		// The fresh folder holds only the two templates and the LAT file written below, so main
		// finds no other LAT data.
		File product = tmp.resolve("product").toFile();
		product.mkdirs();
		for (String f : new String[] { "GJV_12_16x9.svg", "GMS_TEST.svg" })
			Files.copy(new File(PRODUCT, f).toPath(), new File(product, f).toPath());
		// Every CSV row shares this tail; only the leading node, originating link and destination
		// link differ.
		String tail = ",N,Y,N,GJV_12_16x9.svg,L,-1,10,IRL,GMS_TEST.svg,,53.3,-6.2,N,N,N,N,90,80\n";
		// Rows 100,10,11 and 100,10,12 are consecutive with equal keys and merge; 100,30,31 and
		// 200,20,21 each start a junction; the last row, 100,10,13, has the first pair's keys but
		// follows other rows, so it forms a junction of its own.
		Files.writeString(new File(product, "X_LAT_1.csv").toPath(), "header\n"
				+ "100,10,11" + tail + "100,10,12" + tail + "100,30,31" + tail + "200,20,21" + tail + "100,10,13" + tail);

		File target = tmp.resolve("jv").toFile();
		runMain(TestDatabases.url("sqlite", "rdf_sign_lat"), "", "", product.getPath(), target);

		String[] names = target.list();
		Arrays.sort(names);
		// Four junctions in file order, the last one separate from the first although its node and
		// originating link match.
		assertArrayEquals(new String[] { "000002_IRL_100_10_11_12_day.png", "000002_IRL_100_10_11_12_night.png",
				"000003_IRL_100_30_31_day.png", "000003_IRL_100_30_31_night.png",
				"000004_IRL_200_20_21_day.png", "000004_IRL_200_20_21_night.png",
				"000005_IRL_100_10_13_day.png", "000005_IRL_100_10_13_night.png" }, names);
	}

	/** with a route, only the arrow and the panel of the destination link on the route stay opaque */
	@Test
	void routeHighlightDimsLinksOffTheRoute() throws Exception
	{
		GenericSvgSignRenderer r = new GenericSvgSignRenderer(null, new String[] { PRODUCT.getAbsolutePath() });
		// The route drives from link 10 onto link 12, the right destination link.
		RouteSegment[] route = { new RouteSegment(10, true, 0, 20, null, 270, true), new RouteSegment(12, true, 5, 20, null, 270, false) };
		Document d = r.createGmsGjvSvg(junction("IRL", -1, "SON_A", "EXIT_A_R"), route, true, false, true, "16x9", new float[2], 1, 0.8f);
		HashMap<String, Element> g = groupsById(d);
		// Link 11 is off the route, so its arrow and its SON_A panel drop to 0.2 while link 12's
		// stay opaque; the panel writes "1.0" and the arrow "1", and the asserts compare the exact
		// strings.
		assertEquals("0.2", g.get("ARROWS.LEFT").getAttribute("opacity"));
		assertEquals("1", g.get("ARROWS.RIGHT").getAttribute("opacity"));
		assertEquals("0.2", g.get("SON_A").getAttribute("opacity"));
		assertEquals("1.0", g.get("EXIT_A_R").getAttribute("opacity"));
		// With these flags the night layer is shown and the day layer hidden.
		assertEquals("none", g.get("DAY").getAttribute("display"));
		assertEquals("inline", g.get("NIGHT").getAttribute("display"));
	}

	/**
	 * Panel SON_B: route numbers next to a text row become shields side by side in the row, a _2 group nested in a row is
	 * dropped, a use tag in a group further on is resolved, the lane digit comes from the GJV name (GJV_12: 1 lane on the
	 * left); a bracketed keyword in any case gives its icon; NLD lays out a SON panel without a SHIELDS group
	 */
	@Test
	void sonPanelWithRowShieldsNestedTemplatesAndLanes() throws Exception
	{
		// The renderer gets a database whose rdf_road_name table exists but holds no rows.
		Map m = TestDatabases.openEmpty("sqlite", "rdf_sign_rows", false, false);
		m.sqlUpdate("create table rdf_road_name(name_type char(1), street_name varchar(50), language_code varchar(3), route_type int)");
		GenericSvgSignRenderer r = new GenericSvgSignRenderer(m, new String[] { PRODUCT.getAbsolutePath() });
		MapObjectGJVLat j = junction("IRL", -1, "SON_B", null);
		// Left link elements: the place name as a text row, then M50 and N7 as route numbers (text
		// type R) in the same row.
		j.destinationLinks.get(0).signElements = new ArrayList<>(List.of(new MapObjectGJVLat_DestLinkSignElement(1, 1, 1, 1, 'T', 1, 'T', "Dublin", "ENG", 'N'),
				new MapObjectGJVLat_DestLinkSignElement(1, 2, 1, 2, 'T', 1, 'R', "M50", "ENG", 'N'), new MapObjectGJVLat_DestLinkSignElement(1, 3, 1, 3, 'T', 1, 'R', "N7", "ENG", 'N')));
		Document d = r.createGmsGjvSvg(j, null, false, true, true, "16x9", new float[2], 1, 0.8f);
		MapObjectGJVLat gb = junction("GBR", -1, "SON_B", null);
		// In GBR the bracketed keyword is taken out of the row text and becomes an ICON_AIRPORT
		// group appended as the row's last child.
		gb.destinationLinks.get(0).signElements = new ArrayList<>(List.of(new MapObjectGJVLat_DestLinkSignElement(1, 1, 1, 1, 'T', 1, 'T', "Leeds (Airport)", "ENG", 'N')));
		Element gbRow = groupsById(r.createGmsGjvSvg(gb, null, false, true, true, "16x9", new float[2], 1, 0.8f)).get("SON_B.ROWS.ROW_TO_1");
		// Both documents are built before the database closes; the assertions below only read the
		// DOM.
		m.close();
		assertEquals("Leeds", gbRow.getElementsByTagName("text").item(0).getTextContent());
		assertEquals("ICON_AIRPORT", ((Element) gbRow.getLastChild()).getAttribute("id"));
		HashMap<String, Element> g = groupsById(d);
		NodeList texts = g.get("SON_B.ROWS.ROW_TO_1").getElementsByTagName("text");
		// The row's three text elements, in order, are the place name and both route numbers.
		assertEquals("Dublin M50 N7", texts.item(0).getTextContent() + " " + texts.item(1).getTextContent() + " " + texts.item(2).getTextContent());
		// Different transforms show the two shields placed side by side, not on one spot.
		assertNotEquals(g.get("SON_B.ROWS.ROW_TO_1.SHIELD_TO_1_2").getAttribute("transform"), g.get("SON_B.ROWS.ROW_TO_1.SHIELD_TO_1_3").getAttribute("transform"));
		assertNull(g.get("SON_B.ROWS.ROW_BR_1.SHIELD_BR_2"));
		// No use element may remain anywhere in the document.
		assertEquals(0, d.getElementsByTagName("use").getLength());
		assertEquals(1, g.get("SON_B").getElementsByTagName("circle").getLength());
		// GJV_12 gives one lane on the left, so a single lane arrow polygon.
		assertEquals(1, g.get("SON_B").getElementsByTagName("polygon").getLength(), "lane arrows");

		// NLD, without a database, must still keep the SON_B.ROWS group.
		d = new GenericSvgSignRenderer(null, new String[] { PRODUCT.getAbsolutePath() }).createGmsGjvSvg(junction("NLD", -1, "SON_B", null), null, false, true, true, "16x9", new float[2], 1, 0.8f);
		assertTrue(groupsById(d).containsKey("SON_B.ROWS"));
	}
}
