package com.velvorix.rdf_psf_lite.router;

import static org.junit.jupiter.api.Assertions.*;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.TestDatabases;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.util.DistanceUtils;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Routes on a small road network written into the compiled layer tables and raw RDF tables of a
 * PostgreSQL database, all in one FC5 tile near 48.0 / 11.5:
 *
 * <pre>
 *  N10 --4-- N11 --5-- N12       link 2 is one-way (N01 to N02) without bus access, 80 km/h;
 *   |       / |         |        a truck turn restriction forbids 1 to 2; links 6 and 8 lie in
 *   3      8  6         7        admin place 2000, which bans U-turns, and a raw condition
 *   |         |         |        permits buses a U-turn on link 6 at N11; link 8 is FC4
 *  N00 --1-- N01 --2-> N02
 * </pre>
 */
public class RouterTest
{
	static final int ALL = 511;
	static final int[][] NODES = { { 1000, 1000 }, { 1000, 2000 }, { 1000, 3200 }, { 2100, 1000 }, { 2100, 2000 }, { 2100, 3200 }, { 1200, 2100 } };

	static Map map;
	static LayerTileLoader fc5;
	static long tile;

	@BeforeAll
	static void writeNetwork() throws Exception
	{
		Map m = TestDatabases.openEmpty("postgresql", "rdf_route_test", true, true);
		fc5 = m.layers.getLayerByTableName("RDFPL_ROAD_GEOM_FC5");
		tile = fc5.getTileId(48.01, 11.51);
		for (int fc = 1; fc <= 5; fc++)
		{
			m.sqlUpdate("create table RDFPL_ROAD_GEOM_FC" + fc + " (tiled_key number(20) primary key, link_id number(10), "
					+ "feature_type number(9), lat varchar2(100), lon varchar2(100), zlevel varchar2(100), name varchar2(100))");
			m.sqlUpdate("create table RDFPL_ROUTE_BASIC_FC" + fc + " (tiled_key number(20) primary key, functional_class number(1), "
					+ "speed_category number(1), travel_direction varchar2(1), condition_ids varchar2(100), access_mask number(10))");
			m.sqlUpdate("create table RDFPL_ROAD_ADMIN_FC" + fc + " (tiled_key number(20) primary key, admin_place_ids varchar2(100))");
			m.sqlUpdate("create table RDFPL_TURN_RESTR_FC" + fc + " (tiled_key number(20) primary key, condition_id number(10), "
					+ "condition_type number(3), link_ids varchar2(100), vehicles_mask number(10), rdm_type number(1), time_override number(1))");
		}
		m.sqlUpdate("create table RDF_CONDITION (condition_id number(10), condition_type number(3), nav_strand_id number(10), access_id number(10))");
		m.sqlUpdate("create table RDF_NAV_STRAND (nav_strand_id number(10), seq_num number(3), link_id number(10), node_id number(10))");
		m.sqlUpdate("create table RDF_ACCESS (access_id number(10), automobiles varchar2(1), buses varchar2(1), taxis varchar2(1), carpools varchar2(1), "
				+ "pedestrians varchar2(1), trucks varchar2(1), deliveries varchar2(1), emergency_vehicles varchar2(1), through_traffic varchar2(1))");
		m.sqlUpdate("create table RDF_LINK (link_id number(10), ref_node_id number(10))");
		m.sqlUpdate("create table rdf_admin_attribute (admin_place_id number(10), admin_wide_regulations number(1))");

		link(m, 1, 0, 1, 5, "B", null, ALL, 5, 1000);
		link(m, 2, 1, 2, 4, "F", "800", ALL - RoutingParameters.VT_BUSES, 5, 1000);
		link(m, 3, 0, 3, 5, "B", null, ALL, 5, 1000);
		link(m, 4, 3, 4, 5, "B", null, ALL, 5, 1000);
		link(m, 5, 4, 5, 5, "B", null, ALL, 5, 1000);
		link(m, 6, 1, 4, 5, "B", "900", ALL, 5, 2000);
		link(m, 7, 2, 5, 5, "B", null, ALL, 5, 1000);
		link(m, 8, 4, 6, 5, "B", null, ALL | RoutingParameters.VT_MULTI_DIGITIZED, 4, 2000);
		insert(m, "RDFPL_TURN_RESTR_FC5", fc5.getMinTiledKey(tile), 800, 7, "1,2", RoutingParameters.VT_TRUCKS, 0, 0);
		// condition 900: U-turn permitted (type 39) for buses on link 6 at node N11 (id 104); link 6 starts at N01 (id 101)
		insert(m, "RDF_CONDITION", 900, 39, 90, 91);
		insert(m, "RDF_NAV_STRAND", 90, 0, 6, 104);
		insert(m, "RDF_NAV_STRAND", 90, 1, 6, 104);
		insert(m, "RDF_ACCESS", 91, "N", "Y", "N", "N", "N", "N", "N", "N", "N");
		insert(m, "RDF_LINK", 6, 101);
		insert(m, "rdf_admin_attribute", 2000, 1);
		m.commit();
		m.close();
		// the layers are marked compiled and not empty when the map is opened
		map = new Map(TestDatabases.url("postgresql", "rdf_route_test"), TestDatabases.user("postgresql"), TestDatabases.pass("postgresql"), true, true);
		fc5 = map.layers.getLayerByTableName("RDFPL_ROAD_GEOM_FC5");
	}

	@AfterAll
	static void close() throws Exception
	{
		map.close();
	}

	static void link(Map m, int id, int from, int to, int speedCat, String dir, String conditionIds, int access, int fc, int admin) throws Exception
	{
		long key = fc5.getMinTiledKey(tile) + id;
		insert(m, "RDFPL_ROAD_GEOM_FC5", key, id, 5, NODES[from][0] + "," + (NODES[to][0] - NODES[from][0]),
				NODES[from][1] + "," + (NODES[to][1] - NODES[from][1]), "0,0", "L" + id);
		insert(m, "RDFPL_ROUTE_BASIC_FC5", key, fc, speedCat, dir, conditionIds, access);
		insert(m, "RDFPL_ROAD_ADMIN_FC5", key, "0/0,0/0,0/0," + admin + "/0,0/0");
	}

	static void insert(Map m, String table, Object... values) throws Exception
	{
		try (PreparedStatement s = m.prepareForAnyDB("insert into " + table + " values (?" + ",?".repeat(values.length - 1) + ")"))
		{
			for (int i = 0; i < values.length; i++)
				s.setObject(i + 1, values[i]);
			s.executeUpdate();
		}
	}

	static MapDisplayObjectRoadLink roadLink(int id) throws Exception
	{
		for (MapObject o : map.getMapObjects(fc5, tile))
			if (((MapDisplayObjectRoadLink) o).linkId == id)
				return (MapDisplayObjectRoadLink) o;
		throw new AssertionError("no link " + id);
	}

	static double len(int id) throws Exception
	{
		double[] c = roadLink(id).latLonZ;
		return DistanceUtils.getGeographicDistanceInMeterWGS(c[0], c[1], c[2], c[3], c[4], c[5]);
	}

	/** Calculates a route over the links with the given ids, e.g. "1F 2F 7F" (F: driven from the reference node) */
	static String route(Router router, RoutingParameters parameters, int... wayPointLinkIds) throws Exception
	{
		List<MapDisplayObjectRoadLink> wayPoints = new ArrayList<>();
		for (int id : wayPointLinkIds)
			wayPoints.add(roadLink(id));
		router.calculateRoute(System.currentTimeMillis(), wayPoints, parameters);
		String s = "";
		for (RouteLink l : router.getResultRoute())
			s += " " + l.line.linkId + (l.drivingFromRef ? "F" : "T");
		return s.trim();
	}

	/** A car's route from link 3 to link 7: the fastest path, its distance and time, and the segments a listener gets */
	@Test
	public void routesFromAToB() throws Exception
	{
		Router router = new Router(map);
		List<RouteSegment[]> calculated = new ArrayList<>();
		router.addRouteListener(new RouteListener()
		{
			public void showGuidance(RouteSegment[] routeSegments, int link, GuidanceInfo info) {}
			public void hideGuidance(GuidanceInfo info) {}
			public void routeCalculated(RouteSegment[] routeSegments) { calculated.add(routeSegments); }
		});
		// 3F 4F 5F 7T is as long, but link 2 is faster
		assertEquals("3T 1F 2F 7F", route(router, new RoutingParameters(RoutingParameters.VT_AUTOMOBILES), 3, 7));
		// the route starts at the end of its start link: links 1 (about 746 m), 2 (895 m at 80 km/h) and 7 (1223 m)
		assertEquals(2864, router.getResultRouteDistanceMeter(), 2);
		assertEquals(len(1) + len(2) + len(7), router.getResultRouteDistanceMeter(), 1e-6);
		double timeTo7 = len(1) / (60 / 3.6) + len(2) / (80 / 3.6);
		assertEquals(timeTo7 + len(7) / (60 / 3.6), router.getResultRouteTimeSeconds(), 1e-6);

		assertEquals(1, calculated.size());
		RouteSegment[] s = calculated.get(0);
		assertEquals(4, s.length);
		assertEquals(7, s[3].linkId);
		assertTrue(s[3].drivingFromRefNode);
		assertEquals(timeTo7, s[3].timeToReachFirstNodeSeconds, 1e-6);
		assertEquals(60 / 3.6, s[3].speedDrivenOnLinkMPS, 1e-9);
		assertSame(roadLink(2), s[2].linkMapObjects.get(0));
		// a left turn from link 2 onto link 7
		assertEquals(Math.PI / 2, s[2].turnAngleLeavingLink, 1e-9);
	}

	/**
	 * A turn restriction from the start link holds for the vehicles it names; a U-turn permission
	 * in the raw condition tables lifts the admin-wide U-turn ban for buses; a sharp turn onto a
	 * link of another class is no U-turn
	 */
	@Test
	public void obeysTurnRestrictionsAndUTurnRules() throws Exception
	{
		Router router = new Router(map);
		assertEquals("1F 6F 5F 7T", route(router, new RoutingParameters(RoutingParameters.VT_TRUCKS), 1, 7));
		assertEquals("1F 6F 6F 6T 1T", route(router, new RoutingParameters(RoutingParameters.VT_BUSES), 1, 6, 1));
		assertEquals("1F 6F 8F", route(router, new RoutingParameters(RoutingParameters.VT_AUTOMOBILES), 1, 8));
	}

	/** Vehicles keep to one-way links, pedestrians walk both ways at 5 km/h */
	@Test
	public void keepsToOneWayLinks() throws Exception
	{
		Router router = new Router(map);
		assertEquals("7F 5T 6T 1T", route(router, new RoutingParameters(RoutingParameters.VT_AUTOMOBILES), 7, 1));
		assertEquals("7T 2T 1T", route(router, new RoutingParameters(RoutingParameters.VT_PEDESTRIANS), 7, 1));
		assertEquals((len(2) + len(1)) / 1.389, router.getResultRouteTimeSeconds(), 1e-6);
	}

	/** A vehicle type without access avoids a link, unless it is the destination */
	@Test
	public void avoidsLinksWithoutAccess() throws Exception
	{
		Router router = new Router(map);
		assertEquals("1F 6F 5F 7T", route(router, new RoutingParameters(RoutingParameters.VT_BUSES), 1, 7));
		assertEquals("1F 2F", route(router, new RoutingParameters(RoutingParameters.VT_BUSES), 1, 2));
	}

	/** Over a via point each leg goes on in the direction it arrived (no U-turn in admin place 2000), and distances and times add up */
	@Test
	public void routesOverViaPoint() throws Exception
	{
		Router router = new Router(map);
		assertEquals("1F 6F 6F 4T 3T 1F", route(router, new RoutingParameters(RoutingParameters.VT_AUTOMOBILES), 1, 6, 1));
		double driven = len(6) + len(4) + len(3) + len(1);
		assertEquals(driven, router.getResultRouteDistanceMeter(), 1e-6);
		assertEquals(driven / (60 / 3.6), router.getResultRouteTimeSeconds(), 1e-6);
	}

	/** A cancelled calculation throws and leaves the router free for the next one */
	@Test
	public void cancelsCalculation() throws Exception
	{
		Router router = new Router(map);
		RoutingParameters p = new RoutingParameters(RoutingParameters.VT_AUTOMOBILES);
		p.linkSpeedModifiers.add((line, fc, fromRef, time, speed) -> {
			if (router.isCalculatingRoute())
				router.cancelRouteCalculation();
			return speed;
		});
		assertEquals("Route calculation cancelled", assertThrows(Exception.class, () -> route(router, p, 1, 7)).getMessage());
		assertFalse(router.isCalculatingRoute());
		assertThrows(Exception.class, router::cancelRouteCalculation);
		p.linkSpeedModifiers.clear();
		assertEquals("1F 2F 7F", route(router, p, 1, 7));
	}
}
