package com.velvorix.rdf_psf_lite.router;

import static org.junit.jupiter.api.Assertions.*;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.TestDatabases;
import com.velvorix.rdf_psf_lite.compiler.LayersCompiler;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.util.DistanceUtils;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Routes on a small road network in the RDF tables of a PostgreSQL database, compiled into the
 * layers by the map's layer compilers; near 48.0 / 11.6, where the FC5 tile border at lon 11.625
 * splits links 2 and 5:
 *
 * <pre>
 *  N10 --4-- N11 --5-- N12       link 2 is one-way (N01 to N02) without bus access, 80 km/h;
 *   |       / |         |        a truck turn restriction forbids 1 to 2; links 6 and 8 lie in
 *   3      8  6         7        admin place 2000, which bans U-turns, and a condition permits
 *   |         |         |        buses a U-turn on link 6 at N11; link 8 is FC4; link 9, on its
 *  N00 --1-- N01 --2-> N02       own between N01 and N02, is reached from nowhere
 * </pre>
 */
public class RouterTest
{
	static final int[][] NODES = { { 1000, 1000 }, { 1000, 2000 }, { 1000, 3200 }, { 2100, 1000 }, { 2100, 2000 }, { 2100, 3200 },
			{ 1200, 2100 }, { 1300, 2400 }, { 1300, 2800 } };

	static Map map;
	static LayerTileLoader fc5;

	@BeforeAll
	static void compileNetwork() throws Exception
	{
		map = TestDatabases.openEmpty("postgresql", "rdf_route_test", true, true);
		map.sqlUpdate("create table rdf_link_geometry (link_id number(10), seq_num number(9), lat number(9), lon number(9))");
		map.sqlUpdate("create table src_links (link_id number(10), feature_type number(9), long_haul char(1), name varchar2(100))");
		map.sqlUpdate("create table rdf_link (link_id number(10), ref_node_id number(10), nonref_node_id number(10), "
				+ "left_admin_place_id number(10), right_admin_place_id number(10))");
		map.sqlUpdate("create table rdf_nav_link (link_id number(10), functional_class number(1), speed_category number(1), "
				+ "travel_direction char(1), intersection_category number(1), access_id number(10), tollway char(1), "
				+ "boat_ferry char(1), rail_ferry char(1), controlled_access char(1), multi_digitized char(1))");
		map.sqlUpdate("create table rdf_admin_hierarchy (admin_place_id number(10), admin_order number(1), country_id number(10), "
				+ "order1_id number(10), order2_id number(10), order8_id number(10), builtup_id number(10))");
		map.sqlUpdate("create table RDF_CONDITION (condition_id number(10), condition_type number(3), nav_strand_id number(10), access_id number(10))");
		map.sqlUpdate("create table RDF_NAV_STRAND (nav_strand_id number(10), seq_num number(3), link_id number(10), node_id number(10))");
		map.sqlUpdate("create table RDF_ACCESS (access_id number(10), automobiles varchar2(1), buses varchar2(1), taxis varchar2(1), carpools varchar2(1), "
				+ "pedestrians varchar2(1), trucks varchar2(1), deliveries varchar2(1), emergency_vehicles varchar2(1), through_traffic varchar2(1))");
		map.sqlUpdate("create table rdf_admin_attribute (admin_place_id number(10), admin_wide_regulations number(1))");

		// Speed category 5 is driven at 60 km/h and category 4 at 80 km/h, as the time assertions
		// below expect.
		link(1, 0, 1, 5, "B", 1, "N", 5, 1000);
		// Direction F with access 2, which bars buses only: one-way from N01 to N02 and closed to
		// buses.
		link(2, 1, 2, 4, "F", 2, "N", 5, 1000);
		link(3, 0, 3, 5, "B", 1, "N", 5, 1000);
		link(4, 3, 4, 5, "B", 1, "N", 5, 1000);
		link(5, 4, 5, 5, "B", 1, "N", 5, 1000);
		link(6, 1, 4, 5, "B", 1, "N", 5, 2000);
		link(7, 2, 5, 5, "B", 1, "N", 5, 1000);
		// FC4 and admin place 2000. Link 8 leaves N11 back towards N01, so the turn from link 6
		// onto it is sharp.
		link(8, 4, 6, 5, "B", 1, "Y", 4, 2000);
		// Nodes 7 and 8 touch no other link, so link 9 can't be reached.
		link(9, 7, 8, 5, "B", 1, "N", 5, 1000);
		// Columns follow RDF_ACCESS: automobiles, buses, taxis, carpools, pedestrians, trucks, ...
		insert("RDF_ACCESS", 1, "Y", "Y", "Y", "Y", "Y", "Y", "Y", "Y", "Y");
		insert("RDF_ACCESS", 2, "Y", "N", "Y", "Y", "Y", "Y", "Y", "Y", "Y");
		// condition 800: trucks may not turn from link 1 onto link 2 at node N01 (id 101)
		insert("RDF_CONDITION", 800, 7, 80, 81);
		insert("RDF_NAV_STRAND", 80, 0, 1, 101);
		insert("RDF_NAV_STRAND", 80, 1, 2, 101);
		// Only trucks are named, so condition 800 binds no other vehicle type.
		insert("RDF_ACCESS", 81, "N", "N", "N", "N", "N", "Y", "N", "N", "N");
		// condition 900: U-turn permitted (type 39) for buses on link 6 at node N11 (id 104); link 6 starts at N01 (id 101)
		insert("RDF_CONDITION", 900, 39, 90, 91);
		// Both strand entries are link 6 at N11: a turn from link 6 back onto itself, which is a
		// U-turn.
		insert("RDF_NAV_STRAND", 90, 0, 6, 104);
		insert("RDF_NAV_STRAND", 90, 1, 6, 104);
		insert("RDF_ACCESS", 91, "N", "Y", "N", "N", "N", "N", "N", "N", "N");
		insert("rdf_admin_hierarchy", 1000, 8, 1, 10, 100, 1000, null);
		insert("rdf_admin_hierarchy", 2000, 8, 1, 10, 100, 2000, null);
		// Regulation value 1 for admin place 2000 is the U-turn ban that links 6 and 8 fall under.
		insert("rdf_admin_attribute", 2000, 1);
		map.commit();

		// the road links, then the Router's attribute layers, which take their tiled keys
		for (String layer : new String[] { "RDFPL_ROAD_GEOM_FC5", "RDFPL_ROUTE_BASIC_FC5" })
			for (LayersCompiler lc : map.layers.getLayersCompilers())
				if (Arrays.asList(lc.layersToCompile).contains(map.layers.getLayerByTableName(layer)))
				{
					// Compiled from src_links, which holds one row per link; the road layer is
					// compiled before the route layer.
					lc.compile(false, lc.compilePrepare(null, "src_links"));
					lc.compileFinish();
				}
		fc5 = map.layers.getLayerByTableName("RDFPL_ROAD_GEOM_FC5");
	}

	@AfterAll
	static void close() throws Exception
	{
		map.close();
	}

	/** A link from node to node: its shape, source row, navigation and access attributes and admin places */
	static void link(int id, int from, int to, int speedCat, String dir, int access, String multiDigitized, int fc, int admin) throws Exception
	{
		// Shape point 0 sits at the from node, and rdf_link makes that node the reference node.
		// "F" therefore means driving from `from` to `to`.
		insert("rdf_link_geometry", id, 0, 4800000 + NODES[from][0], 1160000 + NODES[from][1]);
		insert("rdf_link_geometry", id, 1, 4800000 + NODES[to][0], 1160000 + NODES[to][1]);
		insert("src_links", id, 5, "N", "L" + id);
		insert("rdf_link", id, 100 + from, 100 + to, admin, admin);
		insert("rdf_nav_link", id, fc, speedCat, dir, 0, access, "N", "N", "N", "N", multiDigitized);
	}

	static void insert(String table, Object... values) throws Exception
	{
		// Needs at least one value, since repeat(-1) throws. Four values give "(?,?,?,?)".
		try (PreparedStatement s = map.prepareForAnyDB("insert into " + table + " values (?" + ",?".repeat(values.length - 1) + ")"))
		{
			for (int i = 0; i < values.length; i++)
				s.setObject(i + 1, values[i]);
			s.executeUpdate();
		}
	}

	/** The pieces of a link in the FC5 layer */
	static List<MapDisplayObjectRoadLink> pieces(int id) throws Exception
	{
		List<MapDisplayObjectRoadLink> pieces = new ArrayList<>();
		// The box spans lat 48.0-48.1 and lon 11.5-11.7, which holds every node (lat
		// 48.010-48.021, lon 11.610-11.632). A split link has one piece in each tile it crosses.
		for (List<MapObject> tile : map.getMapObjects(fc5, 11.5, 11.7, 48.0, 48.1, true).values())
			for (MapObject o : tile)
				if (((MapDisplayObjectRoadLink) o).linkId == id)
					pieces.add((MapDisplayObjectRoadLink) o);
		// Fails the test rather than returning an empty list, so roadLink and len can rely on at
		// least one piece.
		assertFalse(pieces.isEmpty(), "no link " + id);
		return pieces;
	}

	static MapDisplayObjectRoadLink roadLink(int id) throws Exception
	{
		return pieces(id).get(0);
	}

	static double len(int id) throws Exception
	{
		double len = 0;
		// latLonZ holds lat, lon, z triples. Summing each pair of consecutive points over all
		// pieces gives the whole length of a split link.
		for (MapDisplayObjectRoadLink piece : pieces(id))
			for (int p = 3; p < piece.latLonZ.length; p += 3)
				len += DistanceUtils.getGeographicDistanceInMeterWGS(piece.latLonZ[p - 3], piece.latLonZ[p - 2], piece.latLonZ[p - 1],
						piece.latLonZ[p], piece.latLonZ[p + 1], piece.latLonZ[p + 2]);
		return len;
	}

	/** The segments of every route the router calculates from now on */
	static List<RouteSegment[]> listen(Router router)
	{
		List<RouteSegment[]> calculated = new ArrayList<>();
		router.addRouteListener(new RouteListener()
		{
			public void showGuidance(RouteSegment[] routeSegments, int link, GuidanceInfo info) {}
			public void hideGuidance(GuidanceInfo info) {}
			public void routeCalculated(RouteSegment[] routeSegments) { calculated.add(routeSegments); }
		});
		return calculated;
	}

	/** Calculates a route over the links with the given ids, e.g. "1F 2F 7F" (F: driven from the reference node) */
	static String route(Router router, RoutingParameters parameters, int... wayPointLinkIds) throws Exception
	{
		List<MapDisplayObjectRoadLink> wayPoints = new ArrayList<>();
		for (int id : wayPointLinkIds)
			wayPoints.add(roadLink(id));
		// The start time is passed on to the link speed modifiers.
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
		List<RouteSegment[]> calculated = listen(router);
		// 3F 4F 5F 7T is as long, but link 2 is faster
		assertEquals("3T 1F 2F 7F", route(router, new RoutingParameters(RoutingParameters.VT_AUTOMOBILES), 3, 7));
		// the route starts at the end of its start link: links 1 (about 746 m), 2 (895 m at 80 km/h) and 7 (1223 m)
		assertEquals(2864, router.getResultRouteDistanceMeter(), 2);
		assertEquals(len(1) + len(2) + len(7), router.getResultRouteDistanceMeter(), 1e-6);
		// Speed category 5 is 60 km/h = 16.67 m/s, and link 2 is 80 km/h = 22.22 m/s.
		double timeTo7 = len(1) / (60 / 3.6) + len(2) / (80 / 3.6);
		assertEquals(timeTo7 + len(7) / (60 / 3.6), router.getResultRouteTimeSeconds(), 1e-6);

		assertEquals(1, calculated.size());
		RouteSegment[] s = calculated.get(0);
		// One segment each for links 3, 1, 2 and 7, including the start link.
		assertEquals(4, s.length);
		assertEquals(7, s[3].linkId);
		assertTrue(s[3].drivingFromRefNode);
		// Counted from the end of start link 3, so only links 1 and 2 are in it.
		assertEquals(timeTo7, s[3].timeToReachFirstNodeSeconds, 1e-6);
		assertEquals(60 / 3.6, s[3].speedDrivenOnLinkMPS, 1e-9);
		// link 2, split at the tile border, is one segment entered on its first piece
		assertEquals(2, s[2].linkMapObjects.size());
		assertTrue(s[2].linkMapObjects.containsAll(pieces(2)));
		assertEquals(len(1) / (60 / 3.6), s[2].timeToReachFirstNodeSeconds, 1e-6);
		// a left turn from link 2 onto link 7
		assertEquals(Math.PI / 2, s[2].turnAngleLeavingLink, 1e-9);

		// Link 9 is isolated, so the search fails instead of returning a partial route.
		assertEquals("Couldn't reach destination (start link 3, start direction = any_direction, dest link 9)",
				assertThrows(Exception.class, () -> route(router, new RoutingParameters(RoutingParameters.VT_AUTOMOBILES), 3, 9)).getMessage());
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
		// Trucks may not turn from 1 onto 2, so they detour over N11 and N12 instead.
		assertEquals("1F 6F 5F 7T", route(router, new RoutingParameters(RoutingParameters.VT_TRUCKS), 1, 7));
		// Condition 900 lets buses turn back at N11 on link 6 despite the ban of admin place 2000.
		assertEquals("1F 6F 6F 6T 1T", route(router, new RoutingParameters(RoutingParameters.VT_BUSES), 1, 6, 1));
		// The sharp turn from 6 onto FC4 link 8 joins links of different classes, so the U-turn
		// ban doesn't block it.
		assertEquals("1F 6F 8F", route(router, new RoutingParameters(RoutingParameters.VT_AUTOMOBILES), 1, 8));
	}

	/** Vehicles keep to one-way links, pedestrians walk both ways at 5 km/h */
	@Test
	public void keepsToOneWayLinks() throws Exception
	{
		Router router = new Router(map);
		// Link 2 is one-way from N01, so cars coming from N02 go round over N12, N11 and link 6.
		assertEquals("7F 5T 6T 1T", route(router, new RoutingParameters(RoutingParameters.VT_AUTOMOBILES), 7, 1));
		assertEquals("7T 2T 1T", route(router, new RoutingParameters(RoutingParameters.VT_PEDESTRIANS), 7, 1));
		// 5 km/h written as 1.389 m/s. The 1e-6 tolerance holds only if the router uses the same
		// rounded value.
		assertEquals((len(2) + len(1)) / 1.389, router.getResultRouteTimeSeconds(), 1e-6);
	}

	/** A vehicle type without access avoids a link, unless it is the destination */
	@Test
	public void avoidsLinksWithoutAccess() throws Exception
	{
		Router router = new Router(map);
		// Buses have no access on link 2, so they go round it.
		assertEquals("1F 6F 5F 7T", route(router, new RoutingParameters(RoutingParameters.VT_BUSES), 1, 7));
		// Link 2 is the destination here, and then the missing bus access doesn't keep buses off
		// it.
		assertEquals("1F 2F", route(router, new RoutingParameters(RoutingParameters.VT_BUSES), 1, 2));
	}

	/** Over a via point each leg goes on in the direction it arrived (no U-turn in admin place 2000), and distances and times add up */
	@Test
	public void routesOverViaPoint() throws Exception
	{
		Router router = new Router(map);
		List<RouteSegment[]> calculated = listen(router);
		// Arriving on 6F, the second leg must go on past N11 because place 2000 bans U-turns. It
		// returns to link 1 through N10 and N00.
		assertEquals("1F 6F 6F 4T 3T 1F", route(router, new RoutingParameters(RoutingParameters.VT_AUTOMOBILES), 1, 6, 1));
		// Link 6 counts once though it appears in both legs; the start link 1 adds nothing.
		double driven = len(6) + len(4) + len(3) + len(1);
		assertEquals(driven, router.getResultRouteDistanceMeter(), 1e-6);
		assertEquals(driven / (60 / 3.6), router.getResultRouteTimeSeconds(), 1e-6);
		// segment times count from the route's start, across the via point
		double[] entered = new double[6];
		for (int i = 0; i < 6; i++)
			entered[i] = calculated.get(0)[i].timeToReachFirstNodeSeconds;
		double v = 60 / 3.6;
		// Start link 1 and the first link 6 both have time 0. The second link 6 and link 4 are
		// both entered at the via point, after len(6) / v.
		assertArrayEquals(new double[] { 0, 0, len(6) / v, len(6) / v, (len(6) + len(4)) / v, (len(6) + len(4) + len(3)) / v }, entered, 1e-6);
	}

	/** A cancelled calculation throws and leaves the router free for the next one */
	@Test
	public void cancelsCalculation() throws Exception
	{
		Router router = new Router(map);
		RoutingParameters p = new RoutingParameters(RoutingParameters.VT_AUTOMOBILES);
		// Cancels from inside the calculation on the first speed query, so the cancel takes effect
		// mid-search.
		p.linkSpeedModifiers.add((line, fc, fromRef, time, speed) -> {
			if (router.isCalculatingRoute())
				router.cancelRouteCalculation();
			return speed;
		});
		assertEquals("Route calculation cancelled", assertThrows(Exception.class, () -> route(router, p, 1, 7)).getMessage());
		assertFalse(router.isCalculatingRoute());
		// Cancelling while no calculation runs throws.
		assertThrows(Exception.class, router::cancelRouteCalculation);
		p.linkSpeedModifiers.clear();
		// With the modifier removed, the same Router and parameters route again, over one-way link
		// 2.
		assertEquals("1F 2F 7F", route(router, p, 1, 7));
	}
}
