/*
 * Tests Map on empty databases from TestDatabases.openEmpty, mostly against PostgreSQL, MariaDB
 * and SQLite alike: building layers from the shipped configuration and reading a hand-made road
 * tile, the Oracle dialect rewrite and savepoint handling, dropping tables by prefix and storing
 * properties, and a tile loader woken without work. Each test closes what it opened in a finally
 * block.
 */
package com.velvorix.rdf_psf_lite;

import static org.junit.jupiter.api.Assertions.*;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderAttribute;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

public class MapTest
{
	/** Opening a map loads the shipped layers and feature types, and reads a road tile through its loader */
	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb", "sqlite" })
	public void opensMapAndLoadsRoadTile(String kind) throws Exception
	{
		Map map = TestDatabases.openEmpty(kind, "rdf_map_test", true, true);
		try
		{
			// Counts the non-blank lines of DefaultLayers.txt that do not start with #; the map
			// must have built exactly one layer for each.
			int lines = 0;
			try (BufferedReader r = new BufferedReader(new InputStreamReader(Map.class.getResourceAsStream("DefaultLayers.txt"))))
			{
				for (String l = r.readLine(); l != null; l = r.readLine())
					if (l.trim().length() > 0 && !l.startsWith("#"))
						lines++;
			}
			assertEquals(lines, map.layers.getLayers().length);
			for (LayerTileLoader l : map.layers.getLayers())
				if (l instanceof LayerTileLoaderMapDisplay)
					assertFalse(((LayerTileLoaderMapDisplay) l).featureTypes.isEmpty(), l.tableName);
			// Matches CompileRouteLayers, which gives route attribute tables a primary key and
			// turn restriction tables only an index.
			assertFalse(((LayerTileLoaderAttribute) map.layers.getLayerByTableName("RDFPL_TURN_RESTR_FC1")).dense);
			assertTrue(((LayerTileLoaderAttribute) map.layers.getLayerByTableName("RDFPL_ROUTE_BASIC_FC1")).dense);

			LayerTileLoader fc1 = map.layers.getLayerByTableName("RDFPL_ROAD_GEOM_FC1");
			// Built by hand in the column layout the road loader reads, so no compiler has to run;
			// the Oracle types pass through the dialect rewrite.
			map.sqlUpdate("create table RDFPL_ROAD_GEOM_FC1 (tiled_key number(20) primary key, link_id number(10), "
					+ "feature_type number(9), lat varchar2(4000), lon varchar2(4000), zlevel varchar2(4000), name varchar2(200))");
			long tileId = fc1.getTileId(48.1, 11.5);
			try (PreparedStatement s = map.prepareForAnyDB("insert into RDFPL_ROAD_GEOM_FC1 values (?, 4711, 1, '10000,2000', '50000,5000', '0,1', 'Main Street')"))
			{
				s.setLong(1, fc1.getNextTiledKey(tileId, 0));
				s.executeUpdate();
			}
			map.commit();

			// The rectangle around 48.1, 11.5 must fall in one tile, and with waiting on, the call
			// returns only after the loader has read it.
			java.util.Map<Long, List<MapObject>> tiles = map.getMapObjects(fc1, 11.2, 11.8, 48.05, 48.5, true);
			assertEquals(1, tiles.size());
			List<MapObject> objs = tiles.get(tileId);
			assertEquals(1, objs.size());
			MapDisplayObjectRoadLink road = (MapDisplayObjectRoadLink) objs.get(0);
			assertEquals(4711, road.linkId);
			// The stored strings must decode to the points 48.1/11.5 and 48.12/11.55 with z-levels
			// 0 and 1.
			assertArrayEquals(new double[] { 48.1, 11.5, 0, 48.12, 11.55, 1 }, road.latLonZ, 1e-9);
			// The next tile id has no rows and comes back as an empty list, not null.
			assertEquals(0, map.getMapObjects(fc1, tileId + 1).size());
		}
		finally
		{
			map.close();
		}
	}

	/** Statements in Oracle's dialect run through the rewrite; a failed statement leaves the transaction usable */
	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb", "sqlite" })
	public void rewritesOracleDialect(String kind) throws Exception
	{
		Map map = TestDatabases.openEmpty(kind, "rdf_map_test", false, false);
		try
		{
			Connection con = map.getDatabaseConnection();
			// With auto-commit off, sqlUpdateIgnoreErrors sets a savepoint, so the failing drop
			// below must not spoil the insert after it.
			con.setAutoCommit(false);
			// A column named number must survive the rewrite, which matches types only after a
			// column name; x double and y bigint exercise the type mappings.
			map.sqlUpdate("create table T_DIALECT (tiled_key number(20) primary key, number number, a varchar2(4000), "
					+ "b varchar2(4000), c varchar2(4000), d varchar2(4000), e varchar2(4000), x double, y bigint, z number(9))");
			try (PreparedStatement s = map.prepareForAnyDB("create table T_XML(T_XML_KEY NUMBER NOT NULL,TEXT varchar(4000))"))
			{
				s.executeUpdate();
			}
			map.sqlUpdateIgnoreErrors("drop table T_NOT_THERE");
			// The tiled key needs more than an int.
			map.sqlUpdate("insert into T_DIALECT (tiled_key, number, x, y, z) values (12345678901234, 2.5, 1.25, 9876543210, 7)");
			map.commit();
			// nvl becomes coalesce, giving 'none' for the null column a; on PostgreSQL round's
			// first argument is cast to numeric, and 1.25 / 0.4 is about 3.125, which rounds to 3.
			try (PreparedStatement s = map.prepareForAnyDB(con, "select nvl(a, 'none'), number, x, y, round(x/?,0) from T_DIALECT"))
			{
				s.setFloat(1, 0.4f);
				try (ResultSet r = s.executeQuery())
				{
					assertTrue(r.next());
					assertEquals("none", r.getString(1));
					assertEquals(2.5, r.getDouble(2), 1e-9);
					assertEquals(1.25, r.getDouble(3), 1e-9);
					assertEquals(9876543210L, r.getLong(4));
					assertEquals(3, r.getInt(5));
				}
			}
			// Lower-case names match because tableExists compares names ignoring case.
			assertTrue(map.tableExists("t_dialect"));
			assertTrue(map.tableExistsAndNotEmpty("T_DIALECT"));
			assertFalse(map.tableExistsAndNotEmpty("T_XML"));
			assertTrue(map.tableColumnExists("t_dialect", "TILED_KEY"));
			assertFalse(map.tableColumnExists("T_DIALECT", "missing"));
			con.setAutoCommit(true);
		}
		finally
		{
			map.close();
		}
	}

	/** Tables linked by foreign keys are dropped by prefix; properties are stored and replaced */
	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb", "sqlite" })
	public void dropsLinkedTablesAndKeepsProperties(String kind) throws Exception
	{
		Map map = TestDatabases.openEmpty(kind, "rdf_map_test", false, false);
		try
		{
			map.sqlUpdate("create table P_PARENT (P_KEY number(9) primary key)");
			map.sqlUpdate("create table P_CHILD (C_KEY number(9) primary key, P_KEY number(9), foreign key (P_KEY) references P_PARENT (P_KEY))");
			map.sqlUpdate("insert into P_PARENT values (1)");
			map.sqlUpdate("insert into P_CHILD values (1, 1)");
			map.sqlUpdate("create table Q_OTHER (Q_KEY number(9))");
			// The lower-case prefix matches because both sides are upper-cased; if P_PARENT is
			// tried while P_CHILD still references it, that drop fails and a later pass removes
			// it, while Q_OTHER stays.
			map.dropAllTablesWithPrefix("p_");
			assertFalse(map.tableExists("P_PARENT"));
			assertFalse(map.tableExists("P_CHILD"));
			assertTrue(map.tableExists("Q_OTHER"));

			// The first read creates the property table; an unknown key gives null.
			assertNull(map.getPropertyTableEntry("3D_ROOT"));
			map.setPropertyTableEntry("3D_ROOT", "/data/3d");
			// The second call updates the existing row, so the key is not inserted twice.
			map.setPropertyTableEntry("3D_ROOT", "/data/3d-new");
			assertEquals("/data/3d-new", map.getPropertyTableEntry("3D_ROOT"));
		}
		finally
		{
			map.close();
		}
	}

	/** A loader woken without a request keeps running and loads the next request */
	@org.junit.jupiter.api.Test
	public void tileLoaderSurvivesEmptyWakeUp() throws Exception
	{
		// Layers are loaded but no loader is started, so the test drives its own TileCache and
		// TileLoader.
		Map map = TestDatabases.openEmpty("sqlite", "rdf_map_loader", true, false);
		TileCache cache = new TileCache();
		TileLoader loader = new TileLoader(map, cache);
		try
		{
			LayerTileLoader fc1 = map.layers.getLayerByTableName("RDFPL_ROAD_GEOM_FC1");
			map.sqlUpdate("create table RDFPL_ROAD_GEOM_FC1 (tiled_key number(20), link_id number(10), feature_type number(9), "
					+ "lat varchar2(4000), lon varchar2(4000), zlevel varchar2(4000), name varchar2(200))");
			Thread.sleep(100);
			loader.startLoading(fc1, new long[0], 0);
			Thread.sleep(100);
			loader.startLoading(fc1, new long[] { 5 }, 1);
			// Waits on the loader's monitor, as Map.getMapObjects does, for at most 50 steps of
			// 100 ms, until tile 5 is neither missing nor the loading placeholder.
			synchronized (loader)
			{
				for (int i = 0; i < 50 && (cache.getMapObjects(fc1, 5) == null || cache.getMapObjects(fc1, 5) == TileLoader.TILE_DUMMY_LOADING); i++)
					loader.wait(100);
			}
			// The empty table gives tile 5 an empty list, which still counts as loaded.
			assertNotNull(cache.getMapObjects(fc1, 5));
			assertTrue(cache.getMapObjects(fc1, 5).isEmpty());
		}
		finally
		{
			// This loader is closed by hand, since Map.close only closes a loader the map started
			// itself.
			loader.close();
			map.close();
		}
	}
}
