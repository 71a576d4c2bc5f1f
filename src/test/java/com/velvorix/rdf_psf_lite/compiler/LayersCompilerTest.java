/*
 * Tests the layer compilers end to end. Each test fills an empty database of one kind (PostgreSQL,
 * MariaDB or SQLite) with RDF-like source tables, runs the compiler that owns a layer, and reads
 * the compiled rows back through the map's loaders. It then compares coordinates in 1e-5 degrees
 * and the fields each loader sets. The helper compile finds the owning compiler and runs its three
 * steps; sql and rows write and commit source data; read and points turn loaded objects into
 * comparable strings. Other tests drive Tesselator's ring building and the feature type selectors
 * directly, without compiling. Each test opens its own Map and closes it in a finally block.
 */
package com.velvorix.rdf_psf_lite.compiler;

import static org.junit.jupiter.api.Assertions.*;

import com.velvorix.rdf_psf_lite.AreaFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.LineFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.PoiFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.ThreeDObjectFeatureTypeSelector;
import com.velvorix.rdf_psf_lite.TestDatabases;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderCityPoi;
import com.velvorix.rdf_psf_lite.map_object.JV_SignAsRealMapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectAddressPoint;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectCartoLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectCartoPolygon;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectNaturalGuidancePoint;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPoi;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPolygon;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectSignpost;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectTransitLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectTransitStop;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.map_object.MapObjectGJVLat;
import com.velvorix.rdf_psf_lite.map_object.XmlPoiObject;
import com.velvorix.rdf_psf_lite.util.Tesselator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

public class LayersCompilerTest
{
	/** Runs the compiler of the layer the way a caller does: compilePrepare, compile, compileFinish */
	static LayersCompiler compile(Map map, String layer, String sourceTable) throws Exception
	{
		// One compiler can own several layers, so the first whose layersToCompile holds the
		// requested layer is run for all of them. Compiling RDFPL_ROAD_GEOM_FC5 this way also
		// fills RDFPL_ROAD_GEOM_FC1 and leaves RDFPL_ROAD_GEOM_FC3 compiled but empty, as the
		// first test checks.
		for (LayersCompiler lc : map.layers.getLayersCompilers())
			if (Arrays.asList(lc.layersToCompile).contains(map.layers.getLayerByTableName(layer)))
			{
				// The value compilePrepare returns for the source table is handed straight to
				// compile, so the two always run as a pair on the same compiler object.
				lc.compile(false, lc.compilePrepare(null, sourceTable));
				// Reached only when compile returned normally; an exception from either earlier
				// step leaves this helper and reaches the test, which several tests expect through
				// assertThrows.
				lc.compileFinish();
				return lc;
			}
		// Reached only when no compiler lists the layer, so a misspelt layer name fails the test
		// instead of compiling nothing.
		throw new AssertionError("No compiler for " + layer);
	}

	static void sql(Map map, String... statements) throws Exception
	{
		// Statements run in the given order, so a table can be created and then filled in the same
		// call, as the insert ... select into src_poi_copy needs.
		for (String s : statements)
			map.sqlUpdate(s);
		// A single commit covers the whole batch of statements.
		map.commit();
	}

	/** Inserts rows of numbers and quoted strings into a table */
	static void rows(Map map, String table, Object[]... rows) throws Exception
	{
		for (Object[] r : rows)
		{
			// Builds the value list for one row: strings are wrapped in single quotes and
			// everything else goes through String.valueOf, so a null becomes the unquoted SQL
			// null; for example { 100, 11, 1, "N" } gives "100, 11, 1, 'N'".
			String v = "";
			for (Object o : r)
				v += (v.isEmpty() ? "" : ", ") + (o instanceof String ? "'" + o + "'" : String.valueOf(o));
			// The insert names no columns, so each row array must list its values in the table's
			// column order and match its column count.
			map.sqlUpdate("insert into " + table + " values (" + v + ")");
		}
		map.commit();
	}

	/** Map objects of the layer in the rectangle, in tile and key order */
	static List<MapDisplayObject> read(Map map, String layer, double lonW, double lonE, double latS, double latN) throws Exception
	{
		List<MapDisplayObject> os = new ArrayList<>();
		// getMapObjects yields one list per tile; flattening its values keeps the order the
		// returned map gives, which is why callers needing a fixed order sort the result
		// themselves.
		for (List<MapObject> tile : map.getMapObjects(map.layers.getLayerByTableName(layer), lonW, lonE, latS, latN, true).values())
			for (MapObject o : tile)
				os.add((MapDisplayObject) o);
		return os;
	}

	/** Compiles the two points of a source table into the layer and reads them back south to north */
	static List<MapDisplayObject> pointsOf(Map map, String layer, String sourceTable) throws Exception
	{
		compile(map, layer, sourceTable);
		// The window 11.5 to 11.6 east and 48.1 to 48.2 north holds both source points,
		// 48.13001/11.57001 and 48.13502/11.57503, of every point table createRdfSource builds.
		List<MapDisplayObject> os = read(map, layer, 11.5, 11.6, 48.1, 48.2);
		// Sorting by the latitude in latLonZ[0] puts the southern point first whatever tile order
		// read returns, so index 0 is the first source row and index 1 the second.
		os.sort((o, q) -> Double.compare(o.latLonZ[0], q.latLonZ[0]));
		// The layer name is the assertion message, so a failure names the point layer that lost or
		// gained objects.
		assertEquals(2, os.size(), layer);
		assertEquals(Arrays.asList("4813001 1157001"), points(os.get(0)), layer);
		assertEquals(Arrays.asList("4813502 1157503"), points(os.get(1)), layer);
		return os;
	}

	/** Points of an object as "lat lon" in 1e-5 degrees */
	static List<String> points(MapDisplayObject o)
	{
		List<String> ps = new ArrayList<>();
		// latLonZ holds a lat, lon, z triple per point; z is skipped, and lat and lon are scaled
		// by 1e5 and rounded, so 48.10625 becomes 4810625, the same integer form the source rows
		// use.
		for (int i = 0; i < o.latLonZ.length; i += 3)
			ps.add(Math.round(o.latLonZ[i] * 1e5) + " " + Math.round(o.latLonZ[i + 1] * 1e5));
		return ps;
	}

	/** Link shapes, faces and POIs in RDF tables; feature types as in DefaultFeatureTypes.txt */
	static void createRdfSource(Map map, String kind) throws Exception
	{
		// Coordinates in the RDF tables are integers in 1e-5 degrees, so 4810000 is 48.1 and
		// 1110000 is 11.1.
		sql(map, "create table rdf_link_geometry (link_id number(10), seq_num number(9), lat number(9), lon number(9))",
				"create table rdf_face_link (face_id number(10), link_id number(10), seq_num number(9), inverted char(1))",
				"create table rdf_location (location_id number(10), lat number(9), lon number(9))",
				"create table rdf_poi_address (poi_id number(10), location_id number(10))",
				"create table rdf_city_poi (poi_id number(10), location_id number(10))",
				// an unbounded char column on PostgreSQL, whose size the driver gives as unlimited
				"create table src_links (link_id number(10), feature_type number(9), long_haul "
						+ (kind.equals("postgresql") ? "bpchar" : "char(1)") + ", name varchar2(100))",
				"create table src_faces (carto_id number(10), face_id number(10), feature_type number(9), name varchar2(100))",
				"create table src_pois (poi_id number(10), feature_type number(9), name varchar2(100), "
						+ "capital_indicator char(1), population number(10))");
		// link 1 crosses the FC5 tile border at lon 11.125; links 11-13 ring face 100
		rows(map, "rdf_link_geometry", new Object[] { 1, 0, 4810000, 1110000 }, new Object[] { 1, 1, 4810500, 1112000 },
				new Object[] { 1, 2, 4811000, 1114000 }, new Object[] { 2, 0, 4820000, 1130000 }, new Object[] { 2, 1, 4825000, 1135000 },
				new Object[] { 11, 0, 4801000, 1101000 }, new Object[] { 11, 1, 4802000, 1101000 }, new Object[] { 11, 2, 4802000, 1102000 },
				new Object[] { 12, 0, 4801000, 1102000 }, new Object[] { 12, 1, 4802000, 1102000 },
				new Object[] { 13, 0, 4801000, 1102000 }, new Object[] { 13, 1, 4801000, 1101000 });
		// Face 100 is ringed by links 11, 12 and 13 in seq_num order. Link 12 is stored from
		// 48.01/11.02 to 48.02/11.02 but marked inverted, so it is walked north to south. The ring
		// then closes as 48.01/11.01, 48.02/11.01, 48.02/11.02, 48.01/11.02, 48.01/11.01, the
		// points the polygon check expects.
		rows(map, "rdf_face_link", new Object[] { 100, 11, 1, "N" }, new Object[] { 100, 12, 2, "Y" }, new Object[] { 100, 13, 3, "N" });
		// Location 7 gives the position of POI 501 through rdf_poi_address, and location 8 that of
		// city POI 502 through rdf_city_poi; both are read back at exactly these coordinates.
		rows(map, "rdf_location", new Object[] { 7, 4804321, 1154321 }, new Object[] { 8, 4813743, 1157549 });
		rows(map, "rdf_poi_address", new Object[] { 501, 7 });
		rows(map, "rdf_city_poi", new Object[] { 502, 8 });
		// Link 1 has feature type 5 and lands in the FC5 layer; link 2 has feature type 1 with
		// long haul Y and lands in FC1. No row has type 3, which leaves FC3 empty.
		rows(map, "src_links", new Object[] { 1, 5, "N", "Side Street" }, new Object[] { 2, 1, "Y", "Motorway" });
		rows(map, "src_faces", new Object[] { 900, 100, 2001, "Pond" });
		// POI 501 with type 4001 goes to RDFPL_POI; POI 502 with type 4100, capital indicator Y
		// and 1500000 inhabitants is read back with the Capital feature type of the city layer.
		rows(map, "src_pois", new Object[] { 501, 4001, "Inn", "N", 0 }, new Object[] { 502, 4100, "Capital", "Y", 1500000 });

		// the display layers of the README's list, each from a table of the columns its loader reads; points by LAT/LON
		// first, so that their id columns stay plain columns; contour 600 crosses lon 11.25, link 1 lon 11.125
		String pt = "lat number(9), lon number(9), feature_type number(9), ";
		sql(map, "create table src_contours (wkt varchar2(4000), feature_type number(9), long_haul char(1), level_m number(6))",
				"create table src_transit (link_id number(10), feature_type number(9), long_haul char(1), line_id number(9), route_id number(9), "
						+ "segment_shift number(3), line_name varchar2(50), company_name varchar2(50), system_name varchar2(50), "
						+ "colour_key varchar2(6), colour_key_dashed varchar2(6), groundlevel char(1), tunnel char(1))",
				"create table src_addresses (" + pt + "address_point_id number(10), name varchar2(50))",
				"create table src_dici (" + pt + "poi_id number(10), name varchar2(50), chain_id number(9))",
				"create table src_xmlpois (" + pt + "poi_id number(10), name varchar2(50), filepath varchar2(100), filepos number(12))",
				"create table src_guidance (" + pt + "asso_id number(10), link_id number(10), name varchar2(50))",
				"create table src_signs (" + pt + "sign_id number(10), zlevel number(9))",
				"create table src_jvs (" + pt + "condition_id number(10), zlevel number(9), jv_file varchar2(100), sar_file varchar2(100))",
				"create table src_gjvs (" + pt + "dp_node_id number(10), originating_link_id number(10), dest_link_id number(10), ramp char(1), "
						+ "bif char(1), ca char(1), filename varchar2(100), side char(1), sign_dest number(10), jv_origin number(10), "
						+ "iso_country_code varchar2(3), gms_svg varchar2(100), gms_template varchar2(100), mdps char(1), mdps_approx char(1), "
						+ "tunnel_origin_link char(1), tunnel_dest_link char(1), origin_bearing varchar2(10), dest_bearing number(5), dp2_node_id number(10))",
				"create table src_stops (" + pt + "stop_id number(10), stop_group_id number(10), stop_name varchar2(50), stop_group_name varchar2(50))");
		// WKT gives lon before lat. The first ring lies within one tile; the second spans 11.24 to
		// 11.26 and is cut at 11.25 into two objects, so three contours come back.
		rows(map, "src_contours", new Object[] { "POLYGON ((11.05 48.05, 11.05 48.06, 11.07 48.06, 11.07 48.05, 11.05 48.05))", 1, "N", 500 },
				new Object[] { "POLYGON ((11.24 48.05, 11.24 48.06, 11.26 48.06, 11.26 48.05, 11.24 48.05))", 1, "N", 600 });
		// Transit rows take their shapes from rdf_link_geometry by link_id: link 1 is cut at
		// 11.125 into two pieces and link 2 stays whole, giving three objects. The null colour
		// keys are written as SQL null.
		rows(map, "src_transit", new Object[] { 1, 1, "N", 7, 70, 2, "U3", "City Transit", "Metro", "FF8800", null, "N", "Y" },
				new Object[] { 2, 1, "N", 8, 80, 0, "16", "City Transit", "Tram", null, "00FF00", "Y", "N" });
		rows(map, "src_addresses", new Object[] { 4813001, 1157001, 1, 9001, "Mill Rd 1" }, new Object[] { 4813502, 1157503, 1, 9002, "Mill Rd 3" });
		rows(map, "src_dici", new Object[] { 4813001, 1157001, 1, 8001, "Depot", 33 }, new Object[] { 4813502, 1157503, 1, 8002, "Yard", 0 });
		rows(map, "src_xmlpois", new Object[] { 4813001, 1157001, 1, 7001, "Museum", "a.xml", 120 },
				new Object[] { 4813502, 1157503, 1, 7002, "Gallery", "b.xml", 4711 });
		rows(map, "src_guidance", new Object[] { 4813001, 1157001, 1, 601, 1, "Red church" }, new Object[] { 4813502, 1157503, 1, 602, 2, "Tower" });
		// The second sign's zlevel 200000 is read back as a z of 2 in latLonZ.
		rows(map, "src_signs", new Object[] { 4813001, 1157001, 1, 501, 0 }, new Object[] { 4813502, 1157503, 1, 502, 200000 });
		rows(map, "src_jvs", new Object[] { 4813001, 1157001, 1, 401, 0, "JV_1.svg", "SAR_1.svg" },
				new Object[] { 4813502, 1157503, 1, 402, 1, "JV_2.svg", null });
		// The first row's dest_bearing 270 comes back as -90.0 and its ramp Y as true;
		// dest_link_id 32 and side R land in the first entry of destinationLinks.
		rows(map, "src_gjvs",
				new Object[] { 4813001, 1157001, 1, 301, 31, 32, "Y", "N", "N", "GJV_1.svg", "R", 33, 31, "DEU", "g1.svg", "TPL_A", "N", "N", "N", "Y", "90", 270, 0 },
				new Object[] { 4813502, 1157503, 1, 302, 34, 35, "N", "Y", "Y", "GJV_2.svg", "L", 36, 34, "AUT", "g2.svg", "TPL_B", "N", "N", "Y", "N", "180", 45, 0 });
		// The second stop has stop group 0 and a null group name; only the first stop's name and
		// group id are checked.
		rows(map, "src_stops", new Object[] { 4813001, 1157001, 1, 201, 20, "Main Station", "Central" },
				new Object[] { 4813502, 1157503, 1, 202, 0, "Park Lane", null });
	}

	/**
	 * RDF-like tables compiled by the shipped compilers, with geometry by LINK_ID, FACE_ID, POI_ID, from WKT
	 * and from LAT/LON, then read back through the loaders with the input coordinates
	 */
	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb", "sqlite" })
	public void compilesSourceTablesIntoLayers(String kind) throws Exception
	{
		Map map = TestDatabases.openEmpty(kind, "rdf_comp_test", true, true);
		try
		{
			createRdfSource(map, kind);

			compile(map, "RDFPL_ROAD_GEOM_FC5", "src_links");
			// The window 11.0 to 11.2 takes both pieces of link 1, the western piece first.
			List<MapDisplayObject> fc5 = read(map, "RDFPL_ROAD_GEOM_FC5", 11.0, 11.2, 48.0, 48.2);
			assertEquals(2, fc5.size());
			// Link 1's last segment runs from 48.105/11.12 to 48.11/11.14, so the border at 11.125
			// lies a quarter of the way along. That gives 48.105 + 0.25 * 0.005 = 48.10625, and
			// both pieces end or start at 4810625 1112500.
			assertEquals(Arrays.asList("4810000 1110000", "4810500 1112000", "4810625 1112500"), points(fc5.get(0)));
			assertEquals(Arrays.asList("4810625 1112500", "4811000 1114000"), points(fc5.get(1)));
			assertEquals(1, ((MapDisplayObjectRoadLink) fc5.get(1)).linkId);
			assertEquals("Side Street", fc5.get(1).name);
			List<MapDisplayObject> fc1 = read(map, "RDFPL_ROAD_GEOM_FC1", 11.2, 11.4, 48.1, 48.3);
			assertEquals(Arrays.asList("4820000 1130000", "4825000 1135000"), points(fc1.get(0)));
			// Display order 60 is the one of the feature type the compiler chose for link 2's type
			// 1 with long haul Y.
			assertEquals(60, fc1.get(0).featureType.displayOrder);
			LayerTileLoader fc3 = map.layers.getLayerByTableName("RDFPL_ROAD_GEOM_FC3");
			// compiled and empty are flags of each layer: FC5 received rows, while FC3 was
			// compiled in the same run without any.
			assertTrue(fc5.get(0).layer.compiled && !fc5.get(0).layer.empty);
			assertTrue(fc3.compiled && fc3.empty);
			// Precision 1 on every database kind, including PostgreSQL where the source column is
			// an unbounded bpchar, means the compiled long_haul column is one character wide.
			try (PreparedStatement s = map.prepareForAnyDB("select long_haul from RDFPL_ROAD_GEOM_FC1");
					ResultSet r = s.executeQuery())
			{
				assertEquals(1, r.getMetaData().getPrecision(1));
				assertTrue(r.next());
				assertEquals("Y", r.getString(1));
			}

			compile(map, "RDFPL_POI", "src_pois");
			// Only POI 501 lies in this window; city POI 502 at 48.13743 is north of 48.1 and is
			// read from its own layer below.
			List<MapDisplayObject> pois = read(map, "RDFPL_POI", 11.5, 11.6, 48.0, 48.1);
			assertEquals(1, pois.size());
			assertEquals(Arrays.asList("4804321 1154321"), points(pois.get(0)));
			assertEquals(501, ((MapDisplayObjectPoi) pois.get(0)).poiId);
			// Nothing was compiled into RDFPL_CITY_POI by name; compiling RDFPL_POI from src_pois
			// filled it too, because one compiler covers both layers.
			List<MapDisplayObject> cities = read(map, "RDFPL_CITY_POI", 11.5, 11.6, 48.1, 48.2);
			assertEquals(Arrays.asList("4813743 1157549"), points(cities.get(0)));
			assertEquals("Capital", cities.get(0).featureType.descr);

			compile(map, "RDFPL_POLYGON_SMALL", "src_faces");
			List<MapDisplayObject> faces = read(map, "RDFPL_POLYGON_SMALL", 11.0, 11.1, 48.0, 48.1);
			assertEquals(1, faces.size());
			assertEquals(100, ((MapDisplayObjectCartoPolygon) faces.get(0)).faceId);
			assertEquals(Arrays.asList("4801000 1101000", "4802000 1101000", "4802000 1102000", "4801000 1102000", "4801000 1101000"),
					points(faces.get(0)));
			// The small pond goes to the small polygon layer only, so the large one is empty.
			assertTrue(map.layers.getLayerByTableName("RDFPL_POLYGON_LARGE").empty);

			// WKT, with the carto and link ids kept as columns
			sql(map, "create table src_carto (wkt varchar2(4000), carto_id number(10), link_id number(10), feature_type number(9), "
					+ "long_haul char(1), name varchar2(100))");
			rows(map, "src_carto", new Object[] { "LINESTRING (11.61 48.21, 11.62 48.22, 11.64 48.215)", 77, 0, 1002, "N", "River" });
			compile(map, "RDFPL_CARTO_LINE", "src_carto");
			List<MapDisplayObject> carto = read(map, "RDFPL_CARTO_LINE", 11.6, 11.7, 48.2, 48.3);
			// The WKT points are read back as lat, lon: for example 11.64 48.215 becomes 4821500
			// 1164000.
			assertEquals(Arrays.asList("4821000 1161000", "4822000 1162000", "4821500 1164000"), points(carto.get(0)));
			assertEquals("River", carto.get(0).name);

			// LAT/LON of a compiled point table compiled again: its tiled_key, lat and lon give way to the new ones
			sql(map, "create table src_poi_copy (lat varchar2(4000), lon varchar2(4000), tiled_key number(20), poi_id number(10), "
					+ "feature_type number(9), name varchar2(100))",
					"insert into src_poi_copy select lat, lon, tiled_key, poi_id, feature_type, name from RDFPL_POI");
			rows(map, "src_poi_copy", new Object[] { "4804400", "1154400", 12345, 503, 4002, "Fuel" });
			// Compiling RDFPL_POI again replaces its earlier content: two objects come back, POI
			// 501 and the new 503, not three.
			compile(map, "RDFPL_POI", "src_poi_copy");
			// Both caches are cleared because RDFPL_POI was read before this compile; otherwise
			// read could return the tiles cached by that earlier read.
			map.layers.clearLayerCaches();
			map.getTileCache().clear();
			pois = read(map, "RDFPL_POI", 11.5, 11.6, 48.0, 48.1);
			assertEquals(2, pois.size());
			assertEquals(Arrays.asList("4804321 1154321"), points(pois.get(0)));
			assertEquals(Arrays.asList("4804400 1154400"), points(pois.get(1)));
			assertEquals("Fuel", pois.get(1).name);

			// the display layers of the README's list, through their compile entries
			compile(map, "RDFPL_ELEVATION_CONTOUR", "src_contours");
			List<MapDisplayObject> contours = read(map, "RDFPL_ELEVATION_CONTOUR", 11.0, 11.5, 48.0, 48.1);
			// Contour 500 stays whole and contour 600 is cut at 11.25, giving three objects; index
			// 2 is the part east of the cut.
			assertEquals(3, contours.size());
			assertEquals(Arrays.asList("4805000 1105000", "4806000 1105000", "4806000 1107000", "4805000 1107000", "4805000 1105000"),
					points(contours.get(0)));
			// The name is the level_m value as text.
			assertEquals("500", contours.get(0).name);
			// The eastern part spans 11.25 to 11.26 and starts at its north-west corner on the
			// cut, not at the ring's first WKT point.
			assertEquals(Arrays.asList("4806000 1125000", "4806000 1126000", "4805000 1126000", "4805000 1125000", "4806000 1125000"),
					points(contours.get(2)));
			assertEquals("600", contours.get(2).name);
			compile(map, "RDFPL_TRANSIT_LINE", "src_transit");
			List<MapDisplayObject> transit = read(map, "RDFPL_TRANSIT_LINE", 11.0, 11.4, 48.0, 48.3);
			assertEquals(3, transit.size());
			// The transit layer is cut at the same border 11.125 as FC5, and its piece starts on
			// the same point 4810625 1112500.
			assertEquals(Arrays.asList("4810625 1112500", "4811000 1114000"), points(transit.get(1)));
			MapDisplayObjectTransitLink u3 = (MapDisplayObjectTransitLink) transit.get(1);
			// segment_shift 2 comes back as the double 2.0, and tunnel Y as the string Y.
			assertEquals("1 7 70 2.0 U3 City Transit Y", u3.m_iLinkId + " " + u3.m_iLineId + " " + u3.m_iRouteId + " " + u3.m_dSegmentShift + " "
					+ u3.m_strLineName + " " + u3.m_strCompanyName + " " + u3.m_strTunnel);
			assertEquals(Arrays.asList("4820000 1130000", "4825000 1135000"), points(transit.get(2)));
			// The name joins system name, line name, line id and route id; the colour keys do not
			// enter it.
			assertEquals("Tram: 16 [Line: 8 Route: 80]", transit.get(2).name);
			// Each pointsOf call compiles one point table and already checks the count and
			// positions; the lines after it check the fields that layer's loader sets.
			List<MapDisplayObject> p = pointsOf(map, "RDFPL_POINT_ADDRESS", "src_addresses");
			assertEquals(9002, ((MapDisplayObjectAddressPoint) p.get(1)).addressPointId);
			assertEquals("Mill Rd 3", p.get(1).name);
			p = pointsOf(map, "RDFPL_DICI_POINT", "src_dici");
			// Chain id 33 and name Depot belong to the southern point, the first source row.
			assertEquals("8001 33 Depot", ((MapDisplayObjectPoi) p.get(0)).poiId + " " + ((MapDisplayObjectPoi) p.get(0)).chainId + " " + p.get(0).name);
			p = pointsOf(map, "RDFPL_XMLPOI_DEFAULT", "src_xmlpois");
			assertEquals("7002 b.xml 4711", ((XmlPoiObject) p.get(1)).poiId + " " + ((XmlPoiObject) p.get(1)).filepath + " "
					+ ((XmlPoiObject) p.get(1)).filePos);
			p = pointsOf(map, "RDFPL_NATURAL_GUIDANCE", "src_guidance");
			assertEquals("602 2 Tower", ((MapDisplayObjectNaturalGuidancePoint) p.get(1)).assoId + " "
					+ ((MapDisplayObjectNaturalGuidancePoint) p.get(1)).linkId + " " + p.get(1).name);
			p = pointsOf(map, "RDFPL_SIGNPOST", "src_signs");
			assertEquals(502, ((MapDisplayObjectSignpost) p.get(1)).signId);
			assertEquals(2, p.get(1).latLonZ[2]);
			p = pointsOf(map, "RDFPL_JUNCTION_VIEW", "src_jvs");
			JV_SignAsRealMapDisplayObject jv = (JV_SignAsRealMapDisplayObject) p.get(0);
			assertEquals("401 JV_1.svg SAR_1.svg", jv.conditionId + " " + jv.jvFileName + " " + jv.sarFileName);
			p = pointsOf(map, "RDFPL_GJV", "src_gjvs");
			MapObjectGJVLat gjv = (MapObjectGJVLat) p.get(0);
			// The string holds, in order: dp_node_id 301, originating link 31, file GJV_1.svg,
			// country DEU, destination link 32, side R, ramp Y as true, and dest_bearing 270 as
			// -90.0.
			assertEquals("301 31 GJV_1.svg DEU 32 R true -90.0", gjv.dp_node_id + " " + gjv.originating_link_id + " " + gjv.gjvFilePath + " "
					+ gjv.iso_country_code + " " + gjv.destinationLinks.get(0).dest_link_id + " " + gjv.destinationLinks.get(0).side + " "
					+ gjv.destinationLinks.get(0).ramp + " " + gjv.destinationLinks.get(0).dest_bearing);
			p = pointsOf(map, "RDFPL_TRANSIT_STOP", "src_stops");
			// The name joins stop_name and stop_group_name of the first stop.
			assertEquals("Station: Main Station [Central]", p.get(0).name);
			assertEquals(20, ((MapDisplayObjectTransitStop) p.get(0)).m_iStopGroupId);
		}
		finally
		{
			// Closing in finally releases the connection even when an assertion fails.
			map.close();
		}
	}

	/** On PostgreSQL a compile naming a missing source table fails with its message, and the same map then compiles */
	@Test
	public void compilesAfterAFailedQuery() throws Exception
	{
		Map map = TestDatabases.openEmpty("postgresql", "rdf_comp_retry", true, true);
		try
		{
			createRdfSource(map, "postgresql");
			// src_poi does not exist, so the compile's query fails and PostgreSQL's message names
			// the relation.
			Exception e = assertThrows(Exception.class, () -> compile(map, "RDFPL_POI", "src_poi"));
			assertTrue(e.getMessage().contains("\"src_poi\" does not exist"), e.getMessage());
			// PostgreSQL refuses further statements in a transaction after one has failed, until
			// it is rolled back. A successful compile on the same map therefore shows the failure
			// did not leave the connection in that state.
			compile(map, "RDFPL_POI", "src_pois");
			assertEquals(501, ((MapDisplayObjectPoi) read(map, "RDFPL_POI", 11.5, 11.6, 48.0, 48.1).get(0)).poiId);
		}
		finally
		{
			map.close();
		}
	}

	/** Rings that Tesselator builds for MapObjectQuery from a carto's links, each as its points */
	static List<List<String>> rings(int[][] links, int[][] nodes) throws Exception
	{
		// One carto link per pair: ids 1, 2, ... in order, ref and non-ref node from the pair, and
		// a straight two-point shape between the nodes' coordinates, which are taken from nodes by
		// node id, so index 0 is unused.
		List<MapDisplayObjectCartoLink> ls = new ArrayList<>();
		for (int[] l : links)
		{
			MapDisplayObjectCartoLink c = new MapDisplayObjectCartoLink();
			c.setLinkId(ls.size() + 1);
			c.setRefNodeId(l[0]);
			c.setNonRefNodeId(l[1]);
			// z is 0 at both ends; coordinates are whole numbers here, so points prints them times
			// 1e5, for example 10 as 1000000.
			c.latLonZ = new double[] { nodes[l[0]][0], nodes[l[0]][1], 0, nodes[l[1]][0], nodes[l[1]][1], 0 };
			ls.add(c);
		}
		List<List<MapDisplayObject>> polygons = new ArrayList<>();
		// The preemptive timeout fails the test after 20 seconds if the walk over the links does
		// not end, instead of hanging the run.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Tesselator.createPolygonOutOfUnsortedLinks(ls, polygons));
		List<List<String>> rings = new ArrayList<>();
		for (List<MapDisplayObject> p : polygons)
		{
			List<String> ring = new ArrayList<>();
			// A ring's strings are the two points of each of its links in walk order, so a node
			// shared by two consecutive links appears twice in a row.
			for (MapDisplayObject o : p)
				ring.addAll(points(o));
			rings.add(ring);
		}
		return rings;
	}

	/**
	 * A carto's rings from its links: a square 1-2-3-4 with a triangle 3-5-6 on its corner node 3 gives the same
	 * rings whichever way its link 2-3 runs; a triangle that the walk enters at node 3 is walked once, and the ring closes
	 */
	@Test
	public void buildsCartoRingsFromLinks() throws Exception
	{
		// Node coordinates by node id: in ne, nodes 5 and 6 put the triangle beyond the square's
		// corner 3 at 10/10; in nw they sit at 30/-10 and 20/-10 instead.
		int[][] ne = { null, { 0, 0 }, { 0, 10 }, { 10, 10 }, { 10, 0 }, { 20, 10 }, { 20, 20 } };
		int[][] nw = { null, { 0, 0 }, { 0, 10 }, { 10, 10 }, { 10, 0 }, { 30, -10 }, { 20, -10 } };
		// Seven links: the square 1-2-3-4 and the triangle 3-5-6, each written as ref node to
		// non-ref node.
		List<List<String>> rings = rings(new int[][] { { 1, 2 }, { 2, 3 }, { 3, 4 }, { 4, 1 }, { 3, 5 }, { 5, 6 }, { 6, 3 } }, ne);
		assertEquals(2, rings.size());
		// Reversing link 2-3 to 3-2 must give the very same rings, in the same order and
		// direction.
		assertEquals(rings, rings(new int[][] { { 1, 2 }, { 3, 2 }, { 3, 4 }, { 4, 1 }, { 3, 5 }, { 5, 6 }, { 6, 3 } }, ne));
		// With nw, one ring of seven links comes back as 14 strings: 1-2-3, then the triangle
		// 3-5-6-3, then 3-4-1. The walk enters the triangle at node 3 and returns there before
		// finishing the square.
		assertEquals(Arrays.asList(Arrays.asList("0 0", "0 1000000", "0 1000000", "1000000 1000000", "1000000 1000000", "3000000 -1000000",
				"3000000 -1000000", "2000000 -1000000", "2000000 -1000000", "1000000 1000000", "1000000 1000000", "1000000 0", "1000000 0", "0 0")),
				rings(new int[][] { { 1, 2 }, { 2, 3 }, { 3, 4 }, { 4, 1 }, { 3, 5 }, { 5, 6 }, { 6, 3 } }, nw));
	}

	/**
	 * The LDM column chain: links whose geometry is WKT in LDM_LINK, and a multipolygon in LDM_WKT of two polygons with
	 * a hole each, read back through the loaders' LDM queries
	 */
	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb", "sqlite" })
	public void compilesLdmLinks(String kind) throws Exception
	{
		// The source tables are written through a first map, which is then closed; the database is
		// reopened with new Map, after which getDbIsLdm must report true.
		Map map = TestDatabases.openEmpty(kind, "rdf_comp_ldm", false, false);
		sql(map, "create table LDM_LINK (link_id number(10), geometry varchar2(4000))",
				"create table src_ldm_links (link_id number(10), feature_type number(9), long_haul char(1), name varchar2(100))",
				"create table src_ldm_areas (ldm_wkt varchar2(4000), ldm_carto_id number(10), feature_type number(9), name varchar2(100))");
		rows(map, "LDM_LINK", new Object[] { 5, "LINESTRING (11.51 48.11, 11.52 48.115)" });
		rows(map, "src_ldm_links", new Object[] { 5, 4, "N", "Lane" });
		// Two polygons of one multipolygon, each with a square hole; WKT lists lon before lat.
		rows(map, "src_ldm_areas", new Object[] { "MULTIPOLYGON (((11.51 48.104, 11.514 48.104, 11.514 48.1, 11.51 48.1, 11.51 48.104), "
				+ "(11.511 48.103, 11.511 48.102, 11.512 48.102, 11.512 48.103, 11.511 48.103)), ((11.516 48.11, 11.528 48.11, "
				+ "11.528 48.1, 11.516 48.1, 11.516 48.11), (11.52 48.106, 11.52 48.104, 11.524 48.104, 11.524 48.106, 11.52 48.106)))",
				7, 2001, "Lakes" });
		map.close();
		map = new Map(TestDatabases.url(kind, "rdf_comp_ldm"), TestDatabases.user(kind), TestDatabases.pass(kind), true, true);
		try
		{
			assertTrue(map.getDbIsLdm());
			compile(map, "RDFPL_ROAD_GEOM_FC4", "src_ldm_links");
			// The stored shape runs from 11.51/48.11 to 11.52/48.115.
			List<MapDisplayObject> fc4 = read(map, "RDFPL_ROAD_GEOM_FC4", 11.5, 11.6, 48.1, 48.2);
			// LDM objects come out reversed (MapObjectQuery.readNext)
			assertEquals(Arrays.asList("4811500 1152000", "4811000 1151000"), points(fc4.get(0)));
			assertEquals(5, ((MapDisplayObjectRoadLink) fc4.get(0)).linkId);
			// each polygon an object of its own, its hole joined to its outer ring
			compile(map, "RDFPL_POLYGON_SMALL", "src_ldm_areas");
			List<MapDisplayObject> lakes = read(map, "RDFPL_POLYGON_SMALL", 11.5, 11.6, 48.1, 48.2);
			assertEquals(2, lakes.size());
			// The first lake: the outer ring's first point 48.104/11.51, then the whole hole from
			// 48.103/11.511 back to itself, then the same outer point again and the rest of the
			// outer ring. That makes 11 points: five of the outer ring, five of the hole and the
			// repeated outer start.
			assertEquals(Arrays.asList("4810400 1151000", "4810300 1151100", "4810200 1151100", "4810200 1151200", "4810300 1151200",
					"4810300 1151100", "4810400 1151000", "4810400 1151400", "4810000 1151400", "4810000 1151000", "4810400 1151000"),
					points(lakes.get(0)));
			// The second lake follows the same pattern, bridging from its outer start 48.11/11.516
			// to its hole's first point 48.106/11.52.
			assertEquals(Arrays.asList("4811000 1151600", "4810600 1152000", "4810400 1152000", "4810400 1152400", "4810600 1152400",
					"4810600 1152000", "4811000 1151600", "4811000 1152800", "4810000 1152800", "4810000 1151600", "4811000 1151600"),
					points(lakes.get(1)));
		}
		finally
		{
			map.close();
		}
	}

	/**
	 * Areas from a carto's links, from a zone's links more than half a degree from its centre, and a lake of about a
	 * degree with two islands, whose tunnels do not cross
	 */
	@Test
	public void compilesCartoLinksZonesAndWideLakes() throws Exception
	{
		Map map = TestDatabases.openEmpty("postgresql", "rdf_comp_areas", true, true);
		try
		{
			// rdf_link_geometry carries a z_coord column in this test, set to 0 on every row.
			sql(map, "create table rdf_link_geometry (link_id number(10), seq_num number(9), lat number(9), lon number(9), z_coord number(9))",
					"create table rdf_face_link (face_id number(10), link_id number(10), seq_num number(9), inverted char(1))",
					"create table rdf_carto_face (carto_id number(10), face_id number(10))",
					"create table rdf_carto_link (carto_id number(10), link_id number(10))",
					"create table rdf_link (link_id number(10), ref_node_id number(10), nonref_node_id number(10))",
					"create table rdf_zone (zone_id number(10), zone_type varchar2(2))",
					"create table rdf_link_zone (zone_id number(10), link_id number(10))",
					"create table src_cartos (carto_id number(10), building_id number(10), feature_type number(9), height number(6), "
							+ "name varchar2(100))",
					"create table src_zones (zone_id number(10), carto_id number(10), face_id number(10), feature_type number(9), "
							+ "name varchar2(100))",
					"create table src_lakes (wkt varchar2(4000), carto_id number(10), face_id number(10), feature_type number(9), "
							+ "name varchar2(100))");
			// carto 40 without faces: links 1-3 ring nodes 1, 2, 3; zone 49: the corners of 11.0-12.2/48.0-49.2, and
			// points half way to its centre
			rows(map, "rdf_link_geometry", new Object[] { 1, 0, 4810000, 1110000, 0 }, new Object[] { 1, 1, 4811000, 1110000, 0 },
					new Object[] { 2, 0, 4811000, 1110000, 0 }, new Object[] { 2, 1, 4811000, 1111000, 0 },
					new Object[] { 3, 0, 4811000, 1111000, 0 }, new Object[] { 3, 1, 4810000, 1110000, 0 });
			// Link 4 of zone 49 as lat, lon pairs: the four corners of 48.0 to 49.2 by 11.0 to
			// 12.2, then four points at 48.3 or 48.9 and 11.3 or 11.9, half way from the corners
			// to the centre 48.6/11.6.
			int[] zone = { 4800000, 1100000, 4800000, 1220000, 4920000, 1220000, 4920000, 1100000, 4830000, 1130000, 4830000, 1190000,
					4890000, 1190000, 4890000, 1130000 };
			// One row per pair, with seq_num equal to the pair's index into zone (0, 2, 4 up to
			// 14), which keeps the points in order.
			for (int i = 0; i < zone.length; i += 2)
				rows(map, "rdf_link_geometry", new Object[] { 4, i, zone[i], zone[i + 1], 0 });
			// Carto 40 has no rdf_carto_face rows, so its area comes only from links 1, 2 and 3;
			// the node ids in rdf_link chain them as 1-2, 2-3, 3-1.
			rows(map, "rdf_carto_link", new Object[] { 40, 1 }, new Object[] { 40, 2 }, new Object[] { 40, 3 });
			rows(map, "rdf_link", new Object[] { 1, 1, 2 }, new Object[] { 2, 2, 3 }, new Object[] { 3, 3, 1 });
			rows(map, "rdf_zone", new Object[] { 49, "DA" });
			rows(map, "rdf_link_zone", new Object[] { 49, 4 });
			rows(map, "src_cartos", new Object[] { 40, 400, 3001, 12, "Hall" });
			rows(map, "src_zones", new Object[] { 49, 0, 0, 2002, "Zone" });
			// The lake is about a degree square with two rectangular islands: the upper one from
			// 48.4344 to 48.49874 north, the lower one from 48.28685 to 48.33893.
			rows(map, "src_lakes", new Object[] { "POLYGON ((11.005 48.995, 11.995 48.995, 11.995 48.005, 11.005 48.005, 11.005 48.995), "
					+ "(11.23238 48.49874, 11.23238 48.4344, 11.38696 48.4344, 11.38696 48.49874, 11.23238 48.49874), "
					+ "(11.23312 48.33893, 11.23312 48.28685, 11.56666 48.28685, 11.56666 48.33893, 11.23312 48.33893))", 0, 0, 2001, "Lake" });

			compile(map, "RDFPL_BUILDING", "src_cartos");
			List<MapDisplayObject> hall = read(map, "RDFPL_BUILDING", 11.0, 11.2, 48.0, 48.2);
			// The hall ring closes on its first point, and each node shared by two links appears
			// once.
			assertEquals(Arrays.asList("4810000 1110000", "4811000 1110000", "4811000 1111000", "4810000 1110000"), points(hall.get(0)));
			assertEquals("Hall", hall.get(0).name);

			// the zone spans its corners, the points half way in lie inside
			compile(map, "RDFPL_POLYGON_LARGE", "src_zones");
			List<String> zonePoints = new ArrayList<>();
			// The window 10.9 to 12.3 by 47.9 to 49.3 surrounds the whole zone, so all its parts
			// are read whatever tiles they fall in.
			for (MapDisplayObject o : read(map, "RDFPL_POLYGON_LARGE", 10.9, 12.3, 47.9, 49.3))
				zonePoints.addAll(points(o));
			assertTrue(zonePoints.containsAll(Arrays.asList("4800000 1100000", "4800000 1220000", "4920000 1220000", "4920000 1100000")),
					zonePoints.toString());

			// the lower island is joined to the upper one, as a tunnel to the lake's corner would cross the upper one's
			compile(map, "RDFPL_POLYGON_LARGE", "src_lakes");
			// RDFPL_POLYGON_LARGE was read after the zone compile, so its cached tiles are dropped
			// before the lake is read.
			map.layers.clearLayerCaches();
			map.getTileCache().clear();
			// The lake ring walks the outer corners from 48.995/11.005 to 48.005/11.005, then
			// bridges to the upper island at 48.4344/11.23238 and walks one edge to
			// 48.4344/11.38696. From there it bridges to the lower island at 48.33893/11.23312 and
			// walks it round. It then returns to 48.4344/11.38696, finishes the upper island and
			// goes back over the first bridge to the outer ring.
			assertEquals(Arrays.asList("4899500 1100500", "4899500 1199500", "4800500 1199500", "4800500 1100500", "4843440 1123238",
					"4843440 1138696", "4833893 1123312", "4828685 1123312", "4828685 1156666", "4833893 1156666", "4833893 1123312",
					"4843440 1138696", "4849874 1138696", "4849874 1123238", "4843440 1123238", "4800500 1100500", "4899500 1100500"),
					points(read(map, "RDFPL_POLYGON_LARGE", 11.0, 12.0, 48.0, 49.0).get(0)));
		}
		finally
		{
			map.close();
		}
	}

	/** Lines and polygons are cut at tile borders, each piece inside its tile; long coordinate strings are split */
	@Test
	public void tilesAtBordersAndSplitsLongStrings() throws Exception
	{
		Map map = TestDatabases.openEmpty("postgresql", "rdf_comp_rules", true, true);
		try
		{
			sql(map, "create table rdf_link_geometry (link_id number(10), seq_num number(9), lat number(9), lon number(9))",
					"create table rdf_face_link (face_id number(10), link_id number(10), seq_num number(9), inverted char(1))",
					"create table src_links (link_id number(10), feature_type number(9), long_haul char(1), name varchar2(100))",
					"create table src_faces (carto_id number(10), face_id number(10), feature_type number(9), name varchar2(100))");
			// link 1 crosses lat 48.125, lon 11.125 and lat 48.25 (FC5 tiles are 0.125 degrees); link 2 has 2000
			// shape points in one tile; link 3 rings face 10 around the tile corner 48.125/11.125
			List<String> zigzag = new ArrayList<>();
			// Shape rows are queued on one statement and sent by a single executeBatch, which
			// covers link 2's 2000 rows.
			try (PreparedStatement s = map.prepareForAnyDB("insert into rdf_link_geometry values (?, ?, ?, ?)"))
			{
				// Link 1 runs straight from 48.1/11.1 to 48.3/11.2; link 3 is the square 48.12 to
				// 48.13 by 11.12 to 11.13, closing on its first point.
				int[][] shapes = { { 1, 0, 4810000, 1110000 }, { 1, 1, 4830000, 1120000 }, { 3, 0, 4812000, 1112000 },
						{ 3, 1, 4813000, 1112000 }, { 3, 2, 4813000, 1113000 }, { 3, 3, 4812000, 1113000 }, { 3, 4, 4812000, 1112000 } };
				for (int[] p : shapes)
					addRow(s, p);
				for (int i = 0; i < 2000; i++)
				{
					// Link 2's points step 5e-5 degrees east, from 11.0 to 11.09995, and alternate
					// between 48.01 and 48.01013 north, so no three consecutive points lie on one
					// straight line. All of them fall inside the FC5 tile from 11.0 to 11.125.
					addRow(s, new int[] { 2, i, 4801000 + i % 2 * 13, 1100000 + 5 * i });
					// zigzag keeps the expected strings in the same form that points produces.
					zigzag.add((4801000 + i % 2 * 13) + " " + (1100000 + 5 * i));
				}
				s.executeBatch();
			}
			rows(map, "rdf_face_link", new Object[] { 10, 3, 1, "N" });
			rows(map, "src_links", new Object[] { 1, 5, "N", "Diagonal" }, new Object[] { 2, 5, "N", "Zigzag" });
			rows(map, "src_faces", new Object[] { 900, 10, 2001, "Pond" });
			compile(map, "RDFPL_ROAD_GEOM_FC5", "src_links");
			compile(map, "RDFPL_POLYGON_SMALL", "src_faces");

			List<String> diagonal = new ArrayList<>(), joined = new ArrayList<>();
			List<MapDisplayObject> zigzagParts = new ArrayList<>();
			// The window 11.0 to 11.3 by 48.0 to 48.3 covers every FC5 tile both links touch.
			for (MapDisplayObject o : read(map, "RDFPL_ROAD_GEOM_FC5", 11.0, 11.3, 48.0, 48.3))
			{
				// Every piece, whether cut at a border or split for length, must stay within its
				// own tile.
				assertInsideTile(o);
				if (((MapDisplayObjectRoadLink) o).linkId == 1)
					diagonal.addAll(points(o));
				else
					zigzagParts.add(o);
			}
			// The diagonal's pieces may arrive in any tile order; sorting the point strings, all
			// of equal length, orders them by latitude.
			Collections.sort(diagonal);
			// the parts of the cut line, west to east, share their end points
			zigzagParts.sort((p, q) -> Double.compare(p.latLonZ[1], q.latLonZ[1]));
			// Consecutive equal strings are dropped, so a point shared by the end of one part and
			// the start of the next counts once.
			for (MapDisplayObject o : zigzagParts)
				for (String p : points(o))
					if (joined.isEmpty() || !joined.get(joined.size() - 1).equals(p))
						joined.add(p);
			// The diagonal, lon = 11.1 + (lat - 48.1) / 2, crosses lat 48.125 at lon 11.1125, lon
			// 11.125 at lat 48.15, and lat 48.25 at lon 11.175. The four pieces share these three
			// points, so each appears twice between the two ends.
			assertEquals(Arrays.asList("4810000 1110000", "4812500 1111250", "4812500 1111250", "4815000 1112500", "4815000 1112500",
					"4825000 1117500", "4825000 1117500", "4830000 1120000"), diagonal);
			// besides the shape points, only the point where the line was cut in the middle
			assertEquals(zigzag.size() + zigzagParts.size() - 1, joined.size());
			// Once the added cut points are removed, what remains must be exactly the 2000 shape
			// points in their original order.
			joined.retainAll(zigzag);
			assertTrue(zigzag.equals(joined), zigzagParts.size() + " parts, " + joined.size() + " points");
			// The compiled rows of link 2 are read raw: lat and lon are text columns of at most
			// 4000 characters each, and more than one row shows the 2000 points were spread over
			// several rows.
			int nRows = 0;
			try (PreparedStatement s = map.prepareForAnyDB("select lat, lon from RDFPL_ROAD_GEOM_FC5 where link_id = 2");
					ResultSet r = s.executeQuery())
			{
				for (; r.next(); nRows++)
					assertTrue(r.getString(1).length() <= 4000 && r.getString(2).length() <= 4000);
			}
			assertTrue(nRows > 1, "rows " + nRows);

			// Face 10's square is centred on the tile corner 48.125/11.125, so it is cut into four
			// quarters, one per tile.
			List<MapDisplayObject> quarters = read(map, "RDFPL_POLYGON_SMALL", 11.1, 11.2, 48.1, 48.2);
			assertEquals(4, quarters.size());
			for (MapDisplayObject o : quarters)
			{
				assertInsideTile(o);
				// Shoelace sum over the ring's edges, (lon_i - lon_i+1) * (lat_i + lat_i+1) / 2.
				// Its sign follows the ring's direction, so the absolute value is compared with
				// 0.005 * 0.005 = 2.5e-5 square degrees, the size of one quarter.
				double area = 0;
				for (int i = 0; i + 3 < o.latLonZ.length; i += 3)
					area += (o.latLonZ[i + 1] - o.latLonZ[i + 4]) * (o.latLonZ[i] + o.latLonZ[i + 3]) / 2;
				assertEquals(0.005 * 0.005, Math.abs(area), 1e-10);
				// two of the four edges of each closed quarter lie on the cut
				boolean[] cut = ((MapDisplayObjectPolygon) o).pointStartsAnInvisibleLine;
				// The last flag belongs to the closing point, which starts no edge, so the loop
				// leaves it out of the count.
				int cutEdges = 0;
				for (int i = 0; i + 1 < cut.length; i++)
					cutEdges += cut[i] ? 1 : 0;
				assertEquals(2, cutEdges, points(o).toString());
			}

			// Feature type 9 matches none of the road layers' types, so the compile fails with a
			// message naming it.
			sql(map, "create table src_unknown (link_id number(10), feature_type number(9), long_haul char(1), name varchar2(100))");
			rows(map, "src_unknown", new Object[] { 1, 9, "N", "Nowhere" });
			Exception e = assertThrows(Exception.class, () -> compile(map, "RDFPL_ROAD_GEOM_FC5", "src_unknown"));
			assertTrue(e.getMessage().contains("Undefined feature type 9"), e.getMessage());
		}
		finally
		{
			map.close();
		}
	}

	/**
	 * Binds each value as an int parameter, numbered from 1, and queues the row; the caller sends
	 * the batch.
	 */
	static void addRow(PreparedStatement s, int[] values) throws Exception
	{
		for (int i = 0; i < values.length; i++)
			s.setInt(i + 1, values[i]);
		s.addBatch();
	}

	static void assertInsideTile(MapDisplayObject o)
	{
		// The tile comes from the object's tiledKey. The one size from getTileSizeY bounds both
		// latitude and longitude, and 1e-9 of slack lets points lying exactly on a border, such as
		// cut points, pass.
		long tile = o.layer.getTileIdFromTileKey(o.tiledKey);
		double s = o.layer.getTileBorderSouth(tile), w = o.layer.getTileBorderWest(tile), size = o.layer.getTileSizeY();
		for (int i = 0; i < o.latLonZ.length; i += 3)
			assertTrue(o.latLonZ[i] >= s - 1e-9 && o.latLonZ[i] <= s + size + 1e-9 && o.latLonZ[i + 1] >= w - 1e-9
					&& o.latLonZ[i + 1] <= w + size + 1e-9, o.layer.tableName + " " + points(o));
	}

	/**
	 * The selectors choose by long haul, capital and population class, and area size class, and reject
	 * what fits no feature type
	 */
	@Test
	public void selectorsChooseFeatureTypes() throws Exception
	{
		Map map = TestDatabases.openEmpty("sqlite", "rdf_comp_selectors", true, false);
		try
		{
			// Every layer whose table name starts with RDFPL_ROAD_GEOM_FC is given to the line
			// selector, so it sees all of their feature types.
			LayerTileLoader[] roads = map.layers.getLayerByTableNamePrefix("RDFPL_ROAD_GEOM_FC");
			// One object with no column names serves every selector call; the area checks below
			// add points to it, so those calls see a growing shape.
			CompilableMapObject o = new CompilableMapObject(new String[0]);
			String[] lh = { "LINK_ID", "LONG_HAUL" };
			LineFeatureTypeSelector line = new LineFeatureTypeSelector(roads);
			// Feature type 3 picks the long haul or the plain FC3 type from the LONG_HAUL value.
			// Without that column, or for type 4001, which no road layer defines, the selector
			// throws.
			assertEquals("Long haul road FC3", line.selectFeatureType(o, 3, lh, new String[] { "7", "Y" }).descr);
			assertEquals("Road FC3", line.selectFeatureType(o, 3, lh, new String[] { "7", "N" }).descr);
			assertThrows(Exception.class, () -> line.selectFeatureType(o, 3, new String[] { "LINK_ID" }, new String[] { "7" }));
			assertThrows(Exception.class, () -> line.selectFeatureType(o, 4001, lh, new String[] { "7", "N" }));

			LayerTileLoaderCityPoi cities = new LayerTileLoaderCityPoi();
			// A city layer built in memory: the three FeatureTypes share number 4100 and differ in
			// their boolean and two bounds (0 to 49, 50 to -1, and -1 to -1), which the assertions
			// below match to Town, City and Capital.
			cities.init(map, "CITIES", 180, 16, 8, 0, 100000, "Cities", null);
			cities.addFeatureType(new FeatureType(4100, false, 0, 49, cities, 1, "Town", null, null, null, null));
			cities.addFeatureType(new FeatureType(4100, false, 50, -1, cities, 2, "City", null, null, null, null));
			cities.addFeatureType(new FeatureType(4100, true, -1, -1, cities, 3, "Capital", null, null, null, null));
			PoiFeatureTypeSelector poi = new PoiFeatureTypeSelector(new LayerTileLoader[] { cities });
			String[] cp = { "CAPITAL_INDICATOR", "POPULATION" };
			// classes are tenths of the population's power of ten: 89000 gives 49, 90000 gives 50
			assertEquals("Town", poi.selectFeatureType(o, 4100, cp, new String[] { "N", "89000" }).descr);
			assertEquals("City", poi.selectFeatureType(o, 4100, cp, new String[] { "N", "90000" }).descr);
			// With both values null, the selector falls to Town.
			assertEquals("Town", poi.selectFeatureType(o, 4100, cp, new String[] { null, null }).descr);
			// Capital indicator Y picks Capital even for 5000 inhabitants, a population that with
			// N would give Town.
			assertEquals("Capital", poi.selectFeatureType(o, 4100, cp, new String[] { "Y", "5000" }).descr);
			// 4101 has no feature type in this layer.
			assertThrows(Exception.class, () -> poi.selectFeatureType(o, 4101, cp, new String[] { "N", "5000" }));

			AreaFeatureTypeSelector area = new AreaFeatureTypeSelector(new LayerTileLoader[] {
					map.layers.getLayerByTableName("RDFPL_POLYGON_LARGE"), map.layers.getLayerByTableName("RDFPL_POLYGON_SMALL") });
			// The first two points span 1999 units in the first coordinate and 1000 in the second,
			// which selects the small layer. The third point at 1102000 widens the first span to
			// 2000 and moves the choice to the large layer.
			o.add(1100000, 4800000, 0, true, false, 0);
			o.add(1101999, 4801000, 0, true, false, 0);
			assertEquals("RDFPL_POLYGON_SMALL", area.selectFeatureType(o, 2002, null, null).layer.tableName);
			o.add(1102000, 4800000, 0, true, false, 0);
			assertEquals("RDFPL_POLYGON_LARGE", area.selectFeatureType(o, 2002, null, null).layer.tableName);
			// 3001 belongs to neither of the two polygon layers.
			assertThrows(Exception.class, () -> area.selectFeatureType(o, 3001, null, null));

			ThreeDObjectFeatureTypeSelector threeD = new ThreeDObjectFeatureTypeSelector(
					map.layers.getLayerByTableNamePrefix("RDFPL_LANDMARK"));
			// Among the landmark layers, feature type 5001 is accepted with NATIONAL_IMPORTANCE N
			// and rejected with Y.
			assertEquals(5001, threeD.selectFeatureType(o, 5001, new String[] { "NATIONAL_IMPORTANCE" }, new String[] { "N" }).featureTypeNum);
			assertThrows(Exception.class, () -> threeD.selectFeatureType(o, 5001, new String[] { "NATIONAL_IMPORTANCE" }, new String[] { "Y" }));
		}
		finally
		{
			map.close();
		}
	}

	/**
	 * On MariaDB, whose rows pass through a result file, a name with a tab, line breaks and a backslash and a
	 * DECIMAL value come back as stored; a compile that fails in its read loop leaves autocommit on
	 */
	@Test
	public void compilesTextAndDecimalValuesAndEndsFailedCompile() throws Exception
	{
		Map map = TestDatabases.openEmpty("mariadb", "rdf_comp_values", true, true);
		try
		{
			sql(map, "create table src_dici (lat number(9), lon number(9), feature_type number(9), poi_id number(10), name varchar2(50), "
					+ "chain_id number, population number)");
			// The name is bound as a parameter, so the tab, carriage return, line feed and the
			// backslash followed by t reach the table unchanged; chain_id and population are
			// declared without precision.
			try (PreparedStatement s = map.prepareForAnyDB("insert into src_dici values (4813001, 1157001, 1, 8001, ?, 33, 5000)"))
			{
				s.setString(1, "Depot\tNorth\r\nGate \\t");
				s.executeUpdate();
			}
			map.commit();
			compile(map, "RDFPL_DICI_POINT", "src_dici");
			MapDisplayObjectPoi p = (MapDisplayObjectPoi) read(map, "RDFPL_DICI_POINT", 11.5, 11.6, 48.1, 48.2).get(0);
			// The literal backslash and t must stay two characters after the compile, and 33 must
			// come back without a fraction.
			assertEquals("Depot\tNorth\r\nGate \\t 33", p.name + " " + p.chainId);

			// Feature type 9 matches no type of the DICI layer, so the next compile fails once it
			// reads the row.
			sql(map, "update src_dici set feature_type = 9");
			assertThrows(Exception.class, () -> compile(map, "RDFPL_DICI_POINT", "src_dici"));
			// After that failure the connection must be back in autocommit mode.
			assertTrue(map.getDatabaseConnection().getAutoCommit());
		}
		finally
		{
			map.close();
		}
	}
}
