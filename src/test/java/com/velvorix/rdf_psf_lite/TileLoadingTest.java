/*
 * Checks that shipped layers decode their table rows, and the files those rows name, into the
 * expected map objects. Each test opens an emptied database through TestDatabases, creates a
 * layer's table with table(), keys its rows into the tile at LAT/LON with key(), loads that tile
 * with load() or Map.getMapObjects, and compares the decoded fields. The Map is closed in finally
 * whatever the outcome. Layers that read files get the per-test temporary directory as their root
 * through fileRoot(), and write() or zip() creates the files. Only loadsTilesOfSeveralLayers runs
 * on all three database kinds; the others use PostgreSQL alone, most of them sharing
 * rdf_tiles_test, which openEmpty clears first.
 */
package com.velvorix.rdf_psf_lite;

import static org.junit.jupiter.api.Assertions.*;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.map_object.*;
import com.velvorix.rdf_psf_lite.three_d_objects.LinkLanePathElement;
import com.velvorix.rdf_psf_lite.three_d_objects.ThreeDMesh;

import java.awt.Color;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Tiles of the shipped layers, read from tables in their loaders' formats through Map.getMapObjects */
public class TileLoadingTest
{
	/**
	 * Every test tile is chosen around this point; integer coordinate columns give it as 4810000
	 * and 1152000, which the assertions read as degrees times 100000.
	 */
	static final double LAT = 48.1, LON = 11.52;
	/**
	 * First column of most layer tables; the trailing comma and space let the remaining column
	 * definitions be appended directly.
	 */
	static final String ID = "tiled_key number(20), ";

	/**
	 * JUnit injects a fresh directory for each test method, so files written by one test are not
	 * seen by the next.
	 */
	@TempDir
	Path root;

	/** Creates the table and inserts the rows, values in column order */
	static void table(Map m, String name, String cols, Object[]... rows) throws Exception
	{
		m.sqlUpdate("create table " + name + " (" + cols + ")");
		// The column count comes from splitting on commas, so a type with a comma inside, such as
		// number(10,2), would count twice; none of the tables here uses one.
		int n = cols.split(",").length;
		// One placeholder per column, so n = 3 gives values (?, ?, ?); each row must supply at
		// least n values in column order, and any extra values are ignored.
		try (PreparedStatement s = m.prepareForAnyDB("insert into " + name + " values (" + "?, ".repeat(n - 1) + "?)"))
		{
			for (Object[] r : rows)
			{
				for (int i = 0; i < n; i++)
					s.setObject(i + 1, r[i]);
				// Each row is inserted by its own execution of the same prepared statement.
				s.executeUpdate();
			}
		}
		// Committed before any tile is loaded from the table; an exception during the inserts
		// leaves the rows uncommitted.
		m.commit();
	}

	static LayerTileLoader layer(Map m, String table)
	{
		// Tests look the layer up before its table exists; only the lookup by table name is needed
		// here.
		return m.layers.getLayerByTableName(table);
	}

	/** Tiled key of object n in the layer's tile at LAT/LON */
	static long key(LayerTileLoader l, int n)
	{
		// Tiled keys of a tile start at its minimum key, so n = 0 is the first object of the tile
		// containing LAT/LON and n = 1 the next, and a row keyed this way appears when that tile
		// loads.
		return l.getMinTiledKey(l.getTileId(LAT, LON)) + n;
	}

	/** Objects of the layer's tile at LAT/LON */
	static List<MapObject> load(Map m, LayerTileLoader l) throws Exception
	{
		// Asks for a box 0.001 degrees around LAT/LON and picks the list for that one tile from
		// the result, which is keyed by tile id.
		return m.getMapObjects(l, LON - 0.001, LON + 0.001, LAT - 0.001, LAT + 0.001, true).get(l.getTileId(LAT, LON));
	}

	/** Files are found under this directory through the layer's file root property */
	static void fileRoot(LayerTileLoader l, Path dir) throws Exception
	{
		// A layer without a root property gets one named after its table, such as
		// RDFPL_LANDMARK_ROOT, before the value is set.
		if (l.getFileRootDirPropName() == null)
			l.setFileRootDirPropName(l.tableName + "_ROOT");
		l.setFileRootDir(dir.toString());
	}

	static Path write(Path p, String text) throws Exception
	{
		Files.createDirectories(p.getParent());
		// Parent directories are created first; writeString then replaces any existing file, and
		// the path is returned.
		return Files.writeString(p, text);
	}

	/** Writes the ZIP with the entries, given as name and text */
	static File zip(Path p, String... nameText) throws Exception
	{
		// The stream is closed by try-with-resources, which finishes the ZIP before its file is
		// returned.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(p.toFile())))
		{
			// Arguments come in pairs, name then text, so an odd count fails on the last name.
			for (int i = 0; i < nameText.length; i += 2)
			{
				z.putNextEntry(new ZipEntry(nameText[i]));
				// The text is encoded with the platform default charset.
				z.write(nameText[i + 1].getBytes());
			}
		}
		return p.toFile();
	}

	/** Number of file handles this process holds open on the file */
	static long openHandles(File f) throws Exception
	{
		// Lists this process's descriptors under /proc/self/fd, so it works only where that
		// directory exists, as on Linux.
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd")))
		{
			return fds.filter(fd -> {
				try
				{
					// Each descriptor is a symbolic link to the file it holds open; the file's
					// path is compared exactly, and root is absolute, so a ZIP under it matches
					// its link target.
					return Files.readSymbolicLink(fd).equals(f.toPath());
				}
				catch (IOException e)
				{
					// A descriptor that cannot be read, for example one closed while listing,
					// counts as not matching.
					return false;
				}
			}).count();
		}
	}

	/** A road with its route attributes, an area, a POI and a 3D landmark from an OBJ file */
	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb", "sqlite" })
	public void loadsTilesOfSeveralLayers(String kind) throws Exception
	{
		// Opened with layers loaded and the tile loader started after openEmpty dropped every
		// table, so only the tables created below exist.
		Map map = TestDatabases.openEmpty(kind, "rdf_tiles_job", true, true);
		try
		{
			LayerTileLoader fc1 = layer(map, "RDFPL_ROAD_GEOM_FC1"), attr = layer(map, "RDFPL_ROUTE_BASIC_FC1"),
					poly = layer(map, "RDFPL_POLYGON_SMALL"), poi = layer(map, "RDFPL_POI"), lm = layer(map, "RDFPL_LANDMARK");
			// Coordinate strings hold a tile-relative first value and then deltas, in degrees
			// times 100000: lat 10000 then 500 is expected as 48.1 then 48.105, and lon 52000 then
			// -200 as 11.52 then 11.518; zlevel gives each point's third value.
			table(map, "RDFPL_ROAD_GEOM_FC1", ID + "link_id number(10), feature_type number(9), lat varchar2(4000), lon varchar2(4000), "
					+ "zlevel varchar2(4000), name varchar2(200)", new Object[] { key(fc1, 0), 4711, 1, "10000,500", "52000,-200", "0,1", "Main Street" });
			// Keyed with the road layer's key but loaded through the attribute layer, so both
			// layers must give LAT/LON the same tile; condition_ids 11,12 becomes an int array.
			table(map, "RDFPL_ROUTE_BASIC_FC1", ID + "functional_class number(1), speed_category number(2), travel_direction varchar2(1), "
					+ "condition_ids varchar2(4000), access_mask number(9), intersection_category number(2)",
					new Object[] { key(fc1, 0), 1, 3, "B", "11,12", 33, 2 });
			// Height 12 becomes the z of every point of the area.
			table(map, "RDFPL_POLYGON_SMALL", ID + "carto_id number(10), face_id number(10), lat varchar2(4000), lon varchar2(4000), "
					+ "feature_type number(9), height number(5), name varchar2(200)",
					new Object[] { key(poly, 0), 77, 78, "10000,500,-500", "2000,0500,-500", 2001, 12, "Lake" });
			// POI coordinates are plain integers, not tile-relative strings: 4810000 and 1152000
			// give 48.1 and 11.52.
			table(map, "RDFPL_POI", ID + "poi_id number(10), lat number(9), lon number(9), feature_type number(9), name varchar2(200), chain_id number(9)",
					new Object[] { key(poi, 0), 99, 4810000, 1152000, 4002, "Fuel", 7 });
			// The file name asks for the _X variant; the loader is expected to read the _L file
			// written below instead.
			table(map, "RDFPL_LANDMARK", ID + "cf_id number(9), poi_id number(10), feature_type number(9), lat number(9), lon number(9), filename varchar2(400)",
					new Object[] { key(lm, 0), 5, 6, 5001, 4810000, 1152000, "LM/TOWER_X.OBJ" });
			// the non-detailed variant _L of the named object; it has no _ICON.TGA
			write(root.resolve("LM/TOWER_L.OBJ"), "mtllib t.mtl\ng\ng tower\nusemtl m\nv 0 0 0\nv 100 0 0\nv 0 200 10\n"
					+ "vt 0 0\nvt 1 0\nvt 0 1\nvn 0 0 1\nf 1/1/1 2/2/1 3/3/1\ng\n");
			// Set before any tile of this layer loads, since the OBJ is found through this root.
			fileRoot(lm, root);

			// Each layer has a single row in the tile, so the first object is the one inserted.
			MapDisplayObjectRoadLink road = (MapDisplayObjectRoadLink) load(map, fc1).get(0);
			assertEquals(4711, road.linkId);
			assertArrayEquals(new double[] { 48.1, 11.52, 0, 48.105, 11.518, 1 }, road.latLonZ, 1e-9);
			MapObjectRouteBasicAttr ra = (MapObjectRouteBasicAttr) load(map, attr).get(0);
			assertEquals(road.tiledKey, ra.tiledKey);
			assertEquals('B', ra.travelDir);
			assertArrayEquals(new int[] { 11, 12 }, ra.conditionIds);
			assertEquals(33, ra.accessMask);
			assertEquals(2, ra.intersectionCategory);

			MapDisplayObjectCartoPolygon area = (MapDisplayObjectCartoPolygon) load(map, poly).get(0);
			assertEquals(78, area.faceId);
			// Feature type 2001 is expected to carry the description Water, and the POI's 4002
			// below Petrol station.
			assertEquals("Water", area.featureType.descr);
			assertArrayEquals(new double[] { 48.1, 11.52, 12, 48.105, 11.525, 12, 48.1, 11.52, 12 }, area.latLonZ, 1e-9);
			assertArrayEquals(new boolean[] { false, true, false }, area.pointStartsAnInvisibleLine);

			MapDisplayObjectPoi p = (MapDisplayObjectPoi) load(map, poi).get(0);
			assertEquals("Petrol station", p.featureType.descr);
			assertEquals(7, p.chainId);
			assertArrayEquals(new double[] { 48.1, 11.52, 0 }, p.latLonZ, 1e-9);

			ThreeDObject tower = (ThreeDObject) load(map, lm).get(0);
			assertTrue(tower.objFilePath.endsWith("TOWER_L.OBJ"));
			// A polygon holds x, y, z per vertex: index 3 is the second vertex's x, 7 the third
			// vertex's y, 8 its z.
			double[] tri = tower.meshes.get(0).polygons[0];
			assertEquals(12, tri.length);
			// The vertex 100 along x moves east by 100 divided by the factor times cos(48.1°),
			// while the check below moves the 200 along y north by the factor alone, and z 10
			// stays as written.
			assertEquals(1152000 + 100 / (1.113238715696961 * Math.cos(Math.toRadians(48.1))), tri[3], 1e-6);
			assertEquals(4810000 + 200 / 1.113238715696961, tri[7], 1e-6);
			assertEquals(10, tri[8]);
			assertNull(tower.iconImage);
		}
		finally
		{
			// Closed in finally, so a failing assertion still releases the Map.
			map.close();
		}
	}

	/** On an LDM database a polygon table with a height column gives its polygons with their height and name */
	@Test
	public void loadsLdmPolygonsWithHeight() throws Exception
	{
		// Opened without layers or loader, only to create LDM_LINK and commit it before the Map
		// that loads layers is opened.
		Map ldm = TestDatabases.openEmpty("postgresql", "rdf_tiles_ldm", false, false);
		ldm.sqlUpdate("create table LDM_LINK (link_id number(10), geometry varchar2(4000))");
		ldm.commit();
		ldm.close();
		// Reopened with layers, so they are set up while LDM_LINK already exists.
		Map map = new Map(TestDatabases.url("postgresql", "rdf_tiles_ldm"), TestDatabases.user("postgresql"), TestDatabases.pass("postgresql"),
				true, true);
		try
		{
			LayerTileLoader poly = layer(map, "RDFPL_POLYGON_SMALL");
			// This table uses ldm_carto_id and has no carto_id or face_id column, unlike the one
			// in loadsTilesOfSeveralLayers.
			table(map, "RDFPL_POLYGON_SMALL", ID + "ldm_carto_id number(10), lat varchar2(4000), lon varchar2(4000), feature_type number(9), "
					+ "height number(5), name varchar2(200)", new Object[] { key(poly, 0), 77, "10000,500,-500", "2000,0500,-500", 2001, 12, "Lake" });
			MapDisplayObjectCartoPolygon area = (MapDisplayObjectCartoPolygon) load(map, poly).get(0);
			// The height column becomes the z of the first point: 12 is expected as 12.0, next to
			// the name.
			assertEquals("Lake 12.0", area.name + " " + area.latLonZ[2]);
		}
		finally
		{
			map.close();
		}
	}

	/** Attribute rows: truck restrictions, admin places, speed limits in mph, conditions, toll cost points, ADAS without slopes and the like */
	@Test
	public void decodesAttributeAndConditionRows() throws Exception
	{
		Map map = TestDatabases.openEmpty("postgresql", "rdf_tiles_test", true, true);
		try
		{
			LayerTileLoader fc1 = layer(map, "RDFPL_ROAD_GEOM_FC1");
			// Built in a StringBuilder because the nineteen restriction columns are appended in
			// the loop below.
			StringBuilder cols = new StringBuilder(ID + "condition_id number(10), condition_type number(3), link_ids varchar2(4000), "
					+ "vehicles_mask number(9), time_override number(3)");
			// 25 values: six fixed columns plus one per restriction column.
			Object[] row = new Object[25];
			row[0] = key(fc1, 0);
			// link_ids mixes a prefix and signs: B45, -123 and 67 are expected as ids 45, 123 and
			// 67 with directions B, T and F.
			row[1] = 900; row[2] = 7; row[3] = "B45,-123,67"; row[4] = 32; row[5] = 1;
			String[] restr = { "weight_restriction", "height_restriction", "length_restriction", "width_restriction", "max_weight_per_axle",
					"number_of_axles", "kpra_length", "hazardous_material_type", "hazmat_permit_required", "direction_closure", "trailer_type",
					"physical_structure_type", "transport_speed_limit", "transport_speed_type", "speed_limit_type", "direction",
					"weight_dependent", "weather_type", "preferred_route_type" };
			for (int i = 0; i < restr.length; i++)
			{
				cols.append(", " + restr[i] + " number(9)");
				// Restriction i gets the value i + 1, so each field's expected value is its
				// position in restr: weight 1, direction 16, preferred_route_type 19.
				row[6 + i] = i + 1;
			}
			table(map, "RDFPL_TRUCK_RESTR_FC1", cols.toString(), row);
			// Slashes and an empty entry in admin_place_ids; the ten values asserted below fix how
			// this string is decoded.
			table(map, "RDFPL_ROAD_ADMIN_FC1", ID + "admin_place_ids varchar2(4000)", new Object[] { key(fc1, 0), "1/2,3,,100/101,5/" });
			// With unit M, limits 50 and 30 are expected as 31 and 19, that is scaled by about
			// 0.62 and rounded.
			table(map, "RDFPL_SPEED_LIMIT_FC1", ID + "link_id number(10), from_ref_speed_limit number(3), to_ref_speed_limit number(3), "
					+ "speed_limit_unit varchar2(1)", new Object[] { key(fc1, 0), 4711, 50, 30, "M" });
			// Here the tiled key is the second column, so the values follow that order.
			table(map, "RDFPL_COND_TRANSPORT_FC1", "condition_id number(10), " + ID + "at_ref number(1), feature_type number(9), seq_num number(3)",
					new Object[] { 555, key(fc1, 0), 1, 7, 2 });
			// Two rows of condition 800 in the same tile, with seq_num 1 and 0; they must merge
			// into one object placed at the seq 0 row, 48.1 and 11.52.
			table(map, "RDFPL_COND_TOLL_COST_FC1", "id_type varchar2(10), condition_id number(10), " + ID + "at_ref number(1), "
					+ "feature_type number(9), seq_num number(3), lat number(9), lon number(9)",
					new Object[] { "TOLL", 800, key(fc1, 1), 0, 1, 1, 4820000, 1162000 }, new Object[] { "TOLL", 800, key(fc1, 0), 0, 1, 0, 4810000, 1152000 });
			// Point values after the first are deltas: hpx 100,5,5 gives 100, 105, 110; slopes and
			// the later columns are null.
			table(map, "RDFPL_ADAS_FC1", ID + "link_id number(10), hpx varchar2(99), hpy varchar2(99), hpz varchar2(99), slopes varchar2(99), "
					+ "headings varchar2(99), curvatures varchar2(99), vertical_flags varchar2(99), refnode_linkcurvheads varchar2(99), "
					+ "nrefnode_linkcurvheads varchar2(99)", new Object[] { key(fc1, 0), 4711, "100,5,5", "200,5,5", "0,1,1", null, null, null, null, null, null });

			MapObjectTruckRestriction tr = (MapObjectTruckRestriction) load(map, layer(map, "RDFPL_TRUCK_RESTR_FC1")).get(0);
			assertEquals(900, tr.conditionId);
			assertArrayEquals(new int[] { 45, 123, 67 }, tr.linkIds);
			assertArrayEquals(new char[] { 'B', 'T', 'F' }, tr.drivingDir);
			assertEquals(1, tr.timeOverride);
			assertEquals(1, tr.WEIGHT_RESTRICTION);
			assertEquals(16, tr.DIRECTION);
			assertEquals(19, tr.PREFERRED_ROUTE_TYPE);

			MapObjectRoadAdmin admin = (MapObjectRoadAdmin) load(map, layer(map, "RDFPL_ROAD_ADMIN_FC1")).get(0);
			assertArrayEquals(new int[] { 101, 102, 103, 103, 0, 0, 100, 201, 105, 0 }, admin.order01289leftRight);

			MapObjectSpeedLimit sl = (MapObjectSpeedLimit) load(map, layer(map, "RDFPL_SPEED_LIMIT_FC1")).get(0);
			assertEquals(31, sl.fromRefSpdLimit);
			assertEquals(19, sl.toRefSpdLimit);

			MapObjectConditionTransport ct = (MapObjectConditionTransport) load(map, layer(map, "RDFPL_COND_TRANSPORT_FC1")).get(0);
			assertEquals(2, ct.seqNum);
			assertEquals(7, ct.featureTypeNum);
			assertEquals(1, ct.atRef);

			List<MapObject> toll = load(map, layer(map, "RDFPL_COND_TOLL_COST_FC1"));
			assertEquals(1, toll.size());
			MapObjectConditionTollCostXML tc = (MapObjectConditionTollCostXML) toll.get(0);
			assertEquals("TOLL", tc.idType);
			assertEquals(48.1, tc.lat, 1e-9);
			assertEquals(11.52, tc.lon, 1e-9);

			MapObjectADASAttribInfo adas = (MapObjectADASAttribInfo) load(map, layer(map, "RDFPL_ADAS_FC1")).get(0);
			assertArrayEquals(new int[] { 100, 200, 0, 105, 205, 1, 110, 210, 2 }, adas.hpXYZ);
			// Null slopes become zeros, one per point (three here), while null headings become a
			// single zero.
			assertArrayEquals(new int[3], adas.slopes);
			assertArrayEquals(new int[1], adas.headings);
		}
		finally
		{
			map.close();
		}
	}

	/** Rows of one decision node, and of a decision point chained to the next, make one object each */
	@Test
	public void mergesGeneralizedJunctionViewRows() throws Exception
	{
		Map map = TestDatabases.openEmpty("postgresql", "rdf_tiles_test", true, true);
		try
		{
			LayerTileLoader gjv = layer(map, "RDFPL_GJV");
			String cols = ID + "lat number(9), lon number(9), feature_type number(9), DP_NODE_ID number(10), ORIGINATING_LINK_ID number(10), "
					+ "DEST_LINK_ID number(10), RAMP varchar2(1), BIF varchar2(1), CA varchar2(1), FILENAME varchar2(200), SIDE varchar2(1), "
					+ "SIGN_DEST number(10), JV_ORIGIN number(10), ISO_COUNTRY_CODE varchar2(3), GMS_SVG varchar2(200), GMS_TEMPLATE varchar2(200), "
					+ "MDPS varchar2(1), MDPS_APPROX varchar2(1), TUNNEL_ORIGIN_LINK varchar2(1), TUNNEL_DEST_LINK varchar2(1), "
					+ "ORIGIN_BEARING varchar2(10), DEST_BEARING varchar2(10), DP2_NODE_ID number(10)";
			// Node 10 names node 20 in DP2_NODE_ID, so those two rows form one series; node 30
			// stands alone, giving two objects.
			table(map, "RDFPL_GJV", cols,
					new Object[] { key(gjv, 0), 4810000, 1152000, 1, 10, 1, 100, "Y", "N", "N", "gjv1.svg", "R", 100, 1, "DEU", "g.svg", "t1", "Y", "N", "N", "N", "90", "270", 20 },
					new Object[] { key(gjv, 1), 4810100, 1152100, 1, 20, 1, 200, "N", "Y", "N", "gjv1.svg", "L", 200, 1, "DEU", "g.svg", "t2", "Y", "N", "N", "Y", "90", "-180", 0 },
					new Object[] { key(gjv, 2), 4811000, 1153000, 1, 30, 3, 300, "N", "N", "Y", "gjv2.svg", "R", 300, 3, "DEU", "g.svg", "t3", "N", "N", "N", "N", "0", null, 0 });

			List<MapObject> os = load(map, gjv);
			assertEquals(2, os.size());
			// The order of the two objects is not fixed, so the series is picked by its node id.
			MapObjectGJVLat series = (MapObjectGJVLat) (((MapObjectGJVLat) os.get(0)).dp_node_id == 10 ? os.get(0) : os.get(1));
			assertEquals(2, series.destinationLinks.size());
			MapObjectGJVLat_DestLink d0 = series.destinationLinks.get(0), d1 = series.destinationLinks.get(1);
			assertTrue(d0.ramp && !d0.bif);
			// Bearings are normalized: 270 is expected as -90, and -180 as 180.
			assertEquals(-90, d0.dest_bearing);
			assertEquals(200, d1.dest_link_id);
			assertEquals('L', d1.side);
			assertTrue(d1.tunnel_dest_link);
			assertEquals(180, d1.dest_bearing);
			// The second destination keeps the position of its own row, 4810100 read as 48.101.
			assertEquals(48.101, d1.latitude, 1e-9);
		}
		finally
		{
			map.close();
		}
	}

	/** A failing tile is reported to listeners; the loader thread goes on and loads the recompiled layer */
	@Test
	public void reportsFailedTileAndLoadsJunctionViews() throws Exception
	{
		Map map = TestDatabases.openEmpty("postgresql", "rdf_tiles_test", true, true);
		try
		{
			List<String> failures = new ArrayList<>();
			// Registered before the table exists, so the failure of the first load reaches it.
			map.registerTileLoadListener(new TileLoadListener()
			{
				public void notifyMapObjectsLoaded(boolean queueIsEmpty)
				{
				}

				public void notifyMapObjectsLoadFailed(String errorMessage, Throwable e)
				{
					// Only the throwable's message is kept; the errorMessage argument is not used.
					failures.add(e.getMessage());
				}
			});
			LayerTileLoader jv = layer(map, "RDFPL_JUNCTION_VIEW");
			String cols = ID + "condition_id number(10), lat number(9), lon number(9), zlevel number(2), feature_type number(9)";
			// The table lacks JV_FILE and SAR_FILE, which the layer is expected to reject with an
			// empty tile and a failure asking for a recompile.
			table(map, "RDFPL_JUNCTION_VIEW", cols, new Object[] { key(jv, 0), 1, 4810000, 1152000, 0, 1 });
			assertEquals(0, load(map, jv).size());
			assertEquals(List.of("Please recompile Junction View layer."), failures);

			// Recreated with the two file columns; the row goes into the next tile, one this test
			// has not loaded yet.
			map.sqlUpdate("drop table RDFPL_JUNCTION_VIEW");
			long next = jv.getMinTiledKey(jv.getTileId(LAT, LON) + 1);
			table(map, "RDFPL_JUNCTION_VIEW", cols + ", JV_FILE varchar2(200), SAR_FILE varchar2(200)",
					new Object[] { next, 42, 4810000, 1167000, 2, 1, "jv/42.svg", "sar/42.svg" });
			// Loaded by tile id, since the box around LAT/LON covers only the earlier tile.
			List<MapObject> os = map.getMapObjects(jv, jv.getTileId(LAT, LON) + 1);
			JV_SignAsRealMapDisplayObject v = (JV_SignAsRealMapDisplayObject) os.get(0);
			assertEquals(42, v.conditionId);
			assertEquals("jv/42.svg", v.jvFileName);
			assertEquals("sar/42.svg", v.sarFileName);
			// lon 1167000 gives 11.67, and zlevel 2 becomes z.
			assertArrayEquals(new double[] { 48.1, 11.67, 2 }, v.latLonZ, 1e-9);
		}
		finally
		{
			map.close();
		}
	}

	/** Terrain: the height image becomes a matrix with the south row first, the texture 16 x 16 parts with their centres */
	@Test
	public void loadsTerrainImages() throws Exception
	{
		Map map = TestDatabases.openEmpty("postgresql", "rdf_tiles_test", true, true);
		try
		{
			LayerTileLoader dtm = layer(map, "RDFPL_DIGITAL_TERRAIN");
			// A 4 x 2 height image: top row 500 to 503, bottom row 300 to 303.
			BufferedImage hgt = new BufferedImage(4, 2, BufferedImage.TYPE_USHORT_GRAY);
			for (int x = 0; x < 4; x++)
			{
				hgt.getRaster().setSample(x, 0, 0, 500 + x);
				hgt.getRaster().setSample(x, 1, 0, 300 + x);
			}
			BufferedImage tex = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			// Marks the bottom-left 2 x 2 pixels red, the part of the texture expected first.
			for (int y = 30; y < 32; y++)
				for (int x = 0; x < 2; x++)
					tex.setRGB(x, y, 0xFF0000);
			Files.createDirectories(root.resolve("dtm"));
			ImageIO.write(hgt, "png", root.resolve("dtm/hgt.png").toFile());
			ImageIO.write(tex, "png", root.resolve("dtm/tex.png").toFile());
			fileRoot(dtm, root);
			// The row names both images relative to the root and gives the file's bounds, 48 to 49
			// and 11 to 12 degrees.
			table(map, "RDFPL_DIGITAL_TERRAIN", ID + "feature_type number(9), tex_file_path varchar2(400), dtm_file_path varchar2(400), "
					+ "pixel_per_degree_y number(9), pixel_per_degree_x number(9), file_min_lat number, file_max_lat number, "
					+ "file_min_lon number, file_max_lon number", new Object[] { key(dtm, 0), 1, "dtm/tex.png", "dtm/hgt.png", 64, 64, 48.0, 49.0, 11.0, 12.0 });

			MapDisplayObjectDTM t = (MapDisplayObjectDTM) load(map, dtm).get(0);
			// The object sits at the centre of the bounds; the bounding box comes as lon min, lon
			// max, lat min, lat max.
			assertArrayEquals(new double[] { 48.5, 11.5, 0 }, t.latLonZ, 1e-9);
			assertArrayEquals(new double[] { 11.0, 12.0, 48.0, 49.0 }, t.getBoundingBox(), 1e-9);
			// The bottom image row, the southern one, is expected as row 0 of the matrix.
			assertArrayEquals(new int[] { 300, 301, 302, 303 }, t.heightMatrix[0]);
			assertArrayEquals(new int[] { 500, 501, 502, 503 }, t.heightMatrix[1]);
			// 16 x 16 parts of a 32-pixel texture are 2 x 2 pixels each; part 0 is the south-west
			// corner, hence red, and part 255 is black.
			assertEquals(256, t.textureImage.length);
			assertEquals(0xFFFF0000, t.textureImage[0].getRGB(0, 0));
			assertEquals(0xFF000000, t.textureImage[255].getRGB(0, 0));
			// 32 pixels at 64 per degree: parts of 1/32 degree
			assertArrayEquals(new double[] { 48 + 0.5 / 32, 11 + 0.5 / 32, 0 }, t.textureImageCenterLatLonZ[0], 1e-9);
		}
		finally
		{
			map.close();
		}
	}

	/** A motorway junction from Collada files in a ZIP: node transform, UTM projection, texture, guidance spline and its lane */
	@Test
	public void loadsColladaJunctionFromZip() throws Exception
	{
		Map map = TestDatabases.openEmpty("postgresql", "rdf_tiles_test", true, true);
		try
		{
			LayerTileLoader mj = layer(map, "RDFPL_MOTORWAY_JUNCTION");
			String dae = "<COLLADA><library_images><image id=\"img1\"><init_from>tex.png</init_from></image></library_images>"
					+ "<library_materials><material id=\"mat1\"><instance_effect url=\"#eff1\"/></material></library_materials>"
					+ "<library_effects><effect id=\"eff1\"><profile_COMMON><newparam><surface><init_from>img1</init_from></surface></newparam>"
					+ "</profile_COMMON></effect></library_effects>"
					+ "<library_geometries><geometry id=\"g1\"><mesh>"
					+ "<source id=\"pos\"><float_array id=\"pos-a\" count=\"9\">0 0 0 100 0 0 0 100 5</float_array></source>"
					+ "<source id=\"nrm\"><float_array id=\"nrm-a\" count=\"3\">0 0 1</float_array></source>"
					+ "<source id=\"uv\"><float_array id=\"uv-a\" count=\"6\">0 0 1 0 0 1</float_array></source>"
					+ "<vertices id=\"vtx\"><input semantic=\"POSITION\" source=\"#pos\"/></vertices>"
					+ "<triangles material=\"m\" count=\"1\"><input semantic=\"VERTEX\" source=\"#vtx\" offset=\"0\"/>"
					+ "<input semantic=\"NORMAL\" source=\"#nrm\" offset=\"1\"/><input semantic=\"TEXCOORD\" source=\"#uv\" offset=\"2\"/>"
					+ "<p>0 0 0 1 0 1 2 0 2</p></triangles></mesh></geometry></library_geometries>"
					+ "<library_visual_scenes><visual_scene id=\"s\"><node id=\"ROAD\"><translate>0 0 0</translate>"
					+ "<instance_geometry url=\"#g1\"><bind_material><technique_common><instance_material symbol=\"m\" target=\"#mat1\"/>"
					+ "</technique_common></bind_material></instance_geometry></node></visual_scene></library_visual_scenes></COLLADA>";
			// values on several lines, as exporters write them
			String spline = "<COLLADA><library_geometries><geometry id=\"sp\"><mesh><source>"
					+ "<float_array id=\"sp-positions-array\" count=\"6\">\n0 0 0\n0  100 0\n</float_array></source></mesh></geometry></library_geometries>"
					+ "<library_visual_scenes><visual_scene><node><instance_geometry url=\"#sp\"/><route_spline type=\"LANE_LEVEL\">"
					+ "<link_lane_path sequence_number=\"1\" link_PVID=\"77\" lane_count=\"2\"/></route_spline></node></visual_scene></library_visual_scenes></COLLADA>";
			// The row below names JUNC_H; the model is expected from the _L entry and the guidance
			// spline from the _S entry.
			File zip = zip(root.resolve("J.zip"), "J/JUNC_L.DAE", dae, "J/JUNC_S.DAE", spline);
			fileRoot(mj, root);
			// on the central meridian of UTM zone 32, since javaproj 1.0 inverts transverse mercator
			// less exactly away from it (0.5 % of the longitude difference)
			long tileId = mj.getTileId(48.1, 9.0);
			// lon 900000 is 9.0 degrees, the same point the tile id comes from.
			table(map, "RDFPL_MOTORWAY_JUNCTION", ID + "cf_id number(9), poi_id number(10), feature_type number(9), lat number(9), lon number(9), "
					+ "filename varchar2(400)", new Object[] { mj.getMinTiledKey(tileId), 5, 6, 5002, 4810000, 900000, "J/JUNC_H.DAE" });

			ThreeDObject j = (ThreeDObject) map.getMapObjects(mj, tileId).get(0);
			// A path inside the ZIP is the ZIP's absolute path followed by the entry name.
			assertEquals(zip.getAbsolutePath() + "/J/JUNC_L.DAE", j.objFilePath);
			assertEquals(1, j.meshes.size());
			ThreeDMesh m = j.meshes.get(0);
			assertEquals("ROAD", m.name);
			// The texture is resolved through material, effect and image ids to tex.png, placed
			// beside the DAE inside the ZIP.
			assertEquals(zip.getAbsolutePath() + "/J/tex.png", m.textureFile);
			double[] tri = m.polygons[0];
			// The first vertex, at the origin of the model, lies at the row's position in degrees
			// times 100000.
			assertEquals(900000, tri[0], 0.01);
			assertEquals(4810000, tri[1], 0.01);
			// 100 m east
			assertEquals(900000 + 100 / (1.1132 * Math.cos(Math.toRadians(48.1))), tri[3], 1.5);
			// The third position (0, 100, 5) keeps its z of 5.
			assertEquals(5, tri[8]);
			assertEquals(1, j.guidanceSplines.length);
			// Index 3 is the second spline point's latitude: 100 m north of 48.1, within 2e-5
			// degrees, although its values were split over lines with a double space.
			assertEquals(48.1 + 100 / 111200.0, j.guidanceSplines[0].pointsLatLonZ[3], 2e-5);

			// lane 2 of a two-way link with 2 + 2 lanes, no rdf_lane row, in a left-hand traffic country
			table(map, "rdf_lane", "link_id number(10), lane_number number(3), lane_travel_direction varchar2(1)");
			table(map, "rdf_nav_link", "link_id number(10), travel_direction varchar2(1), lane_category number(2), from_ref_num_lanes number(2), "
					+ "to_ref_num_lanes number(2)", new Object[] { 77, "B", 2, 2, 2 });
			table(map, "rdf_link", "link_id number(10), left_admin_place_id number(10)", new Object[] { 77, 1 });
			table(map, "rdf_admin_hierarchy", "admin_place_id number(10), country_id number(10)", new Object[] { 1, 2 });
			table(map, "rdf_country", "country_id number(10), driving_side varchar2(1)", new Object[] { 2, "L" });
			LinkLanePathElement lane = j.guidanceSplines[0].linkLanePathElements.get(0);
			assertEquals(2, lane.laneNumber);
			// Lane 2 of a 2 + 2 lane link in a left-driving country is expected to give direction
			// 1.
			assertEquals(1, lane.getLaneDrivingDir(map));
		}
		finally
		{
			map.close();
		}
	}

	/** OBJ landmarks from a ZIP, closed after loading, also after a failed one: more vertices than the first arrays hold, a quad
	 *  with normals, a face of plain indices */
	@Test
	public void loadsObjFacesFromZip() throws Exception
	{
		Map map = TestDatabases.openEmpty("postgresql", "rdf_tiles_test", true, true);
		try
		{
			LayerTileLoader lm = layer(map, "RDFPL_LANDMARK");
			// The last four vertices are 17000 to 17003, and negative face indices count back from
			// the last vertex read, so -4 -3 -1 -2 is the quad (0,0), (100,0), (100,200), (0,200)
			// and -4 -3 -2 the triangle (0,0), (100,0), (0,200).
			String obj = "v 0 0 0\n".repeat(17000) + "v 100 0 0\nv 0 200 0\nv 100 200 0\nvt 0 0\nvn 0 0 1\n"
					+ "f -4/1/1 -3/1/1 -1/1/1 -2/1/1\nf -4 -3 -2\n";
			// BAD_L.OBJ holds a vertex line that cannot be parsed.
			File zip = zip(root.resolve("LM.zip"), "LM/TOWER_L.OBJ", obj, "LM/BAD_L.OBJ", "v 0 x 0\n");
			fileRoot(lm, root);
			// The failing landmark goes into the next tile, so the two load separately.
			long next = lm.getTileId(LAT, LON) + 1;
			table(map, "RDFPL_LANDMARK", ID + "cf_id number(9), poi_id number(10), feature_type number(9), lat number(9), lon number(9), filename varchar2(400)",
					new Object[] { key(lm, 0), 5, 6, 5001, 4810000, 1152000, "LM/TOWER_X.OBJ" },
					new Object[] { lm.getMinTiledKey(next), 7, 8, 5001, 4810000, 1152000, "LM/BAD_X.OBJ" });

			ThreeDMesh m = ((ThreeDObject) load(map, lm).get(0)).meshes.get(0);
			// Loads the failing tile; the test expects this call to return rather than throw, and
			// the ZIP to be closed afterwards.
			map.getMapObjects(lm, next);
			assertEquals(0, openHandles(zip));
			// Both faces become polygons, the quad with one normal per vertex, four in all.
			assertEquals(2, m.polygons.length);
			double x = 1152000 + 100 / (1.113238715696961 * Math.cos(Math.toRadians(48.1)));
			assertEquals(x, m.polygons[0][3], 1e-6);
			assertArrayEquals(new float[] { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1 }, m.polygonNormals[0]);
			assertEquals(4810000 + 200 / 1.113238715696961, m.polygons[1][7], 1e-6);
		}
		finally
		{
			map.close();
		}
	}

	/** 2D landmarks are drawn from their SVG files under the layer's root, once the file transcodes */
	@Test
	public void rendersLandmarkSvg() throws Exception
	{
		Map map = TestDatabases.openEmpty("postgresql", "rdf_tiles_test", true, true);
		try
		{
			LayerTileLoader lm = layer(map, "RDFPL_2D_LANDMARK");
			// Width 40px carries a unit and height 20 none; the image is expected at 40 by 20, the
			// red ICON rectangle covering the centre pixel (20, 10).
			write(root.resolve("svg/tower.svg"), "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40px\" height=\"20\">"
					+ "<g id=\"BACKGROUND\"><rect width=\"40\" height=\"20\" fill=\"#ffffff\"/></g>"
					+ "<g id=\"ICON\"><rect x=\"10\" y=\"5\" width=\"20\" height=\"10\" fill=\"#ff0000\"/></g></svg>");
			fileRoot(lm, root);
			table(map, "RDFPL_2D_LANDMARK", ID + "poi_id number(10), name varchar2(200), file_path varchar2(400), lat number(9), lon number(9)",
					new Object[] { key(lm, 0), 8, "Tower", "svg/tower.svg", 4810000, 1152000 });

			MapObjectLandmark2D l = (MapObjectLandmark2D) load(map, lm).get(0);
			assertEquals("Tower", l.name);
			assertArrayEquals(new double[] { 48.1, 11.52, 0 }, l.latLonZ, 1e-9);
			String svg = Files.readString(root.resolve("svg/tower.svg"));
			// A rect of negative width, which is expected to make rendering fail.
			write(root.resolve("svg/tower.svg"), "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40\" height=\"20\"><rect width=\"-1\" height=\"5\"/></svg>");
			// closes the error dialog
			javax.swing.Timer closer = new javax.swing.Timer(100, e -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
			closer.start();
			// Rendering reads the file at this call, and a failure gives null instead of an
			// exception.
			assertNull(l.getRenderedImage());
			closer.stop();
			// With the file restored the next call renders, so a failed render is not kept.
			write(root.resolve("svg/tower.svg"), svg);
			BufferedImage img = l.getRenderedImage();
			assertEquals(40, img.getWidth());
			assertEquals(20, img.getHeight());
			assertEquals(0xFFFF0000, img.getRGB(20, 10));
		}
		finally
		{
			map.close();
		}
	}

	/** Transit lines with their colour key and stops with tile-relative coordinates and placeholder icons */
	@Test
	public void loadsTransitLinesAndStops() throws Exception
	{
		Map map = TestDatabases.openEmpty("postgresql", "rdf_tiles_test", true, true);
		try
		{
			LayerTileLoader line = layer(map, "RDFPL_TRANSIT_LINE"), stop = layer(map, "RDFPL_TRANSIT_STOP");
			// Transit tables spell TILED_KEY out instead of using ID.
			table(map, "RDFPL_TRANSIT_LINE", "TILED_KEY number(20), LINE_ID number(10), ROUTE_ID number(10), LAT varchar2(4000), LON varchar2(4000), "
					+ "LINK_ID number(10), SEGMENT_SHIFT number, FEATURE_TYPE number(9), LINE_NAME varchar2(100), COMPANY_NAME varchar2(100), "
					+ "SYSTEM_NAME varchar2(100), COLOUR_KEY varchar2(8), COLOUR_KEY_DASHED varchar2(8), GROUNDLEVEL varchar2(10), TUNNEL varchar2(10)",
					new Object[] { key(line, 0), 3, 4, "10000,100", "2000,-100", 4711, -1.5, 1, " U3 ", "MVG", "U-Bahn", "FF8000", "0000FF", "N", "Y" });
			table(map, "RDFPL_TRANSIT_STOP", "TILED_KEY number(20), STOP_ID number(10), FEATURE_TYPE number(9), STOP_GROUP_ID number(10), "
					+ "LAT varchar2(20), LON varchar2(20), STOP_NAME varchar2(100), STOP_GROUP_NAME varchar2(100)",
					new Object[] { key(stop, 0), 5, 1, 0, "10000", "2000", "Hbf ", "Zentrum" });

			MapDisplayObjectTransitLink l = (MapDisplayObjectTransitLink) load(map, line).get(0);
			// Spaces around the line name are trimmed, as they are for the stop name below.
			assertEquals("U3", l.m_strLineName);
			// The expected colour is Color.BLUE, the value in COLOUR_KEY_DASHED, not that in
			// COLOUR_KEY.
			assertEquals(Color.BLUE, l.m_ptrColor);
			// SEGMENT_SHIFT -1.5 is expected as a shift of 2 metres.
			assertEquals(2, l.m_iShiftOffsetMeters);
			assertArrayEquals(new double[] { 48.1, 11.52, 0, 48.101, 11.519, 0 }, l.latLonZ, 1e-9);
			MapDisplayObjectTransitStop s = (MapDisplayObjectTransitStop) load(map, stop).get(0);
			// The stop name is built as Station: name [group name].
			assertEquals("Station: Hbf [Zentrum]", s.name);
			assertArrayEquals(new double[] { 48.1, 11.52, 0 }, s.latLonZ, 1e-9);
			// Icons are read relative to the working directory; the test checks only that they
			// exist and decode.
			assertNotNull(ImageIO.read(new File("icons/plugins/transit/icon_shuttle.png")));
			assertNotNull(ImageIO.read(new File("icons/plugins/transit/icon_group_shuttle.png")));
		}
		finally
		{
			map.close();
		}
	}
}
