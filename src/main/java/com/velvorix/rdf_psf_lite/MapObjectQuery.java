/*
 * Turns the rows of one SQL query into map objects that carry coordinates, attributes and a
 * feature type. The constructor executes the query, and readResultSetMetaData picks out the
 * grouping, height, ring and geometry-source columns by name and settles on one id type. Each
 * readNext call gathers consecutive rows that share a LINE_NUM, FACE_NUM or POLYGON_ID value into
 * the shared currentMapObject. It takes each row's coordinates either straight from the row
 * (lat/lon, bounding box, WKT, degree arrays, SDO) or through lookup statements, prepared on first
 * use and keyed by link, face, carto, POI, node, strand, lane, zone or other ids. The lookups fill
 * the shared coordBuf and copy out what they read; geometry columns can then be hidden from the
 * attributes, and polygons get their holes cut or, for LDM databases, are split by ring. The
 * cursor, buffer and current object are shared, so calls on one instance must run one after
 * another.
 */
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectCartoLink;
import com.velvorix.rdf_psf_lite.util.SdoSpatialRefSystemWgs84;
import com.velvorix.rdf_psf_lite.util.Tesselator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import oracle.sdoapi.OraSpatialManager;
import oracle.sdoapi.adapter.GeometryAdapter;
import oracle.sdoapi.geom.CurveString;
import oracle.sdoapi.geom.Geometry;
import oracle.sdoapi.geom.GeometryCollection;
import oracle.sdoapi.geom.LineString;
import oracle.sdoapi.geom.MultiLineString;
import oracle.sdoapi.geom.MultiPolygon;
import oracle.sdoapi.geom.Point;
import oracle.sdoapi.geom.Polygon;
import oracle.sql.STRUCT;

import org.apache.log4j.Logger;

/**
 * An instance serves one query, from construction until readNext returns null or cancel is called;
 * the query text is set only in the constructor.
 */
public class MapObjectQuery implements MapObjectQueryInterface {
	/**
	 * Codes for how a row's geometry is found; readResultSetMetaData picks one from the column
	 * names and readNext switches on it. ID_TYPE_STILL_UNKNOWN means no geometry column was
	 * recognised, and rows then yield objects with no points.
	 */
	private static final int ID_TYPE_STILL_UNKNOWN =-1,
			ID_TYPE_POINT_LAT_LON = 5, ID_TYPE_BOUNDING_BOX_LAT_LON = 6,
			ID_TYPE_ORACLE_SDO = 9, ID_TYPE_WKT = 10, ID_TYPE_LINK_ID = 11,
			ID_TYPE_POI_ID = 12, ID_TYPE_FACE_ID = 13, ID_TYPE_CARTO_ID = 14,
			ID_TYPE_ADMIN_PLACE_ID = 15, ID_TYPE_NODE_ID = 16,
			ID_TYPE_STRAND_ID = 17, ID_TYPE_CONDITION_ID = 18,
			ID_TYPE_SIGN_ID = 19, ID_TYPE_ZONE_ID = 20,
			ID_TYPE_LANE_NAV_STRAND_ID = 21, ID_TYPE_LANE_ID = 22,
			ID_TYPE_BUILDING_ID = 23, ID_TYPE_FEATURE_POINT_ID = 24,
			ID_TYPE_POINT_ADDRESS_ID = 25,ID_TYPE_LAT_LON_DEGREE=26,
			ID_TYPE_LAT_LON_DEGREE_ARRAY=27,ID_TYPE_LAT_LON_Z_DEGREE_ARRAY=28;

	
	//LDM Id types
	private static final int ID_TYPE_LDM_POI_ID = 100, ID_TYPE_LDM_CARTO_ID = 101,
			ID_TYPE_LDM_PLACE_ID = 102, ID_TYPE_LDM_WKT = 103, ID_TYPE_LDM_SDO = 104,
			ID_TYPE_LDM_LINK_ID = 105,ID_TYPE_LDM_POINT_LAT_LON = 106,
			ID_TYPE_LDM_NODE_ID = 107,ID_TYPE_LDM_BOUNDING_BOX_LAT_LON = 108;

	/**
	 * Capacity of coordBuf in ints, not points: coordinate pairs take two slots and building
	 * triples three, so a lookup can return at most 500,000 pairs; a larger result ends in an
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int MAX_SHAPES_PER_LINE = 1_000_000;
	/**
	 * Scale between degrees and the integer coordinate units used for all points, e.g. 10.5
	 * degrees becomes 1,050,000 and 1,050,000 units divide back to 10.5.
	 */
	private static final double DEGREE_TO_NTU = 100_000d;
	/**
	 * WKT type prefixes, compared against the upper-cased, space-normalised text in
	 * readGeometryFromId; the Z forms are tested first because "LINESTRING Z" and "POINT Z" also
	 * start with the shorter names.
	 */
	private static final String 
	    MULTIPOLYGON = "MULTIPOLYGON", POLYGON = "POLYGON",
			POINT = "POINT", POINT_Z = "POINT Z", LINESTRING = "LINESTRING", 
			LINESTRING_Z = "LINESTRING Z", MULTILINESTRING = "MULTILINESTRING";

	/**
	 * Object rebuilt by every readNext call: clean() empties it first, so an array returned
	 * earlier may hold this same instance and must be used before the next call.
	 */
	private CompilableMapObject currentMapObject;
	private Connection con;

	/**
	 * 1-based JDBC column positions found by readResultSetMetaData, or -1 when the column is
	 * absent. id1Pos to id4Pos hold the id or coordinate columns, whose meaning depends on idType,
	 * e.g. lat min, lon min, lat max and lon max for a bounding box.
	 */
	private int	
	  	groupObjectsByThisValuePos = -1,
			groupPolygonsByThisValuePos = -1, 
			zPos = -1, zLevelPos = -1, exteriorPos = -1, bracketPos=-1,
			featureTypePos = -1, idType=ID_TYPE_STILL_UNKNOWN, id1Pos = -1, id2Pos = -1, 
			id3Pos=-1, id4Pos = -1, sdoPos = -1;

	/**
	 * Oracle SDO converter, created once by readResultSetMetaData when an SDO or LDM_SDO column is
	 * found; it stays null otherwise.
	 */
	private GeometryAdapter sdoAdapter;
	/**
	 * Group values of the object being assembled. Long.MIN_VALUE means none seen yet or no
	 * grouping column, and the values carry over from one readNext call to the next.
	 */
	private long currentGroupId, currentPolygonGroupId;
	/**
	 * Lookup statements, each prepared on first use by its helper and rebound per id, so a query
	 * that touches thousands of ids parses each SQL once.
	 */
	private PreparedStatement stmtCoordsByLinkId, stmtCoordsByTransitLinkId,
	    stmtCoordsByPoiId, stmtCoordsByFaceId, stmtCoordsByCartoId, 
			stmtCoordsByBuildingId,	stmtCoordsByCartoLinkId, 
			stmtCoordsByAdminId,
	    stmtCoordsByAdminId1, stmtCoordsByAdminId2, 
			stmtCoordsByAdminId3, stmtCoordsByAdminId4,
	    stmtCoordsByNodeId, stmtCoordsByStrandId,stmtCoordsByLaneStrandId,
	    stmtCoordsByConditionId, stmtCoordsByConditionId2,
	    stmtCoordsBySignId, stmtCoordsByZoneId, stmtZoneType, stmtCoordsByLaneId,
		stmtCoordsByFeaturePointId, stmtCoordsByAddressPointId;
	/**
	 * Scratch buffer shared by all coordinate lookups; each lookup overwrites it from index 0 and
	 * copies the used part into a fresh array before returning.
	 */
	private int[] coordBuf = new int[MAX_SHAPES_PER_LINE];
	/**
	 * Cursor over the main query, replaced in the constructor by a ResultSetFromFile for database
	 * types 2 and 5; set to null once exhausted or cancelled.
	 */
	private ResultSet rsI;
	private PreparedStatement currentQueryStmt;
	/**
	 * Set by cancel(); readNext checks it before reading each row.
	 */
	private boolean cancelled;
	/**
	 * Column count of the query and how many of those columns feed geometry; their difference is
	 * the attribute count when geometry attributes are suppressed.
	 */
	private	int nAttributes, nGeometryAttributes;
	/**
	 * columnNames lists the columns that clients see, without geometry columns when suppressing;
	 * columnNamesOriginal keeps every result column by its 0-based index.
	 */
	private String[] columnNames, columnNamesOriginal;
	private int[] columnTypes, columnTypesOriginal, columnSizes;
	/**
	 * True at 0-based index i when column i+1 was taken as a geometry, grouping, height, ring or
	 * feature type source.
	 */
	private boolean[] columnIsGeometry;
	private Map map;
	/**
	 * resultSetUsed tells readNext whether the cursor's current row was already added to an
	 * object. False means the row that ended the last group is still waiting, so the next call
	 * must not advance the cursor first.
	 */
	private boolean suppressGeometryAttributes, resultSetUsed;
	public FeatureTypeSelector featureTypeSelector;
	/**
	 * When no feature type can be selected, readNext throws unless this is set.
	 */
	private boolean acceptUnknownFeatureType;
	/*
	 * The query passed to the constructor.
	 */
	public String queryString;
	private Logger log;
	/**
	 * Whether the XTDP POI tables exist. It is computed once, when the POI statement is first
	 * prepared, and then also decides whether a third parameter is bound.
	 */
	public boolean extendedPoiTableExists;
	/**
	 * When true, non-LDM polygon objects pass through cutHoles before being returned.
	 */
	public boolean cutHolesOutOfPolygons = true;
	/**
	 * Counts groups whose assembled point list was empty; reported in one warning when the query
	 * is exhausted.
	 */
	private int resultObjectsWithoutGeometry=0;

	/**
	 * Executes the query at once and reads its metadata, so column roles and the SDO adapter are
	 * fixed before the first readNext. An SQLException from execution is rethrown after the
	 * rollback handled below.
	 */
	public MapObjectQuery(Map m, String query,boolean suppressGeometryAttributes, 
	    FeatureTypeSelector featureTypeSelector, boolean acceptUnknownFeatureType, 
			String tempDirPath)
			throws Exception {
		log = Logger.getLogger(this.getClass());

		map = m;
		queryString = query;
		this.suppressGeometryAttributes = suppressGeometryAttributes;
		this.featureTypeSelector = featureTypeSelector;
		this.acceptUnknownFeatureType = acceptUnknownFeatureType;

		con = map.getDatabaseConnection();

		cancelled = false;
		currentGroupId = Long.MIN_VALUE;
		currentPolygonGroupId = Long.MIN_VALUE;

		// The statement made here belongs to the main cursor and is closed when the results run
		// out or on cancel.
		currentQueryStmt = map.prepareForAnyDB(con, query);

		// Set cursor to fetch records on demand rather than all at once
		if (map.getDatabaseType() == 2)
			currentQueryStmt.setFetchSize(1000);

		// For database type 5, autocommit is turned off before executing, which is why a failed
		// execution below must be rolled back.
		if (map.getDatabaseType() == 5)
			con.setAutoCommit(false);

		log.debug("[autocommit=" + con.getAutoCommit() +
			  ",fetchSize=" + currentQueryStmt.getFetchSize() + "]");

		try {
			rsI = currentQueryStmt.executeQuery();
		} catch (SQLException e) {
			// A failed query aborts the transaction begun above, and PostgreSQL refuses every later
			// statement on the connection until it is rolled back.
			if (map.getDatabaseType() == 5)
				con.rollback();
			throw e;
		}
		// Metadata is read from the live JDBC cursor before it may be wrapped, so column names,
		// types and positions come straight from the driver.
		readResultSetMetaData(rsI);
		// For database types 2 and 5, the cursor is replaced by a ResultSetFromFile built over it
		// with the temp directory; readNext reads it only through next, getString, getObject and
		// close.
		if (map.getDatabaseType() == 5 ||
		    map.getDatabaseType() == 2)

			rsI = new ResultSetFromFile("MapObjectQuery", rsI, map, 0L, log, tempDirPath);

		// True so that the first readNext advances to the first row.
		resultSetUsed = true;
		// The attribute array has one slot per result column; geometry columns are removed only
		// when results are handed out.
		currentMapObject = new CompilableMapObject(
	          new String[nAttributes], 10000, 10000);
	}

	/**
	 * Builds a DefaultFeatureTypeSelector over the given layers, passing
	 * acceptMultipleFeatureTypeMatches through, and delegates to the main constructor.
	 */
	public MapObjectQuery(Map m, String query,
			LayerTileLoader[] layersToSearchFeatureTypes,
			boolean suppressGeometryAttributes,
			boolean acceptMultipleFeatureTypeMatches,
			boolean acceptUnknownFeatureType, String tempDirPath)
			throws Exception {
		this(m, query, suppressGeometryAttributes,
		     new DefaultFeatureTypeSelector(layersToSearchFeatureTypes,
				 acceptMultipleFeatureTypeMatches),
		     acceptUnknownFeatureType, tempDirPath);
	}

	
	/**
	 * Returns the objects built from the next group of rows, or null once all rows are used or the
	 * query was cancelled. Consecutive rows with equal LINE_NUM/FACE_NUM and POLYGON_ID values
	 * form one object; without such columns each row is its own object. For example, rows with
	 * line_num 1, 1, 2 give an object from the first two rows, and the third row is left on the
	 * cursor for the next call.
	 */
	public CompilableMapObject[] readNext() throws Exception {
		List<CompilableMapObject> listReturnObjects = 
		          new ArrayList<CompilableMapObject>();
		// Reuses the one object across calls: resizes its attribute array to nAttributes and drops
		// the earlier points.
		currentMapObject.clean(nAttributes);
		listReturnObjects.add(currentMapObject);
		long lGroupId, lGroupPolygonId;
		int z;
		String strZ 								= "";
		String id1, id2, id3, id4;
		int x0=Integer.MIN_VALUE, y0=Integer.MIN_VALUE, 
				x1=Integer.MIN_VALUE, y1=Integer.MIN_VALUE;
		Geometry geo;
		int currentFeatureTypeNum = -1;
		boolean exterior, empty = true;
		byte bracketCounter;
		STRUCT sdoStruct = null;
		int posStart, posEnd;
		// Decides which of the two id-type switches below handles the rows, and how the result is
		// split at the end.
		boolean ldmFlag = map.getDbIsLdm();
		String queryTable = "";
		int[] lonLat; 
		
		// Each pass handles one row. The loop exits at the end of data, on a change of group or,
		// without a grouping column, after one row.
		while (true) {
			// When resultSetUsed is false, the row that ended the previous group is still current,
			// so the cursor must not move before that row is processed.
			if (cancelled || rsI == null || (resultSetUsed && !rsI.next())) {
				// No row was read in this call, so everything is consumed: the cursor and
				// statement are closed and null signals the end. A later call finds rsI null and
				// returns null again.
				if (empty) {
					// no more results: release the query resources
					if (rsI != null) {
						rsI.close();
						rsI = null;
					}
					if (currentQueryStmt != null)
						currentQueryStmt.close();
					currentQueryStmt = null;
					if (resultObjectsWithoutGeometry > 0)
						log.warn("WARNING: Couldn't find geometry for " + resultObjectsWithoutGeometry
								+ " result objects!");
					return null;
				}
				// Rows were read in this call, so the object gathered so far is returned even
				// though the data has ended.
				break;
			}
			empty = false;
			// Group values are parsed as longs from the column's string form; a NULL group value
			// makes Long.parseLong throw.
			lGroupId =	(groupObjectsByThisValuePos == -1) ? Long.MIN_VALUE :
			    Long.parseLong(rsI.getString(groupObjectsByThisValuePos));
			lGroupPolygonId = (groupPolygonsByThisValuePos == -1) ? 
			    Long.MIN_VALUE : Long.parseLong(
					rsI.getString(groupPolygonsByThisValuePos));

			// The first row seen adopts its group values as the current ones.
			if (currentGroupId == Long.MIN_VALUE) currentGroupId = lGroupId;
			if (currentPolygonGroupId == Long.MIN_VALUE) currentPolygonGroupId = 
					lGroupPolygonId;

			// A new group begins when the object group value changes, or when a POLYGON_ID column
			// exists and its value changes.
			if ((lGroupId != Long.MIN_VALUE && lGroupId != currentGroupId) ||
				(currentPolygonGroupId != Long.MIN_VALUE && 
					lGroupPolygonId != currentPolygonGroupId)) {
				// A smaller object group value with the same polygon group means the rows are not
				// ascending, e.g. line_num 3 followed by 2. Rows of one object would then not be
				// consecutive, so the query is rejected.
				if (lGroupId < currentGroupId && 
	          lGroupPolygonId == currentPolygonGroupId) {
					throw new Exception("Error: Query result must be ordered by " +
							"line_num or face_num");
				} else {
					resultSetUsed = false; // the geometry has now been read in fully
					currentGroupId = lGroupId;
					currentPolygonGroupId = lGroupPolygonId;
					// Leaves the row unconsumed; the next call processes it first, as the start of
					// the new group.
					break;
				}
			} else {
				resultSetUsed = true; // this geometry has not been read in fully
			}

			// Attribute values are overwritten on every row, so an object's attributes and feature
			// type number come from the last row of its group.
			for (int rr = 0; rr < nAttributes; rr++) {
				// BLOB and LONGVARCHAR columns are returned as the text "(BLOB)" instead of their
				// content.
				if ((columnTypesOriginal[rr] == Types.BLOB) || 
            (columnTypesOriginal[rr] == Types.LONGVARCHAR)) {
					currentMapObject.attributes[rr] = "(BLOB)";
				} else {
					currentMapObject.attributes[rr] = rsI.getString(rr + 1);
				}
			}

			// FEATURE_TYPE is parsed as an int; without that column, -1 is passed to the feature
			// type selector.
			currentFeatureTypeNum = 
			    (featureTypePos == -1) ? -1 : Integer.parseInt(
						rsI.getString(featureTypePos));
			
			// Reset per row, so a row without a recognised geometry carries no corner values over
			// from the previous row.
			x0 = Integer.MIN_VALUE;
			y0 = Integer.MIN_VALUE;
			x1 = Integer.MIN_VALUE;
			y1 = Integer.MIN_VALUE;
			// Id columns are read as text, whatever their SQL type, and parsed by the case that
			// uses them.
			id1 = (id1Pos == -1) ? null : rsI.getString(id1Pos);
			id2 = (id2Pos == -1) ? null : rsI.getString(id2Pos);
			id3 = (id3Pos == -1) ? null : rsI.getString(id3Pos);
			id4 = (id4Pos == -1) ? null : rsI.getString(id4Pos);
			sdoStruct = (sdoPos == -1) ? null :
	         (STRUCT) rsI.getObject(sdoPos);
			// HEIGHT_UPON_SURFACE is scaled by 1000 and rounded, e.g. 12.3456 becomes 12346; a
			// NULL value gives 0.
			strZ = (zPos == -1) ? "0" : rsI.getString(zPos);
			z = strZ == null ? 0 : (int) Math.round(Double.parseDouble(strZ)
					* 1000);
			
			// Without a height column, ZLEVEL is used unscaled as z, e.g. 2 stays 2; a NULL value
			// gives 0.
			if (zPos == -1 && zLevelPos != -1) {
				strZ = rsI.getString(zLevelPos);
				z = strZ==null?0:Integer.parseInt(strZ);
			}
			// A point is exterior only when IS_EXTERIOR is exactly "Y"; without the column every
			// point is exterior. A NULL value in the column makes equals throw a
			// NullPointerException.
			exterior = (exteriorPos == -1) ? true : rsI.getString(exteriorPos)
				.equals("Y");
			// The bracket counter is 1 when BRACKETCOUNT is absent or "Y", and 0 otherwise; only
			// the LDM point cases pass it to add, all other cases pass 0.
			bracketCounter = (bracketPos==-1)||rsI.getString(bracketPos).equals("Y")?(byte)1:(byte)0;
			if (!ldmFlag) {
				switch (idType) {
				case ID_TYPE_STILL_UNKNOWN: 
				  break;
				  
				// LAT and LON already hold integer units: they are rounded but not scaled, e.g.
				// "5251234.4" becomes 5251234. NULL values are logged and treated as 0.
				case ID_TYPE_POINT_LAT_LON:
					if (id1==null){log.warn("LAT value 'null' turned into value 0");id1="0";}
					if (id2==null){log.warn("LON value 'null' turned into value 0");id2="0";}
					
					y0 = (int) Math.round(Double.parseDouble(id1));
					x0 = (int) Math.round(Double.parseDouble(id2));
					currentMapObject.add(x0, y0, z, exterior, false, 0);
					break;


				// The four bounds are parsed as ints and traced as a closed ring: lonMin/latMin,
				// lonMin/latMax, lonMax/latMax, lonMax/latMin and back to the start, five points
				// in all.
				case ID_TYPE_BOUNDING_BOX_LAT_LON:
					y0 = Integer.parseInt(id1);
					x0 = Integer.parseInt(id2);
					y1 = Integer.parseInt(id3);
					x1 = Integer.parseInt(id4);
					currentMapObject.add(x0, y0, z, exterior, false, 0);
					currentMapObject.add(x0, y1, z, exterior, false, 0);
					currentMapObject.add(x1, y1, z, exterior, false, 0);
					currentMapObject.add(x1, y0, z, exterior, false, 0);
					currentMapObject.add(x0, y0, z, exterior, false, 0);
					break;

				// The adapter converts the SDO value, which is then dispatched on its geometry
				// class; only lines, multi-lines, polygons, collections and points are accepted,
				// and anything else throws.
				case ID_TYPE_ORACLE_SDO:
					geo = sdoAdapter.importGeometry(sdoStruct);
					List<Polygon> polygons = new ArrayList<Polygon>();
					if (geo instanceof LineString)
						convertSdoPolyLine((LineString) geo, polygons, z,
								exterior, false);
					else if (geo instanceof MultiLineString)
						convertSdoPolyLines((MultiLineString) geo, polygons,
								z, exterior, false);
					else if (geo instanceof Polygon)
						convertSdoSimpleArea((Polygon) geo, polygons, z,
								exterior, false);
					else if (geo instanceof GeometryCollection)
						convertSdoGeoCollectionLines((GeometryCollection) geo,
								polygons, z, exterior, false);
					else if (geo instanceof Point)
						convertSdoPoint((Point) geo, polygons, z, exterior);
					else
						throw new Exception("Unexpected SDO geometry object "
								+ geo.getClass().getName());

					break;
				// WKT text is parsed directly from the row's WKT column.
				case ID_TYPE_WKT:
					readGeometryFromId(id1, z, exterior);

					break;
				// A link's shape points come from rdf_link_geometry, or from stl_link_geometry
				// when the first lookup finds none.
				case ID_TYPE_LINK_ID:
					long linkId = Long.parseLong(id1);
					int[] linkLonLat = getSegmentCoordsByLinkId(linkId);
					addMapObjectsSubsegmentShape(linkLonLat, z, exterior, false);
					break;
				
				// Points use lon as x and lat as y, the order in which the point lookups return
				// them.
				case ID_TYPE_POI_ID:
					long poiId = Long.parseLong(id1);
					int[] poiLonLat = getPointCoordsByPoiId(poiId);
					x0 = poiLonLat[0];
					y0 = poiLonLat[1];
					currentMapObject.add(x0, y0, z, exterior, false, 0);
					break;
				
				case ID_TYPE_FACE_ID:
					long faceId = Long.parseLong(id1);
					int[] faceLonLat = getFaceCoordsByFaceId(faceId);
					addMapObjectsSubsegmentShape(faceLonLat, z, exterior, false);
					break;
				
				// Carto geometry is first taken from its faces. When the carto has no faces, its
				// links are assembled into polygons, and each polygon becomes a separate returned
				// object.
				case ID_TYPE_CARTO_ID:
					long cartoId = Long.parseLong(id1);
					int[] cartoFaceLonLat = getCartoFacesByCartoId(cartoId);
					if (cartoFaceLonLat != null) {
						addMapObjectsSubsegmentShape(cartoFaceLonLat, z, exterior, false);
					} else {
						// clear() removes currentMapObject itself from the list, so only the
						// polygon objects are returned for this group.
						listReturnObjects.clear();
						List<List<MapDisplayObject>> listPolygons = getCartoLinksByCartoId(cartoId);
						for (List<MapDisplayObject> listPolygon : listPolygons) {
							// Each polygon object is built with the current feature type,
							// attributes and geometry type.
							CompilableMapObject ptrNewCMO = new CompilableMapObject(currentMapObject.featureType, 
							      currentMapObject.attributes, 10000, 1000, currentMapObject.getGeometryType());
							for (MapDisplayObject ptrCartoLink : listPolygon) {
								// latLonZ holds lat, lon, z per point; add() takes lon first
								for (int i = 0; i < ptrCartoLink.latLonZ.length/3; i++) {
									// Degrees are turned back into integer units, e.g. latitude
									// 52.5 becomes 5,250,000; z is scaled by the same factor.
									ptrNewCMO.add(
									      (int)Math.round(ptrCartoLink.latLonZ[i*3+1]*DEGREE_TO_NTU), 
												(int)Math.round(ptrCartoLink.latLonZ[i*3]*DEGREE_TO_NTU), 
												(int)Math.round(ptrCartoLink.latLonZ[i*3+2]*DEGREE_TO_NTU), 
												exterior, false, 0);
								}								
							}
							listReturnObjects.add(ptrNewCMO);
						}
					}
					break;

				// Building lookups return lon, lat, exterior triples, so the triple overload is
				// used and z is fixed at 0 instead of the row's z.
				case ID_TYPE_BUILDING_ID:
					long buildingId = Long.parseLong(id1);
					int[] buildingLonLat = getCartoCoordsByBuildingId(buildingId);
					addMapObjectsSubsegmentShape(buildingLonLat);
					break;
				
				// Admin places may yield an exact outline or a hull around sampled link points, as
				// worked out in getCartoCoordsByAdminPlaceId.
				case ID_TYPE_ADMIN_PLACE_ID:
					long adminId = Long.parseLong(id1);
					int[] adminLonLat = getCartoCoordsByAdminPlaceId(adminId);
					addMapObjectsSubsegmentShape(adminLonLat, z, exterior, false);
					break;
					
				case ID_TYPE_NODE_ID:
					long nodeId = Long.parseLong(id1);
					int[] nodeLonLat = getPointCoordsByNodeId(nodeId);
					x0 = nodeLonLat[0];
					y0 = nodeLonLat[1];
					currentMapObject.add(x0, y0, z, exterior, false, 0);
					break;
					
				case ID_TYPE_STRAND_ID:
					long strandId = Long.parseLong(id1);
					int[] lonLatStrand = getSegmentCoordsByStrandId(strandId);
					addMapObjectsSubsegmentShape(lonLatStrand, z, exterior, false);
					break;
					
				case ID_TYPE_LANE_NAV_STRAND_ID:
					long laneNavStrandId = Long.parseLong(id1);
					int[] lonLatNavStrand = getSegmentCoordsByLaneNavStrandId(laneNavStrandId);
					addMapObjectsSubsegmentShape(lonLatNavStrand, z, exterior, false);
					break;
					
				// A lane nav strand filter of 0 matches every lane nav strand of the condition.
				case ID_TYPE_CONDITION_ID:
					long condId = Long.parseLong(id1);
					int[] lonLatCond = getSegmentCoordsByConditionId(condId, 0L);
					addMapObjectsSubsegmentShape(lonLatCond, z, exterior, false);
					break;

				// Sign points are added straight to the object by addSignObjects rather than
				// returned as an array.
				case ID_TYPE_SIGN_ID:
					long signId = Long.parseLong(id1);
					addSignObjects(signId, z, exterior);
					break;

				// An unknown zone, or one without links, yields an empty array, so the object gets
				// no points.
				case ID_TYPE_ZONE_ID:
					long zoneId = Long.parseLong(id1);
					int[] zoneLonLat = getCartoCoordsByZoneId(zoneId);
					addMapObjectsSubsegmentShape(zoneLonLat, z, exterior, false);
					break;
					
				case ID_TYPE_LANE_ID:
					long laneId = Long.parseLong(id1);
					int[] laneLonLat = getSegmentCoordsByLaneId(laneId);
					addMapObjectsSubsegmentShape(laneLonLat, z, exterior, false);
					break;
					
				case ID_TYPE_FEATURE_POINT_ID: 			
					long featurePointId = Long.parseLong(id1);
					int[] featureLonLat = getPointCoordsByFeaturePointId(featurePointId);
					x0 = featureLonLat[0];
					y0 = featureLonLat[1];
					currentMapObject.add(x0, y0, z, exterior, false, 0);
					break;
					
				case ID_TYPE_POINT_ADDRESS_ID:
					long pointAddressId = Long.parseLong(id1);
					int[] addressLonLat = getPointCoordsByPointAddressId(pointAddressId);
					x0 = addressLonLat[0];
					y0 = addressLonLat[1];
					currentMapObject.add(x0, y0, z, exterior, false, 0);
					break;
					
				// LAT_DEGREE and LON_DEGREE are in degrees and are scaled, e.g. 52.51234 becomes
				// 5251234.
				case ID_TYPE_LAT_LON_DEGREE:
					y0 = (int) Math.round(Double.parseDouble(id1)*DEGREE_TO_NTU);
					x0 = (int) Math.round(Double.parseDouble(id2)*DEGREE_TO_NTU);
					currentMapObject.add(x0, y0, z, exterior, false, 0);
					break;
					
				// Degree arrays are parsed from the single text column; the Z variant ignores the
				// row's z and uses each point's own height.
				case ID_TYPE_LAT_LON_DEGREE_ARRAY:
					readGeometryFromLatLonDegreeArray(id1,z,exterior);
					break;
					
				case ID_TYPE_LAT_LON_Z_DEGREE_ARRAY:
					readGeometryFromLatLonZDegreeArray(id1,exterior);
					break;
					
				default:
					throw new Exception("Don't know how to handle id type " + 
			        idType);
				}
				
			} else {
				// LDM rows carry their geometry as WKT or as coordinates in LDM tables; the LDM
				// point cases pass the row's bracket counter to add.
				switch (idType) {
					// The link's WKT is fetched from ldm_link and parsed like a WKT column.
					case ID_TYPE_LDM_LINK_ID:
						long ldmLinkId = Long.parseLong(id1);
						id1 = getLDMGeometryByLinkId(ldmLinkId);
						readGeometryFromId(id1, z, exterior);
						break;
						
					// Same closed five-point ring as the RDF bounding box case.
					case ID_TYPE_LDM_BOUNDING_BOX_LAT_LON:
						y0 = Integer.parseInt(id1);
						x0 = Integer.parseInt(id2);
						y1 = Integer.parseInt(id3);
						x1 = Integer.parseInt(id4);
						currentMapObject.add(x0, y0, z, exterior, false, 0);
						currentMapObject.add(x0, y1, z, exterior, false, 0);
						currentMapObject.add(x1, y1, z, exterior, false, 0);
						currentMapObject.add(x1, y0, z, exterior, false, 0);
						currentMapObject.add(x0, y0, z, exterior, false, 0);
						break;
						
					// The admin box comes back as lat min, lon min, lat max, lon max, so indices 1
					// and 3 are lon and indices 0 and 2 are lat in the ring below.
					case ID_TYPE_LDM_PLACE_ID:
						long ldmAdminId = Long.parseLong(id1);
						int[] adminBoxes = getLDMAdminBoxes(ldmAdminId);
						currentMapObject.add(adminBoxes[1], adminBoxes[0], z, exterior, false, 0);
						currentMapObject.add(adminBoxes[1], adminBoxes[2], z, exterior, false, 0);
						currentMapObject.add(adminBoxes[3], adminBoxes[2], z, exterior, false, 0);
						currentMapObject.add(adminBoxes[3], adminBoxes[0], z, exterior, false, 0);
						currentMapObject.add(adminBoxes[1], adminBoxes[0], z, exterior, false, 0);
						break;
						
					case ID_TYPE_LDM_NODE_ID:
						long ldmNodeId = Long.parseLong(id1);
						int[] ldmNodeLonLat = getLDMPointCoordsByNodeId(ldmNodeId);
						x0 = ldmNodeLonLat[0];
						y0 = ldmNodeLonLat[1];
						currentMapObject.add(x0, y0, z, exterior, false, bracketCounter);
						break;	
					// The geometry table is taken from the query text: the word starting at the
					// first "LDM" after the first "FROM", up to the next space. For example, "...
					// FROM LDM_BUILDING b" selects the building lookup. Both searches are
					// case-sensitive. If no keyword matches, id1 still holds the id text, and
					// readGeometryFromId rejects it as an unexpected WKT type.
					case ID_TYPE_LDM_CARTO_ID:
						long ldmCartoId = Long.parseLong(id1);
						posStart = queryString.indexOf("LDM", queryString.indexOf("FROM"));
						posEnd = queryString.indexOf(" ", posStart);
						queryTable = queryString.substring(posStart, posEnd);
						if (queryTable.contains("AREA")) 
							id1 = getLDMAreaByCartoId(ldmCartoId);
						else if (queryTable.contains("BUILDING"))
							id1 = getLDMBuildingByCartoId(ldmCartoId);
						else if (queryTable.contains("WATER")) 
							id1 = getLDMWaterLineByCartoId(ldmCartoId);
						else if (queryTable.contains("RAILWAY"))
							id1 = getLDMRailwayLineByCartoId(ldmCartoId);
						else if (queryTable.contains("BORDER"))
							id1 = getLDMBorderLineByCartoId(ldmCartoId);
						readGeometryFromId(id1, z, exterior);
						break;					
					case ID_TYPE_LDM_POINT_LAT_LON:
						y0 = Integer.parseInt(id1);
						x0 = Integer.parseInt(id2);
						currentMapObject.add(x0, y0, z, exterior, false, bracketCounter);
						break;	
					// The same table extraction chooses city centres or hamlets; a table name
					// containing neither CITY nor HAMLET uses ldm_poi.
					case ID_TYPE_LDM_POI_ID:
						long ldmPoiId = Long.parseLong(id1);
						posStart = queryString.indexOf("LDM", queryString.indexOf("FROM"));
						posEnd = queryString.indexOf(" ", posStart);
						queryTable = queryString.substring(posStart, posEnd);
						if (queryTable.contains("CITY"))
							lonLat = getLDMCityPointCoordsByPoiId(ldmPoiId);
						else if (queryTable.contains("HAMLET"))
							lonLat = getLDMHamletCoordsByPoiId(ldmPoiId);
						else
							lonLat = getLDMPoiCoordsByPoiId(ldmPoiId);
						x0 = lonLat[0];
						y0 = lonLat[1];
						currentMapObject.add(x0, y0, z, exterior, false, bracketCounter);
						break;
					// Same SDO dispatch as the RDF case.
					case ID_TYPE_LDM_SDO:
						geo = sdoAdapter.importGeometry(sdoStruct);
						List<Polygon> polygons = new ArrayList<Polygon>();
						if (geo instanceof LineString) {
							convertSdoPolyLine((LineString) geo, polygons, z,
									exterior, false);
						} else if (geo instanceof MultiLineString)
							convertSdoPolyLines((MultiLineString) geo, polygons,
									z, exterior, false);
						else if (geo instanceof Polygon)
							convertSdoSimpleArea((Polygon) geo, polygons, z,
									exterior, false);
						else if (geo instanceof GeometryCollection)
							convertSdoGeoCollectionLines((GeometryCollection) geo,
									polygons, z, exterior, false);
						else if (geo instanceof Point)
							convertSdoPoint((Point) geo, polygons, z, exterior);
						else
							throw new Exception("Unexpected SDO geometry object "
									+ geo.getClass().getName());

						break;	
					case ID_TYPE_LDM_WKT:
						readGeometryFromId(id1, z, exterior);
						break;
					case ID_TYPE_STILL_UNKNOWN:
						break;
					default:
						throw new Exception("Don't know how to handle id type " + 
				        idType);
				}

			}
			/*
			 * Without a grouping column every row is an object of its own
			 */
			if (lGroupId == Long.MIN_VALUE)
				break;
		}

		/*
		 * Now we have gathered all the values which belong together. Remove
		 * internal
		 * columns from the attribute list so client doesn't see them.
		 */

		String[] attributes = removeGeometryAttributes(currentMapObject.attributes);
		// Each returned object, also each one assembled from a carto's links, gets these
		// attributes and a feature type of its own.
		for (CompilableMapObject o : listReturnObjects) {
			o.attributes = attributes;

			/*
			 * Determine feature type of this polyline.
			 */
			if (featureTypeSelector != null)
				o.featureType = featureTypeSelector.selectFeatureType(
						o, currentFeatureTypeNum, columnNames,
						o.attributes);
			// A null feature type is kept only when acceptUnknownFeatureType is set; otherwise the
			// whole call fails.
			if ((o.featureType == null) && !acceptUnknownFeatureType)
				throw new Exception("Couldn't determine feature type for feature type num " +
						currentFeatureTypeNum);
		}

		CompilableMapObject[] cmoList=null;
		// An object without any point is still returned; it is only counted for the final warning.
		if (currentMapObject.x.size()==0) resultObjectsWithoutGeometry++;
		// cut holes out of polygons if it is a polygon
		if (!ldmFlag) {
			cmoList = new CompilableMapObject[listReturnObjects.size()];
			for (int i = 0; i < listReturnObjects.size(); i++) {
				CompilableMapObject ptrObject = listReturnObjects.get(i);
				// For non-LDM data, each polygon object has its holes cut when
				// cutHolesOutOfPolygons is set; other geometry types pass through as built.
				cmoList[i] = cutHolesOutOfPolygons && 
				      ptrObject.getGeometryType() ==
    				  CompilableMapObject.GeometryType.GEOM_POLYGON ?
    					ptrObject.cutHoles(log) : ptrObject;
			}
		} else {
			// Return objects might be prepared for generation of different polygon shapes:
			// * Split each polygon as individual features
			// * Use all polygons as 1 holed polygon
			
			//Processing a return object. It has to be checked if it contains at least one hole. 
			boolean singleCartoWithoutHole = true;
			boolean nearByCartoWithoutHole = false;
			boolean cartoWithHole = false;
			boolean nearByCartoWithHole = false;
			int counter = 0;
			// counter counts exterior points. outerRings counts the exterior points that start a
			// ring: the first point and any point whose bracket counter differs from the one
			// before it.
			int outerRings = 0;
			//1.Step check if it is a simple polygon without hole:
			for (int i = 0; i < currentMapObject.x.size(); i++) {
				if (!currentMapObject.exterior.get(i) ||
						currentMapObject.bracketCounter.get(i) != 1) singleCartoWithoutHole = false;
				if (!currentMapObject.exterior.get(i)) cartoWithHole = true;
				if (currentMapObject.exterior.get(i)) counter++;
				// an exterior ring starts where the bracket counter changes to an exterior point
				if (currentMapObject.exterior.get(i) && (i == 0 || currentMapObject.bracketCounter.get(i)
						!= currentMapObject.bracketCounter.get(i - 1))) outerRings++;
			}
			
			if (counter == currentMapObject.x.size()) 
			    nearByCartoWithoutHole = true;
			if (cartoWithHole && outerRings > 1) 
			    nearByCartoWithHole = true;
			
			// Cases, with WKT ring numbers as bracket counters. A point row with counter 1 passes
			// the single test and is returned as is. One exterior ring 0 fails that test but is
			// all exterior, so it goes through the split as one part. Exterior rings 0 and 1 split
			// into two objects. Exterior ring 0 with hole 1 has one outer ring and stays one
			// object with its hole cut. Rings 0 exterior, 1 hole, 2 exterior have two outer rings
			// and are split where ring 2 begins.
			if (singleCartoWithoutHole) {//Simple polygon without a hole
				//Return the polygon without changes
				cmoList = new CompilableMapObject[1];
				cmoList[0] = currentMapObject;
			} else if (nearByCartoWithoutHole) {//Return object contains more than one polygon, but without hole!
				//Split this multi-polygon into several polygon features.
				cmoList = splitMultiMapObject(currentMapObject);
				for (int i = 0; i < cmoList.length; i++) {
					cmoList[i] = cmoList[i].cutHoles(log);
				}
			} else if (cartoWithHole && !nearByCartoWithHole) {//Return object contains an connected polygon with at least one hole
				//One polygon, with one or more holes
				cmoList = new CompilableMapObject[1];
				cmoList[0] = currentMapObject.cutHoles(log);
			} else if (nearByCartoWithHole) {//With one or more holes, but together with other polygons
				//Split this multi-polygon into several polygons with a different number of holes:
				cmoList = splitSpecialMultiMapObject(currentMapObject);
				for (int i = 0; i < cmoList.length; i++) {
						cmoList[i] = cmoList[i].cutHoles(log);
				}				
			} else {
				//Return the polygon without changes
				cmoList = new CompilableMapObject[1];
				cmoList[0] = currentMapObject;
			}
			// Every LDM result object, split or not, goes through reverseContent before it is
			// returned.
			for (int i = 0; i < cmoList.length; i++) {
				cmoList[i].reverseContent();
			}
		}
		
		return cmoList;
	}
	
	
	
	
	/**
	 * Normalises a WKT text and dispatches on its type prefix, adding its points to
	 * currentMapObject. For database type 3, a binary id1 column is refused with a hint to select
	 * its STAsText() instead. Null or empty text adds nothing.
	 */
	private void readGeometryFromId(String id1, int z, boolean exterior) throws Exception {
		if (columnTypesOriginal[id1Pos - 1] == Types.VARBINARY && map.getDatabaseType() == 3)
			throw new Exception("Please use "+columnNamesOriginal[id1Pos - 1]+".STAsText() to display WKT geometry objects");
			
			// Type: WKT
		if (id1 == null || id1.length() == 0)
			return;
		
		// Spaces around brackets and commas are removed and runs of spaces shrunk to one, e.g.
		// "LINESTRING ( 1 2 , 3 4 )" becomes "LINESTRING(1 2,3 4)". The loops are needed because a
		// single replace of " (" turns "  (" into " (".
		while (id1.indexOf(" (") >= 0) 
		  id1 = id1.replace(" (", "(");
		while (id1.indexOf("( ") >= 0)
    	  id1 = id1.replace("( ", "(");
		while (id1.indexOf(" )") >= 0) 
		  id1 = id1.replace(" )", ")");
		while (id1.indexOf(") ") >= 0)
        id1 = id1.replace(") ", ")");
		while (id1.indexOf(" ,") >= 0) 
		  id1 = id1.replace(" ,", ",");
		while (id1.indexOf(", ") >= 0)
        id1 = id1.replace(", ", ",");
		while (id1.indexOf("  ") >= 0) 
      id1 = id1.replace("  "," ");
		// Prefixes are matched in upper case, so "linestring(...)" is accepted too.
		id1 = id1.toUpperCase();
			
		// Z forms: the text from the first bracket on, with its outer brackets stripped, is split
		// on commas into "x y z" entries.
		if (id1.startsWith(LINESTRING_Z)) {
		    int b = id1.indexOf('(');
			id1 = id1.substring(b, id1.length()).trim();
	        id1 = id1.substring(1, id1.length() -1);
			String[] entry = id1.split(",");
		    convertWktLineStringZ(entry, exterior);
	     } else if (id1.startsWith(LINESTRING)) {
			// 10 is the length of "LINESTRING", so the bracketed part remains, e.g. "(1 2,3 4)".
			id1 = id1.substring(10, id1.length()).trim();
			convertWktLineString(id1, z, exterior);
		} else if (id1.startsWith(MULTILINESTRING)) {
			// 15 is the length of "MULTILINESTRING".
			id1 = id1.substring(15, id1.length()).trim();
			convertWktMultiLineString(id1, z, exterior);
		} else if (id1.startsWith(POINT_Z)) {
			int b = id1.indexOf('(');
			id1 = id1.substring(b, id1.length()).trim();
	        id1 = id1.substring(1, id1.length() - 1);
	        String[] entry = id1.split(",");
			convertWktPointStringZ(entry, exterior);
		}	else if (id1.startsWith(POINT)) {
			// Plain POINT text may hold several comma-separated "x y" entries; each one is added.
			int b = id1.indexOf('(');
			
			id1 = id1.substring(b, id1.length()).trim();
	        id1 = id1.substring(1, id1.length() - 1);
	        String[] entry = id1.split(",");
	        convertWktPointString(entry, z, exterior);
		}	else if (id1.startsWith(POLYGON)) {
			// 7 and 12 are the lengths of "POLYGON" and "MULTIPOLYGON"; both go through the
			// multipolygon parser, which also checks ring orientation.
			id1 = id1.substring(7, id1.length()).trim();
			convertWktPolygonString(id1, z);
		} else if (id1.startsWith(MULTIPOLYGON)) {
			id1 = id1.substring(12, id1.length()).trim();
			convertWktMultiPolygonString(id1, z);
		} else
			throw new Exception("Unexpected WKT geometry type " + id1);
	}
	
	/**
	 * Adds points from a flat list of degree values separated by spaces, tabs, commas, semicolons,
	 * bars or slashes; empty pieces from repeated separators are skipped. Values pair up as x then
	 * y, each scaled with half-up rounding for positive values, e.g. "10.5,52.25" adds (1050000,
	 * 5225000). A trailing unpaired value is dropped.
	 */
	private void readGeometryFromLatLonDegreeArray(String coords, int z, boolean exterior) throws Exception {
		String[] coords1=coords.split("[ \t,;|/]");
		int x=Integer.MAX_VALUE, v;
		String c;
		for (int i=0; i<coords1.length; i++) {
			c=coords1[i].trim();
			if (!c.isEmpty()) {
				v=(int)(Double.parseDouble(c)*DEGREE_TO_NTU+.5);
				// Integer.MAX_VALUE marks that no x value is pending.
				if (x==Integer.MAX_VALUE)
					x=v;
				else {
					currentMapObject.add(x,v, z, exterior, false, 0);
					x=Integer.MAX_VALUE;
				}
			}
		}
	}
	/**
	 * Like the two-value parser but takes x, y, z triples, with z also scaled by the degree
	 * factor, e.g. "10 52 0.001" adds (1000000, 5200000, 100). Values left over after the last
	 * full triple are dropped.
	 */
	private void readGeometryFromLatLonZDegreeArray(String coords, boolean exterior) throws Exception {
		String[] coords1=coords.split("[ \t,;|/]");
		int x=Integer.MAX_VALUE, y=Integer.MAX_VALUE, v;
		String c;
		for (int i=0; i<coords1.length; i++) {
			c=coords1[i].trim();
			if (!c.isEmpty()) {
				v=(int)(Double.parseDouble(c)*DEGREE_TO_NTU+.5);
				if (x==Integer.MAX_VALUE)
					x=v;
				else if (y==Integer.MAX_VALUE)
					y=v;
				else {
					currentMapObject.add(x,y,v, exterior, false, 0);
					x=Integer.MAX_VALUE;
					y=Integer.MAX_VALUE;
				}
			}
		}
	}

	/**
	 * Returns the array unchanged when not suppressing. Otherwise returns a new array without the
	 * geometry columns, in the same order, e.g. five columns with two geometry columns give three
	 * entries.
	 */
	private String[] removeGeometryAttributes(String[] attributes) {
		if (!suppressGeometryAttributes)
			return attributes;
		String[] attrNew = new String[nAttributes - nGeometryAttributes];
		for (int i = 0, iNew = 0; i < nAttributes; i++) {
			if (!columnIsGeometry[i])
				attrNew[iNew++] = attributes[i];
		}
		return attrNew;
	}

	/**
	 * Same filter for int column data such as types and sizes, so that they stay aligned with the
	 * filtered names.
	 */
	private int[] removeGeometryAttributes(int[] attributes) {
		if (!suppressGeometryAttributes)
			return attributes;
		int[] attrNew = new int[nAttributes - nGeometryAttributes];
		for (int i = 0, iNew = 0; i < nAttributes; i++) {
			if (!columnIsGeometry[i]) 
				attrNew[iNew++] = attributes[i];
		}
		return attrNew;
	}

	/**
	 * Reads a link's shape points as lon, lat pairs in seq_num order into coordBuf; n counts ints,
	 * two per point. When none are found, it tries the transit geometry if stl_link_geometry
	 * exists, and otherwise returns an empty array.
	 */
	private int[] getSegmentCoordsByLinkId(long linkId) throws Exception {
		if (stmtCoordsByLinkId == null)
			stmtCoordsByLinkId = map.prepareForAnyDB(con,
			    "select lon, lat from rdf_link_geometry where link_id = ? order " +
					"by seq_num");
		int n = 0;
		stmtCoordsByLinkId.setLong(1, linkId);
		try (ResultSet rs = stmtCoordsByLinkId.executeQuery()) {
			while (rs.next()) {
				coordBuf[n++] = rs.getInt(1);
				coordBuf[n++] = rs.getInt(2);
			}
		}
		if (n == 0) {
		  // fall back to the transit link geometry
		  if (map.tableExists("stl_link_geometry"))
		    return getSegmentCoordsByTransitLinkId(linkId);
	  }
		
		int[] result = new int[n];
		System.arraycopy(coordBuf, 0, result, 0, n);
		return result;
	}
	
	/**
	 * Transit lookup; unlike the main link lookup, it throws when the link has no points.
	 */
	private int[] getSegmentCoordsByTransitLinkId(long linkId) 
	    throws Exception {
		if (stmtCoordsByTransitLinkId == null)
			stmtCoordsByTransitLinkId = map.prepareForAnyDB(con,
			    "select lon, lat from stl_link_geometry where link_id = ? order by " +
					"seq_num");
		int n = 0;
		stmtCoordsByTransitLinkId.setLong(1, linkId);
		try (ResultSet rs = stmtCoordsByTransitLinkId.executeQuery()) {
			while (rs.next()) {
				coordBuf[n++] = rs.getInt(1);
				coordBuf[n++] = rs.getInt(2);
			}
		}
		if (n == 0) 
			throw new Exception("Link with id " + linkId + " missing");
		
		int[] result = new int[n];
		System.arraycopy(coordBuf, 0, result, 0, n);
		return result;
	}

	/**
	 * Maps a nav strand to its condition and returns that condition's path. No matching condition
	 * throws, and only the first matching condition is used.
	 */
	private int[] getSegmentCoordsByStrandId(long strandId) throws Exception {
		if (stmtCoordsByStrandId == null)
			stmtCoordsByStrandId = map.prepareForAnyDB(con,
			    "select condition_id from rdf_condition where nav_strand_id = ?");

		stmtCoordsByStrandId.setLong(1, strandId);
		try (ResultSet rs = stmtCoordsByStrandId.executeQuery()) {
			if (!rs.next())
				throw new Exception("No condition found with nav_strand_id = " +
			      strandId);
			return getSegmentCoordsByConditionId(rs.getInt(1), 0L);
		}
	}

	/**
	 * Same mapping for lane nav strands, but the lane nav strand id is passed on, so only that
	 * strand's lane rows join the path.
	 */
	private int[] getSegmentCoordsByLaneNavStrandId(long laneNavStrandId) throws Exception {
		if (stmtCoordsByLaneStrandId == null)
			stmtCoordsByLaneStrandId = map.prepareForAnyDB(con,
			    "select condition_id from rdf_lane_nav_strand where lane_nav_strand_id = ?");

		stmtCoordsByLaneStrandId.setLong(1, laneNavStrandId);
		try (ResultSet rs = stmtCoordsByLaneStrandId.executeQuery()) {
			if (!rs.next())
				throw new Exception("No condition found with lane_nav_strand_id = "
				    + laneNavStrandId);
			return getSegmentCoordsByConditionId(rs.getInt(1), laneNavStrandId);
		}
	}

	/**
	 * Builds a condition's point path from four unions: nav strand links, lane nav strand links,
	 * and the from and to links of a divider with this id, ordered by strand sequence and then
	 * shape sequence. Links are turned so that consecutive links join end to start. Here n counts
	 * points, unlike the other lookups, so a point sits at coordBuf[2*n] and [2*n+1].
	 */
	private int[] getSegmentCoordsByConditionId(long condId, long laneNavStrandId)
			throws Exception {
		if (stmtCoordsByConditionId == null) {
			stmtCoordsByConditionId = map.prepareForAnyDB(con,
			    "select lon, lat, zlevel, g.link_id, s.node_id, s.seq_num as seq1, " +
				  "g.seq_num as seq2 from rdf_link_geometry g, rdf_nav_strand s, " +
					"rdf_condition c where g.link_id = s.link_id and s.nav_strand_id " +
			    		"= c.nav_strand_id and c.condition_id = ? union all select " +
			    		"distinct lon, lat, zlevel, g.link_id, s.node_id, " +
			    		"s.seq_num as seq1, g.seq_num as seq2 from rdf_link_geometry g, " +
			    		"rdf_lane_nav_strand s, rdf_lane l where g.link_id = l.link_id " +
			    		"and l.lane_id = s.lane_id and s.condition_id = ? and " +
			    		"(s.lane_nav_strand_id = ? or ? = 0)" +
						" union all select lon, lat, zlevel, g.link_id, d.node_id, 1 as " +
						"seq1, g.seq_num as seq2 from rdf_link_geometry g, " +
						"rdf_condition_divider d where g.link_id = d.from_link_id and " +
						"d.divider_id = ? union all select lon, lat, zlevel, g.link_id, " +
						"d.node_id, 2 as seq1, " +
						"g.seq_num as seq2 from rdf_link_geometry g, rdf_condition_divider d where " +
						"g.link_id = d.to_link_id and d.divider_id = ? order by seq1, seq2");
			// Tells whether the strand's node is the link's reference node: 0 when it is, 1
			// otherwise.
			stmtCoordsByConditionId2 = map.prepareForAnyDB(con,
			    "select case when ref_node_id = ? then 0 else 1 end as " +
			    "driving_from_ref from rdf_link where link_id = ?");
		}

		int n = 0; // counts coordinate pairs
		int si = 1;
		// The six placeholders are bound in SQL order: the condition id for the nav strand part;
		// the condition id and twice the lane nav strand id for the lane part, where 0 turns the
		// strand filter off; and the condition id for the divider from and to parts.
		stmtCoordsByConditionId.setLong(si++, condId);
		stmtCoordsByConditionId.setLong(si++, condId);
		stmtCoordsByConditionId.setLong(si++, laneNavStrandId);
		stmtCoordsByConditionId.setLong(si++, laneNavStrandId);
		stmtCoordsByConditionId.setLong(si++, condId);
		stmtCoordsByConditionId.setLong(si++, condId);
		try (ResultSet rs = stmtCoordsByConditionId.executeQuery()) {
			boolean linkMustBeReversed = false;
			// Height of the last point read, compared with the next link's first point to decide
			// that link's direction.
			int prevZ = 0;
			
			// First pass: reads the first link's points until a shape sequence number of 999999 is
			// met.
			while (rs.next()) {
				coordBuf[2 * n] = rs.getInt(1);
				coordBuf[2 * n + 1] = rs.getInt(2);
				prevZ = rs.getInt(3);
				int linkId = rs.getInt(4);
				int nodeId = rs.getInt(5);
				int shapeSeqNr = rs.getInt(7);
				
				// At shape sequence 0, the strand's node decides the direction: when it is the
				// link's reference node, the points are reversed after the loop.
				if (shapeSeqNr == 0) {
					stmtCoordsByConditionId2.setInt(1, nodeId);
					stmtCoordsByConditionId2.setInt(2, linkId);
					
					try (ResultSet rs2 = stmtCoordsByConditionId2.executeQuery()) {
						rs2.next();
						linkMustBeReversed = rs2.getInt(1) == 0;
					}
				}
				n++;
				
				if (shapeSeqNr == 999999)
					break;
			}
			
			// Reverses the n pairs in place by swapping pair i with pair n-1-i; e.g. pairs A, B, C
			// become C, B, A, and the middle pair stays.
			if (linkMustBeReversed)
				for (int i = 0; i < n / 2; i++) {
					int j = n - 1 - i;
					int t = coordBuf[2 * i];
					coordBuf[2 * i] = coordBuf[2 * j];
					coordBuf[2 * j] = t;
					
					t = coordBuf[2 * i + 1];
					coordBuf[2 * i + 1] = coordBuf[2 * j + 1];
					coordBuf[2 * j + 1] = t;
				}
				
			int firstCoordIndexOfCurrentLink = -1;
			
			// The second pass handles every later link on the same cursor, continuing where the
			// first pass stopped.
			while (rs.next()) {
				coordBuf[2 * n] = rs.getInt(1);
				coordBuf[2 * n + 1] = rs.getInt(2);
				int z = rs.getInt(3);
				int shapeSeqNr = rs.getInt(7);
				
				if (shapeSeqNr == 0) {
					firstCoordIndexOfCurrentLink = n;
					// A link is reversed when its first point differs from the previous point in
					// x, y or z; coordBuf[2n-2] and [2n-1] hold the previous point.
					linkMustBeReversed 
						=  (coordBuf[2 * n    ]     != coordBuf[2 * n - 2] ||
						coordBuf[2 * n    + 1] != coordBuf[2 * n - 1] ||
						z                      != prevZ);
				}
				
				prevZ = z;
				n++;
				
				// At the link's end, the reversal covers only the points from
				// firstCoordIndexOfCurrentLink to n-1.
				if (shapeSeqNr == 999999) {
					if (linkMustBeReversed)
						for (int i = firstCoordIndexOfCurrentLink; i
								< firstCoordIndexOfCurrentLink
										+ (n - firstCoordIndexOfCurrentLink)
												/ 2; i++) {
							int j = n - 1
									- (i - firstCoordIndexOfCurrentLink);
							int t = coordBuf[2 * i];
							coordBuf[2 * i] = coordBuf[2 * j];
							coordBuf[2 * j] = t;
							
							t = coordBuf[2 * i + 1];
							coordBuf[2 * i + 1] = coordBuf[2 * j + 1];
							coordBuf[2 * j + 1] = t;
						}
						
					// Shifts the later pairs down by one, which drops the link's first stored
					// point as the joint already present from the previous link, and n shrinks by
					// one. E.g. a previous end P followed by link points P, Q, R leaves only Q and
					// R appended.
					for (int i =
			            firstCoordIndexOfCurrentLink; i < n - 1; i++) {
						coordBuf[2 * i] = coordBuf[2 * i + 2];
						coordBuf[2 * i + 1] = coordBuf[2 * i + 3];
					}
					n--;
				}
			}
		}
		// A path with no points throws, so a returned array is never empty.
		if (n == 0)
			throw new Exception("Condition with condition id " + condId
					+ " missing");
		// n points give 2n ints.
		int[] result = new int[n * 2];
		System.arraycopy(coordBuf, 0, result, 0, n * 2);
		return result;
	}

	/**
	 * Points of the link that carries the lane, in shape order; a lane without link points throws.
	 */
	private int[] getSegmentCoordsByLaneId(long laneId) throws Exception {
		if (stmtCoordsByLaneId == null)
			stmtCoordsByLaneId = map.prepareForAnyDB(con,
			    "select lon, lat from rdf_link_geometry g, rdf_lane l where " +
				"g.link_id = l.link_id and lane_id = ? order by seq_num");
				
		int n = 0;
		stmtCoordsByLaneId.setLong(1, laneId);
		try (ResultSet rs = stmtCoordsByLaneId.executeQuery()) {
			while (rs.next()) {
				coordBuf[n++] = rs.getInt(1);
				coordBuf[n++] = rs.getInt(2);
			}
		}
		if (n == 0) 
			throw new Exception("Lane with id " + laneId + " missing");
		
		int[] result = new int[n];
		System.arraycopy(coordBuf, 0, result, 0, n);
		return result;
	}


	/**
	 * Adds the points of a sign's originating link directly to currentMapObject, without using
	 * coordBuf; a sign without points throws, having added nothing.
	 */
	private void addSignObjects(long signId, int z, boolean exterior)
			throws Exception {
		if (stmtCoordsBySignId == null)
			stmtCoordsBySignId = map.prepareForAnyDB(con,
			    "select lon, lat from rdf_link_geometry g, rdf_sign_origin o " +
				"where g.link_id = o.originating_link_id and o.sign_id " +
						"= ? order by g.seq_num");

		int n = 0;
		stmtCoordsBySignId.setLong(1, signId);
		try (ResultSet rs = stmtCoordsBySignId.executeQuery()) {
			while (rs.next()) {
				currentMapObject.add(rs.getInt(1), rs.getInt(2),
						z, exterior, false, 0);
				n++;
			}
		}
		if (n == 0)
			throw new Exception("Sign with sign id " + signId + " missing");
	}

	/**
	 * Collects a face's boundary from its links in face-link order. For inverted links the sort
	 * key is -seq_num, so their points run backwards: shapes 0, 1, 2 sort as 2, 1, 0.
	 */
	private int[] getFaceCoordsByFaceId(long faceId) throws Exception {
		if (stmtCoordsByFaceId == null)
			stmtCoordsByFaceId = map.prepareForAnyDB(con,
			    "select lon, lat from rdf_face_link fl, rdf_link_geometry g where " +
					"fl.link_id = g.link_id and face_id = ? order by " +
					"fl.seq_num, case fl.inverted when 'Y' then -g.seq_num when " +
					"'N' then g.seq_num end");
		int n = 0;
		stmtCoordsByFaceId.setLong(1, faceId);
		try (ResultSet rs = stmtCoordsByFaceId.executeQuery()) {
			while (rs.next()) {
				coordBuf[n++] = rs.getInt(1);
				coordBuf[n++] = rs.getInt(2);
			}
		}
		if (n == 0) 
			throw new Exception("Face with id " + faceId + " missing");
		
		int[] result = new int[n];
		System.arraycopy(coordBuf, 0, result, 0, n);
		return result;
	}
	
	/**
	 * Same face-link walk over all faces of a carto, face after face. Returns null instead of
	 * throwing when the carto has no faces, which makes readNext fall back to the carto's links.
	 */
	private int[] getCartoFacesByCartoId(long cartoId) throws Exception {
		if (stmtCoordsByCartoId == null)
			stmtCoordsByCartoId = map.prepareForAnyDB(con,
			    "select lon, lat from rdf_carto_face cf, " +
					"rdf_face_link fl, rdf_link_geometry g where cf.face_id = " +
					"fl.face_id and fl.link_id = g.link_id and carto_id = ? order " +
					"by cf.face_id, fl.seq_num, case fl.inverted when 'Y' then " +
					"-g.seq_num when 'N' then g.seq_num end");
		int n = 0;
		stmtCoordsByCartoId.setLong(1, cartoId);
		try (ResultSet rs = stmtCoordsByCartoId.executeQuery()) {
			while (rs.next()) {
				coordBuf[n++] = rs.getInt(1);
				coordBuf[n++] = rs.getInt(2);
			}
		}
		if (n == 0) return null;
		int[] result = new int[n];
		System.arraycopy(coordBuf, 0, result, 0, n);
		return result;
	}

	/**
	 * Walks all faces of a building and stores lon, lat and a flag per point, three ints each; the
	 * flag is 1 when is_exterior is "Y" and 0 otherwise.
	 */
	private int[] getCartoCoordsByBuildingId(long buildingId) 
	    throws Exception {
		if (stmtCoordsByBuildingId == null)
			stmtCoordsByBuildingId = map.prepareForAnyDB(con,
			    "select lon, lat, is_exterior from rdf_building_face bf, " +
					"rdf_face_link fl, rdf_link_geometry g where bf.face_id = " +
					"fl.face_id and fl.link_id = g.link_id and building_id = ? order " +
					"by bf.face_id, fl.seq_num, case fl.inverted when 'Y' then " +
					"-g.seq_num when 'N' then g.seq_num end");
		int n = 0;
		stmtCoordsByBuildingId.setLong(1, buildingId);
		try (ResultSet rs = stmtCoordsByBuildingId.executeQuery()) {
			while (rs.next()) {
				coordBuf[n++] = rs.getInt(1);
				coordBuf[n++] = rs.getInt(2);
				coordBuf[n++] = rs.getString(3).equals("Y") ? 1 : 0; // is_exterior
			}
		}
		if (n == 0) 
			throw new Exception("Building with id " + buildingId + " missing");
		
		int[] result = new int[n];
		System.arraycopy(coordBuf, 0, result, 0, n);
		return result;
	}

	/**
	 * Groups the carto's link shape rows by link id into MapDisplayObjectCartoLink objects with
	 * ref and non-ref node ids, stores each link's points as lat, lon, z triples in degrees, and
	 * lets Tesselator assemble polygons from the unordered links. No resulting polygon throws.
	 */
	private List<List<MapDisplayObject>> getCartoLinksByCartoId(long cartoId) 
	    throws Exception {
		if (stmtCoordsByCartoLinkId == null)
			stmtCoordsByCartoLinkId = map.prepareForAnyDB(con,
			    "SELECT crl.link_id, lon, lat, z_coord, rl.ref_node_id, " +
				"rl.nonref_node_id FROM rdf_carto_link crl, rdf_link_geometry g, " +
				"rdf_link rl WHERE crl.link_id = g.link_id AND rl.link_id = " +
				"crl.link_id AND carto_id = ? ORDER BY crl.LINK_ID, g.SEQ_NUM ");
		stmtCoordsByCartoLinkId.setLong(1, cartoId);		
		List<MapDisplayObjectCartoLink> listWithAllLinks = new ArrayList<MapDisplayObjectCartoLink>();
		int iNewLinkId = -1, iCurrLinkId = -1;
		MapDisplayObjectCartoLink ptrCurrLink = null;
		MapDisplayObjectCartoLink ptrNewLink;
		List<Double> listLats = new ArrayList<Double>();
		List<Double> listLons = new ArrayList<Double>();
		List<Double> listZs = new ArrayList<Double>();
		try (ResultSet rs = stmtCoordsByCartoLinkId.executeQuery()) {
			while (rs.next()) {
				iNewLinkId = rs.getInt(1);
				// A link is closed off when a row of another link id arrives; rows are ordered by
				// link id, so each link's rows come in one run.
				if (iNewLinkId != iCurrLinkId) { // The first time when changing to a new link, create the current LinkId
					if (ptrCurrLink != null) {
						double[] latLonZ = new double[3*listLats.size()];
						for (int i = 0; i < listLats.size(); i++) {
							latLonZ[i*3] = listLats.get(i);
							latLonZ[i*3+1] = listLons.get(i);
							latLonZ[i*3+2] = listZs.get(i);
						}
						ptrCurrLink.latLonZ = latLonZ;
						listWithAllLinks.add(ptrCurrLink);
					}
					
					ptrNewLink =  new MapDisplayObjectCartoLink();
					ptrNewLink.setCartoId(cartoId);
					ptrNewLink.setRefNodeId(rs.getInt(5));
					ptrNewLink.setNonRefNodeId(rs.getInt(6));
					ptrNewLink.linkId = iNewLinkId;
					ptrCurrLink = ptrNewLink;
					iCurrLinkId = iNewLinkId;
					listLats = new ArrayList<Double>();
					listLons = new ArrayList<Double>();
					listZs = new ArrayList<Double>();
				}
				// Values are converted to degrees, e.g. 1050000 becomes 10.5; z_coord is divided
				// by the same factor.
				listLons.add(Double.valueOf(rs.getInt(2)/DEGREE_TO_NTU));
				listLats.add(Double.valueOf(rs.getInt(3)/DEGREE_TO_NTU));
				listZs.add(Double.valueOf(rs.getInt(4)/DEGREE_TO_NTU));
			}
			
			// Add the geometry of the last link to the result
			double[] latLonZ = new double[3*listLats.size()];
			// The loop closes each link only when the next link starts, so the last link is closed
			// here.
			for (int i = 0; i < listLats.size(); i++) {
				latLonZ[i*3] = listLats.get(i);
				latLonZ[i*3+1] = listLons.get(i);
				latLonZ[i*3+2] = listZs.get(i);
			}
			if (ptrCurrLink != null) ptrCurrLink.latLonZ = latLonZ;
			listWithAllLinks.add(ptrCurrLink);
		}
		List<List<MapDisplayObject>> listMultiPolygons = 
		    new ArrayList<List<MapDisplayObject>>();
		Tesselator.createPolygonOutOfUnsortedLinks(listWithAllLinks, 
				listMultiPolygons);
		if (listMultiPolygons.size() == 0) {
			throw new Exception("Carto with id " + cartoId + " missing");
		} 
		return listMultiPolygons;
		

	}
	
	/**
	 * Finds points for an admin place, trying in order: its carto faces, which give an exact
	 * outline; links with the place on either side; links of its DA zones; and links of places of
	 * admin order 8 or 9 whose order8_id is this place. Each later query runs only when the
	 * earlier ones found nothing. Points from the last three are reduced to a spanning polygon; no
	 * points at all give an empty array.
	 */
	private int[] getCartoCoordsByAdminPlaceId(long adminId) 
	    throws Exception {
		if (stmtCoordsByAdminId1 == null) {
			String s = "select lon, lat from rdf_carto c, rdf_carto_face cf, " +
					"rdf_face_link fl, rdf_link_geometry g where c.carto_id = " +
					"cf.carto_id and cf.face_id = fl.face_id and fl.link_id = " +
					"g.link_id and c.named_place_id = ? order by cf.face_id, " +
					"fl.seq_num, case fl.inverted when 'Y' then -g.seq_num when 'N' " +
					"then g.seq_num end";
			stmtCoordsByAdminId1 = map.prepareForAnyDB(con, s);
			
			// Points are snapped to a 100-unit grid by rounding lon/100 and lat/100, so distinct
			// drops near-duplicates; e.g. 1234567 becomes 12346 and is restored to 1234600 below.
			s =
					"select distinct round(lon/100.0,0), round(lat/100.0,0) from " +
					"rdf_link l, rdf_link_geometry lg where l.link_id = lg.link_id " +
					"and ? in (l.left_admin_place_id, l.right_admin_place_id)";
					
					
			stmtCoordsByAdminId2 = map.prepareForAnyDB(con, s);
			
			s =
					"select distinct round(lon/100.0,0), round(lat/100.0,0) from " +
					"rdf_admin_hierarchy ah, rdf_link l, rdf_link_geometry lg " +
					"where ah.admin_place_id in (l.left_admin_place_id," +
					"l.right_admin_place_id) and l.link_id = lg.link_id   and " +
					"ah.admin_order in (9,8) and ah.order8_id = ?";
					
			stmtCoordsByAdminId3 = map.prepareForAnyDB(con, s);
			
			s =
					"select distinct round(lon/100.0,0), round(lat/100.0,0) from " +
					"rdf_zone z, rdf_link_zone lz, rdf_link_geometry lg where " +
					"z.admin_place_id = ? and z.zone_id = lz.zone_id and lz.link_id " +
					"= lg.link_id and z.zone_type = 'DA'";
					
			stmtCoordsByAdminId4 = map.prepareForAnyDB(con, s);
		}
		
		int n = 0;
		long sumX = 0, sumY = 0;
		boolean exactGeometry = false; // "builtup area" geometry known and identified by rdf_carto
		stmtCoordsByAdminId1.setLong(1, adminId);
		try (ResultSet rs1 = stmtCoordsByAdminId1.executeQuery()) {
			while (rs1.next()) {
				coordBuf[n++] = rs1.getInt(1);
				coordBuf[n++] = rs1.getInt(2);
				exactGeometry = true;
			}
		}
		
		if (n == 0) {
			stmtCoordsByAdminId2.setLong(1, adminId);
			try (ResultSet rs2 = stmtCoordsByAdminId2.executeQuery()) {
				while (rs2.next()) {
					int x = rs2.getInt(1) * 100;
					int y = rs2.getInt(2) * 100;
					coordBuf[n++] = x;
					coordBuf[n++] = y;
					sumX += x;
					sumY += y;
				}
			}
		}
		
		if (n == 0) {
			stmtCoordsByAdminId4.setLong(1, adminId);
			try (ResultSet rsz = stmtCoordsByAdminId4.executeQuery()) {
				while (rsz.next()) {
					int x = rsz.getInt(1) * 100;
					int y = rsz.getInt(2) * 100;
					coordBuf[n++] = x;
					coordBuf[n++] = y;
					sumX += x;
					sumY += y;
				}
			}
		}
		
		if (n == 0) {
			log.info("Admin place with id " + adminId + " has no carto & no " +
					"links that directly belong to it, looking for order8's builtup " +
					"links...");
			stmtCoordsByAdminId3.setLong(1, adminId);
			try (ResultSet rs3 = stmtCoordsByAdminId3.executeQuery()) {
				while (rs3.next()) {
					int x = rs3.getInt(1) * 100;
					int y = rs3.getInt(2) * 100;
					coordBuf[n++] = x;
					coordBuf[n++] = y;
					sumX += x;
					sumY += y;
				}
			}
		}
		
		if (n == 0) {
			log.info("Looking for order8's builtup links also failed. Giving up.");
		}
		
		// Return the result
		if (!exactGeometry) {
			// Only sampled points go through the spanning polygon; an exact carto outline is kept
			// as read.
			n = getSpanningPolygonAroundPoints(n, coordBuf, sumX, sumY);
		}
		int[] result = new int[n];
		System.arraycopy(coordBuf, 0, result, 0, n);
		return result;
	}

	/**
	 * Replaces the n ints (n/2 points) in coordBuf by a closed polygon around them and returns the
	 * new int count. Points are grouped by direction from their centroid, only the farthest point
	 * of each group is kept, and the kept points are ordered by angle.
	 */
	private static int getSpanningPolygonAroundPoints(int n,
			int[] coordBuf, long sumX, long sumY) {
		// n counts ints, so sumX*2/n is the mean x: e.g. x values 100 and 300 give n=4, a sum of
		// 400 and a centre of 200. The n = 0 case is guarded against division by zero.
		int centerX = (int) (sumX * 2L / (n == 0 ? 1 : n));
		int centerY = (int) (sumY * 2L / (n == 0 ? 1 : n));
		int[] dx = new int[n / 2];
		int[] dy = new int[n / 2];
		int[] radii = new int[n / 2];
		int[] angles = new int[n / 2];
		int groupCount = 0; // number of groups of points lying in roughly the same direction
		for (int i = 0; i < n / 2; i++) {
			// determine whether this point lies in the direction of one of the existing groups
			int j;
			int dxn = coordBuf[2 * i] - centerX;
			int dyn = coordBuf[2 * i + 1] - centerY;
			int rn = (int) Math.round(Math.sqrt((double) dxn * dxn + (double) dyn * dyn));
			// Angle in hundredths of a radian, from about -314 to 314, used only for sorting.
			int an = (int) Math.round(Math.atan2(dyn, dxn) * 100);
			
			for (j = 0; j < groupCount; j++) {
				double gdist = Math.sqrt((double) (dxn - dx[j]) * (dxn - dx[j]) + (double) (dyn - dy[j]) * (dyn - dy[j]));
				double rdist = rn - radii[j];
				
				// A point joins group j when the radius difference exceeds 10/13 of the distance
				// between the two points, i.e. both lie nearly on one ray from the centre. A group
				// at (100,0) and a point at (200,10) give a distance of about 100.5 and a radius
				// difference of about 100; 1300 > 1005, so the point joins and, lying farther out,
				// replaces the group point. A point at (0,100) gives 0 against about 141 and
				// starts a new group.
				if (Math.abs(rdist) * 13 > gdist * 10) {
					// same direction as group j: keep whichever point lies farther out
					if (rdist >= 0) {
						dx[j] = dxn;
						dy[j] = dyn;
						radii[j] = rn;
						angles[j] = an;
					}
					break;
				}
			}
			
			if (j == groupCount) {
				// no matching group: create a new one
				dx[groupCount   ] = dxn;
				dy[groupCount   ] = dyn;
				radii[groupCount   ] = rn;
				angles[groupCount++] = an;
			}
		}
		// At this point we have determined all the groups. 
		// Now sort the groups by ascending angle
		for (int i = 0; i < groupCount - 1; i++)
			for (int j = i + 1; j < groupCount; j++)
				if (angles[i] > angles[j]) {
					int t;
					t = dx[i];
					dx[i] = dx[j];
					dx[j] = t;
					t = dy[i];
					dy[i] = dy[j];
					dy[j] = t;
					t = angles[i];
					angles[i] = angles[j];
					angles[j] = t;
				}
		// Each kept point takes two ints, plus two more to repeat the first point, e.g. 5 groups
		// give 12 ints; no points give 0.
		n = groupCount == 0 ? 0 : groupCount * 2
				+ 2; // need an extra coordinate pair to close the polygon
		// Offsets are turned back into absolute coordinates, overwriting the start of coordBuf,
		// whose old points are no longer needed.
		for (int i = 0; i < groupCount; i++) {
			coordBuf[2 * i] = dx[i] + centerX;
			coordBuf[2 * i + 1] = dy[i] + centerY;
		}
		
		if (n > 0) {
			// close the polygon (see above)
			coordBuf[2 * groupCount] = dx[0] + centerX;
			coordBuf[2 * groupCount + 1] = dy[0] + centerY;
		}
		return n;
	}

	/**
	 * Collects a zone's link points on a grid and returns their spanning polygon; the grid is 500
	 * for zone type GC and 100 otherwise. A missing zone, or one without links, gives an empty
	 * array.
	 */
	private int[] getCartoCoordsByZoneId(long zoneId) throws Exception {
		if (stmtCoordsByZoneId == null) {
			stmtCoordsByZoneId = map.prepareForAnyDB(con,
			    "select distinct round(lon/?,0), round(lat/?,0) from " +
					"rdf_link_zone lz, rdf_link_geometry lg where lz.link_id = " +
					"lg.link_id and lz.zone_id = ?");
					
			stmtZoneType 
			= map.prepareForAnyDB(con,
					"select zone_type from rdf_zone where zone_id = ?");
					
		}
		String zoneType = "";
		stmtZoneType.setLong(1, zoneId);
		try (ResultSet rs = stmtZoneType.executeQuery()) {
			if (!rs.next()) {
				log.info("Zone with id " + zoneId + " does not exist");
				return new int[0];
			}
			zoneType = rs.getString(1);
		}
		
		int gridSize = zoneType.equals("GC") ? 500 : 100;
		// The grid size is bound as the divisor of both rounding expressions and multiplied back
		// below, e.g. with 500 the lon 1234567 becomes 2469 and then 1234500.
		stmtCoordsByZoneId.setFloat(1, gridSize);
		stmtCoordsByZoneId.setFloat(2, gridSize);
		stmtCoordsByZoneId.setLong(3, zoneId); 
		
		int n = 0;
		long sumX = 0, sumY = 0;
		try (ResultSet rs = stmtCoordsByZoneId.executeQuery()) {
			while (rs.next()) {
				int x = rs.getInt(1) * gridSize;
				int y = rs.getInt(2) * gridSize;
				sumX += x;
				sumY += y;
				coordBuf[n++] = x;
				coordBuf[n++] = y;
			}
			if (n == 0) {
				log.info("Zone with id " + zoneId + " has no links belonging to it");
			} else {
				n = getSpanningPolygonAroundPoints(n, coordBuf, sumX, sumY);
			}
			
			int[] result = new int[n];
			System.arraycopy(coordBuf, 0, result, 0, n);
			return result;
		}
	}

	/**
	 * Looks up a POI's location through city POI and POI address links, and through the XTDP
	 * tables when both exist; the first returned row wins, and no row throws.
	 */
	private int[] getPointCoordsByPoiId(long poiId) throws Exception {
		int[] lonLat = new int[2];
		boolean found = false;
		if (stmtCoordsByPoiId == null) {
			/*
			 * Checking if extended poi tables in the rdf database exist
			 */
			extendedPoiTableExists = 
			    map.tableExists("XTDP_POI_ADDRESS") && 
			       map.tableExists("XTDP_LOCATION");

			 /* Extended poi query if extended table exists*/
			String s = "select lon, lat from rdf_city_poi p, rdf_location l where " +
				"p.location_id = l.location_id and p.poi_id = ? union all select lon, " +
				"lat from rdf_poi_address p, rdf_location l where p.location_id = " +
				"l.location_id and p.poi_id = ? ";
			// The statement gets a third placeholder only when the extended tables exist, matching
			// the conditional bind below.
			if (extendedPoiTableExists)
				s = s +
					"union all select lon, lat from xtdp_poi_address pa, xtdp_location " +
					"l where pa.location_id=l.location_id and pa.poi_id= ?";
			stmtCoordsByPoiId = map.prepareForAnyDB(con, s);
		}
		stmtCoordsByPoiId.setLong(1, poiId);
		stmtCoordsByPoiId.setLong(2, poiId);
		if (extendedPoiTableExists)
			stmtCoordsByPoiId.setLong(3, poiId);
		
		try (ResultSet rs = stmtCoordsByPoiId.executeQuery()) {
			if (rs.next()) {
				lonLat[0] = rs.getInt(1);
				lonLat[1] = rs.getInt(2);
				found = true;
			}
		}
		if (!found)
			throw new Exception("POI with id " + poiId + " missing");
		
		return lonLat;
	}
	
	/**
	 * Node position from rdf_node; a missing node throws.
	 */
	private int[] getPointCoordsByNodeId(long nodeId) throws Exception {
		int[] lonLat = new int[2];
		boolean found = false;
		if (stmtCoordsByNodeId == null) {
			String s = "select lon, lat from rdf_node where node_id = ?";
			stmtCoordsByNodeId = map.prepareForAnyDB(con, s);
		}
		stmtCoordsByNodeId.setLong(1, nodeId);
		try (ResultSet rs = stmtCoordsByNodeId.executeQuery()) {
			if (rs.next()) {
				lonLat[0] = rs.getInt(1);
				lonLat[1] = rs.getInt(2);
				found = true;
			}
		}
		if (!found)
			throw new Exception("Node with id " + nodeId + " missing");
		
		return lonLat;
	}
	
	/**
	 * Feature point position; a missing feature point throws.
	 */
	private int[] getPointCoordsByFeaturePointId(long fpId) throws Exception {
		int[] lonLat = new int[2];
		boolean found = false;
		if (stmtCoordsByFeaturePointId == null) {
			stmtCoordsByFeaturePointId = map.prepareForAnyDB(con,
			    "select lon, lat from rdf_feature_point where fp_id = ? ");
		}
		stmtCoordsByFeaturePointId.setLong(1, fpId);
		try (ResultSet rs = stmtCoordsByFeaturePointId.executeQuery()) {
			if (rs.next()) {
				lonLat[0] = rs.getInt(1);
				lonLat[1] = rs.getInt(2);
				found = true;
			}
		}
		if (!found)
			throw new Exception("Feature Point with id " + fpId + " missing");
		
		return lonLat;
	}
		
	/**
	 * Address point position, preferring display_lon and display_lat, each one when it is not
	 * NULL.
	 */
	private int[] getPointCoordsByPointAddressId(long paId) 
	    throws Exception {
		int[] lonLat = new int[2];
		boolean found = false;
		
		if (stmtCoordsByAddressPointId == null) {
			stmtCoordsByAddressPointId = map.prepareForAnyDB(con,
			    "select " +
				"case when display_lon is null then lon else display_lon end as " +
				"lon,        " +
				"case when display_lat is null then lat else display_lat end as lat " +
				"from rdf_address_point where address_point_id = ?");
		}
		stmtCoordsByAddressPointId.setLong(1, paId);
		
		try (ResultSet rs = stmtCoordsByAddressPointId.executeQuery()) {
			if (rs.next()) {
				lonLat[0] = rs.getInt(1);
				lonLat[1] = rs.getInt(2);
				found = true;
			}
		}
		if (!found)
			throw new Exception("Point Address with id " + paId + " missing");
		
		return lonLat;
	}

	/**
	 * Reads the name, type and size of every result column and assigns roles by name, ignoring
	 * case. Most geometry sources claim id1Pos only while it is free, so the first matching column
	 * in query order wins. LINK_ID can still take over from CARTO_ID, FACE_ID or BUILDING_ID, and
	 * FACE_ID from CARTO_ID or BUILDING_ID. So columns carto_id, link_id give link geometry, while
	 * link_id, carto_id keep the link and leave carto_id a plain attribute.
	 */
	private void readResultSetMetaData(ResultSet rs) throws Exception {
		ResultSetMetaData rsm = rs.getMetaData();
		nAttributes = rsm.getColumnCount();
		nGeometryAttributes = 0;
		columnNames = new String[nAttributes];
		columnTypes = new int[nAttributes];
		columnSizes = new int[nAttributes];
		columnIsGeometry = new boolean[nAttributes];
		boolean ldmFlag = map.getDbIsLdm();
		for (int i = 1; i <= nAttributes; i++) {
			String n = rsm.getColumnName(i);
			columnNames[i - 1] = n;
			columnTypes[i - 1] = rsm.getColumnType(i);

			/*
			 * workaround for implicitly typed columns reported with datatype zero
			 */
			if (columnTypes[i - 1] == Types.NULL
			    && map.getDatabaseType() == 4) {
				// For database type 4, a column reported as Types.NULL becomes INTEGER when its
				// name ends in _ID or is one of the listed names, and VARCHAR otherwise.
				if (n.toUpperCase().endsWith("_ID")) {
					System.out.println("MapObjectQuery: Got datatype zero for '"
							+ n + "' column, assuming NUMBER");
					columnTypes[i - 1] = Types.INTEGER;
				}
				for (String knownIntField : new String[] {
						"HEIGHT",
						"GROUND_CLEARANCE",
						"POPULATION",
						"FEATURE_TYPE",
						"ADDRESS_POINT_ID",
						"LON",
						"LAT"
				}) {
					if (n.equalsIgnoreCase(knownIntField)) {
						System.out.println("MapObjectQuery: Got datatype zero for '"
								+ n + "' column, assuming NUMBER");
						
						columnTypes[i - 1] = Types.INTEGER;
					}
				}
				if (columnTypes[i - 1] == Types.NULL
				    && map.getDatabaseType() == 4) {
					System.out.println("MapObjectQuery: Warning - got datatype zero for '"
							+ n + "' column, assuming VARCHAR");
					columnTypes[i - 1] = Types.VARCHAR;
				}
			}
			
			if (map.getDatabaseType() == 2
					&& columnTypes[i - 1] == Types.CHAR) {
				/*
				 * CONTROLLED_BY and CLAIMED_BY get a size of 3, all other char
				 * columns a size of 1
				 */
				if (columnNames[i - 1].toUpperCase().equals("CONTROLLED_BY")
						|| columnNames[i - 1].toUpperCase().equals("CLAIMED_BY"))
					columnSizes[i - 1] = 3;
				else columnSizes[i - 1] = 1;
			} else if (map.getDatabaseType() == 2 && 
          columnTypes[i - 1] == Types.VARCHAR) {
			/**
			 * Fixed string length of 4000 for varchar columns
			 */
			  columnSizes[i - 1] = 4000;
			} else {
				columnSizes[i - 1] =  rsm.getPrecision(i);
			}

			if (!ldmFlag) {
				// LINE_NUM and FACE_NUM share one grouping position, so whichever comes later in
				// the query is used.
				if (n.equalsIgnoreCase("LINE_NUM")) {
					groupObjectsByThisValuePos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("FACE_NUM")) {
					groupObjectsByThisValuePos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("POLYGON_ID")) {
					groupPolygonsByThisValuePos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				}
				else if (n.equalsIgnoreCase("WKT") && id1Pos == -1) {
					idType = ID_TYPE_WKT;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else
				if (n.equalsIgnoreCase("LAT_LON_DEGREE_ARRAY") && id1Pos == -1) {
					idType = ID_TYPE_LAT_LON_DEGREE_ARRAY;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("LAT_LON_Z_DEGREE_ARRAY") && id1Pos == -1) {
					idType = ID_TYPE_LAT_LON_Z_DEGREE_ARRAY;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else
				if (n.equalsIgnoreCase("LINK_ID") &&
						(id1Pos == -1 || idType == ID_TYPE_CARTO_ID || idType == ID_TYPE_FACE_ID
						|| idType == ID_TYPE_BUILDING_ID)) {
					idType = ID_TYPE_LINK_ID;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if ((n.equalsIgnoreCase("LAT") || n.equalsIgnoreCase("POINT_LAT")) &&
						(idType == ID_TYPE_STILL_UNKNOWN || (idType == ID_TYPE_POINT_LAT_LON && id1Pos == -1))) {
					// LAT/POINT_LAT fill id1 and LON/POINT_LON fill id2 only while no other id
					// type is chosen. A query with poi_id before lat therefore keeps the POI
					// lookup and returns lat and lon as attributes.
					idType = ID_TYPE_POINT_LAT_LON;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if ((n.equalsIgnoreCase("LON") || n.equalsIgnoreCase("POINT_LON")) &&
						(idType == ID_TYPE_STILL_UNKNOWN || (idType == ID_TYPE_POINT_LAT_LON && id2Pos == -1))) {
					idType = ID_TYPE_POINT_LAT_LON;
					id2Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else
				if (n.equalsIgnoreCase("LAT_DEGREE") && id1Pos == -1) {
					idType = ID_TYPE_LAT_LON_DEGREE;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("LON_DEGREE") && id2Pos == -1) {
					idType = ID_TYPE_LAT_LON_DEGREE;
					id2Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("POI_ID") && id1Pos == -1) {
					idType = ID_TYPE_POI_ID;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("NODE_ID") && id1Pos == -1) {
					idType = ID_TYPE_NODE_ID;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("RECT_LAT_MIN") && id1Pos == -1) {
					// Each of the four RECT columns fills its own slot, in the order lat min, lon
					// min, lat max, lon max that the bounding box case expects.
					idType = ID_TYPE_BOUNDING_BOX_LAT_LON;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("RECT_LON_MIN") && id2Pos == -1) {
					idType = ID_TYPE_BOUNDING_BOX_LAT_LON;
					id2Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("RECT_LAT_MAX") && id3Pos == -1) {
					idType = ID_TYPE_BOUNDING_BOX_LAT_LON;
					id3Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("RECT_LON_MAX") && id4Pos == -1) {
					idType = ID_TYPE_BOUNDING_BOX_LAT_LON;
					id4Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("FACE_ID") &&
						(id1Pos == -1 || idType == ID_TYPE_CARTO_ID 
						|| idType == ID_TYPE_BUILDING_ID)) {
					idType = ID_TYPE_FACE_ID;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("CARTO_ID") && id1Pos == -1) {
					idType = ID_TYPE_CARTO_ID;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("BUILDING_ID") && id1Pos == -1) {
					idType = ID_TYPE_BUILDING_ID;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("ADMIN_PLACE_ID") && id1Pos == -1) {
					idType = ID_TYPE_ADMIN_PLACE_ID;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("NAV_STRAND_ID") && id1Pos == -1) {
					idType = ID_TYPE_STRAND_ID;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("LANE_NAV_STRAND_ID") && id1Pos == -1) {
					idType = ID_TYPE_LANE_NAV_STRAND_ID;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("LANE_ID") && id1Pos == -1) {
					idType = ID_TYPE_LANE_ID;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("CONDITION_ID") && id1Pos == -1) {
					idType = ID_TYPE_CONDITION_ID;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("SIGN_ID") && id1Pos == -1) {
					idType = ID_TYPE_SIGN_ID;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("ZONE_ID") && id1Pos == -1) {
					idType = ID_TYPE_ZONE_ID;
					id1Pos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("SDO") && sdoPos == -1) {
					// The adapter is built once for the connection, with the
					// SdoSpatialRefSystemWgs84 system as its default; a second SDO column is
					// ignored because sdoPos is already taken.
					idType = ID_TYPE_ORACLE_SDO;
					sdoPos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
					if (sdoAdapter == null) {
						sdoAdapter = OraSpatialManager
								.getGeometryAdapter("SDO", "8.1.6",
						    STRUCT.class, STRUCT.class, null, con);
						sdoAdapter.setDefaultSRS(
						      new SdoSpatialRefSystemWgs84());
					}
				}
				else if (n.equalsIgnoreCase("HEIGHT_UPON_SURFACE") && zPos == -1) {
					zPos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				}
				else if (n.equalsIgnoreCase("ZLEVEL") && zLevelPos == -1) {
					if (zPos != -1)	log.info("Warning: Both Height and Z-Level are in " +
				    "the result, only zlevel will be used in the geometry");
					zLevelPos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				} else if (n.equalsIgnoreCase("IS_EXTERIOR") && exteriorPos == -1) {
					// IS_EXTERIOR and BRACKETCOUNT are read per row as ring flags; they count as
					// geometry columns, so they are hidden along with them when suppressing.
					exteriorPos = i;
					columnIsGeometry[i - 1] = true;
					nGeometryAttributes++;
				}
				  else if (n.equalsIgnoreCase("BRACKETCOUNT") && bracketPos == -1) {
					  bracketPos = i;
					  columnIsGeometry[i - 1] = true;
					  nGeometryAttributes++;
					}
					else if (n.equalsIgnoreCase("FEATURE_TYPE") && 
                  featureTypePos == -1) {
						// FEATURE_TYPE feeds the feature type selector and also counts as a
						// geometry column.
						featureTypePos = i;
						columnIsGeometry[i - 1] = true;
						nGeometryAttributes++;
					} else if (n.equalsIgnoreCase("FP_ID") && id1Pos == -1) {
						idType = ID_TYPE_FEATURE_POINT_ID;
						id1Pos = i;
						columnIsGeometry[i - 1] = true;
						nGeometryAttributes++;
					} else if (n.equalsIgnoreCase("ADDRESS_POINT_ID") && id1Pos == -1) {
						idType = ID_TYPE_POINT_ADDRESS_ID;
						id1Pos = i;
						columnIsGeometry[i - 1] = true;
						nGeometryAttributes++;
					}
				} else {// LDM column section
					// In LDM databases, LINK_ID and NODE_ID map to the LDM lookups, and
					// LDM_CITY_POI_ID and LDM_POI_ID both select the POI case, which picks its
					// table from the query text.
					if (n.equalsIgnoreCase("LDM_CARTO_ID") && id1Pos == -1) {
						idType = ID_TYPE_LDM_CARTO_ID;
						id1Pos = i;
						columnIsGeometry[i - 1] = true;
						nGeometryAttributes++;
					} else if (n.equalsIgnoreCase("LDM_CITY_POI_ID") && id1Pos == -1) {
						idType = ID_TYPE_LDM_POI_ID;
						id1Pos = i;
						columnIsGeometry[i - 1] = true;
						nGeometryAttributes++;
					} else if (n.equalsIgnoreCase("LINK_ID") && id1Pos == -1) {
						idType = ID_TYPE_LDM_LINK_ID;
						id1Pos = i;
						columnIsGeometry[i - 1] = true;
						nGeometryAttributes++;
					} else if (n.equalsIgnoreCase("NODE_ID") && id1Pos == -1) {
						idType = ID_TYPE_LDM_NODE_ID;
						id1Pos = i;
						columnIsGeometry[i - 1] = true;
						nGeometryAttributes++;
					} else if (n.equalsIgnoreCase("LDM_PLACE_ID") && id1Pos == -1) {
						idType = ID_TYPE_LDM_PLACE_ID;
						id1Pos = i;
						columnIsGeometry[i - 1] = true;
						nGeometryAttributes++;
					} else if (n.equalsIgnoreCase("LDM_POI_ID") && id1Pos == -1) {
						idType = ID_TYPE_LDM_POI_ID;
						id1Pos = i;
						columnIsGeometry[i - 1] = true;
						nGeometryAttributes++;
					} else if (n.equalsIgnoreCase("LDM_WKT") && id1Pos == -1) {
						idType = ID_TYPE_LDM_WKT;
						id1Pos = i;
						columnIsGeometry[i - 1] = true;
						nGeometryAttributes++;
					} else if (n.equalsIgnoreCase("LDM_SDO") && sdoPos == -1) {
						idType = ID_TYPE_LDM_SDO;
						sdoPos = i;
						columnIsGeometry[i - 1] = true;
						nGeometryAttributes++;
						if (sdoAdapter == null) {
							sdoAdapter = OraSpatialManager
									.getGeometryAdapter("LDM_SDO", "8.1.6",
							    STRUCT.class, STRUCT.class, null, con);
							sdoAdapter.setDefaultSRS(
							    new SdoSpatialRefSystemWgs84());
						}
					}
					else if (n.equalsIgnoreCase("FEATURE_TYPE") && 
								  featureTypePos == -1) {
								featureTypePos = i;
								columnIsGeometry[i - 1] = true;
								nGeometryAttributes++;
							} 
					 else if (n.equalsIgnoreCase("LDM_POINT_LAT") && id1Pos == -1) {
						idType = ID_TYPE_LDM_POINT_LAT_LON;
						id1Pos = i;
						columnIsGeometry[i - 1] = true;
						nGeometryAttributes++;
					} else if (n.equalsIgnoreCase("LDM_POINT_LON") && id2Pos == -1) {
						idType = ID_TYPE_LDM_POINT_LAT_LON;
						id2Pos = i;
						columnIsGeometry[i - 1] = true;
						nGeometryAttributes++;
					} else if (n.equalsIgnoreCase("LDM_RECT_LAT_MIN") && id1Pos == -1) {
						idType = ID_TYPE_LDM_BOUNDING_BOX_LAT_LON;
						id1Pos = i;
						columnIsGeometry[i - 1] = true;
						nGeometryAttributes++;
					} 
					  
					  else if (n.equalsIgnoreCase("LDM_RECT_LON_MIN") && id2Pos == -1) {
						idType = ID_TYPE_LDM_BOUNDING_BOX_LAT_LON;
						id2Pos = i;
						columnIsGeometry[i - 1] = true;
						nGeometryAttributes++;
					} else if (n.equalsIgnoreCase("LDM_RECT_LAT_MAX") && id3Pos == -1) {
						idType = ID_TYPE_LDM_BOUNDING_BOX_LAT_LON;
						id3Pos = i;
						columnIsGeometry[i - 1] = true;
						nGeometryAttributes++;
					} else if (n.equalsIgnoreCase("LDM_RECT_LON_MAX") && id4Pos == -1) {
						idType = ID_TYPE_LDM_BOUNDING_BOX_LAT_LON;
						id4Pos = i;
						columnIsGeometry[i - 1] = true;
						nGeometryAttributes++;
					}
				}

		}
		// The full-width names and types are kept before trimming because readNext and
		// getColumnNamesUsedForGeometry index them by result column, including the geometry columns.
		columnNamesOriginal = columnNames;
		// When not suppressing, the filters return their argument, so the trimmed and full name
		// arrays are the same object.
		columnNames = removeGeometryAttributes(columnNames);
		columnTypesOriginal = columnTypes.clone();
		columnTypes = removeGeometryAttributes(columnTypes);
		columnSizes = removeGeometryAttributes(columnSizes);
	}

	/**
	 * Client-facing metadata; after suppression these arrays line up with the attribute arrays of
	 * returned objects.
	 */
	public String[] getColumnNames() {
		return columnNames;
	}

	public int[] getColumnTypes() {
		return columnTypes;
	}

	public int[] getColumnSizes() {
		return columnSizes;
	}

	/**
	 * Converts each member of an SDO collection; polygons keep only their exterior ring, and any
	 * other member type throws.
	 */
	private void convertSdoGeoCollectionLines(GeometryCollection geo,
			List<Polygon> polygons, int z, boolean exterior,
			boolean lineToNextPointIsFromTiling) throws Exception {
			for (int i = 0; i < geo.getNumGeometries(); i++) {
				Geometry g = geo.getGeometryAt(i);
				if (g instanceof LineString)
					convertSdoPolyLine((LineString) g, polygons, z, exterior,
							false);
				else if (g instanceof MultiLineString)
					convertSdoPolyLines((MultiLineString) g, polygons, z,
							exterior, false);
				else if (g instanceof MultiPolygon)
					convertSdoPolygons((MultiPolygon) g, polygons, z, exterior,
							false);
				else if (g instanceof Polygon)
					convertSdoSimpleArea((Polygon) g, polygons, z, exterior, false);
				else
					throw new Exception("Unexpected geometry object " + g.getClass().getName());
			}
	}

	/**
	 * Each polygon of a multipolygon adds its exterior ring points to the same object, one polygon
	 * after another.
	 */
	private void convertSdoPolygons(MultiPolygon polys,
			List<Polygon> polygons, int z, boolean exterior,
			boolean lineToNextPointIsFromTiling) throws Exception {
			for (int i = 0; i < polys.getNumGeometries(); i++) {
				Geometry g = polys.getGeometryAt(i);
				if (!(g instanceof Polygon))
					throw new Exception("Unexpected geometry object " + g.getClass().getName());
				
				convertSdoSimpleArea((Polygon) g, polygons, z, exterior, false);
			}
	}


	private void convertSdoPolyLines(MultiLineString lines,
	      List<Polygon> polygons, int z, boolean exterior,
	      boolean lineToNextPointIsFromTiling) throws Exception {
		for (int i = 0; i < lines.getNumGeometries(); i++) {
			Geometry g = lines.getGeometryAt(i);
			if (!(g instanceof LineString))
				throw new Exception("Unexpected geometry object " +
						g.getClass().getName());
			
			convertSdoPolyLine((LineString) g, polygons, z, exterior, false);
		}
	}

	/**
	 * SDO points are scaled from degrees with rounding, e.g. 8.68213 becomes 868213; every point
	 * gets the row's z and exterior flag.
	 */
	private void convertSdoPolyLine(LineString line, List<Polygon> polygons,
			int z, boolean exterior, boolean lineToNextPointIsFromTiling)
			throws Exception {
		int numberOfPoints = line.getNumPoints();
		
		for (int i = 0; i < numberOfPoints; i++) {
			int x = (int) Math.round(line.getPointAt(i).getX() * DEGREE_TO_NTU);
			int y = (int) Math.round(line.getPointAt(i).getY() * DEGREE_TO_NTU);
			currentMapObject.add(x, y, z, exterior, false, 0);
		}
	}
	
	/**
	 * Adds only the exterior ring; interior rings are logged and not added.
	 */
	private void convertSdoSimpleArea(Polygon sdoArea,
			List<Polygon> polygons, int z, boolean exterior,
			boolean lineToNextPointIsFromTiling) throws Exception {
		CurveString[] holes;
		convertSdoPolygon(sdoArea.getExteriorRing(), polygons, z, exterior,
				false);
		holes = sdoArea.getInteriorRingArray();
		if (holes != null) {
			log.info("Ignoring area's holes");
		}
	}

	private void convertSdoPolygon(CurveString sdoPolygon,
	    List<Polygon> polygons, int z, boolean exterior,
	    boolean lineToNextPointIsFromTiling) throws Exception {
		int numberOfPoints = sdoPolygon.getNumPoints();
		for (int i = 0; i < numberOfPoints; i++) {
			int x = (int) Math.round(
					sdoPolygon.getPointAt(i).getX() * DEGREE_TO_NTU);
			int y = (int) Math.round(
					sdoPolygon.getPointAt(i).getY() * DEGREE_TO_NTU);
			currentMapObject.add(x, y, z, exterior, false, 0);
		}
	}
	
	private void convertSdoPoint(Point sdoPoint, List<Polygon> polygons, int z,
			boolean exterior) throws Exception {
		int x = (int) Math.round(sdoPoint.getX() * DEGREE_TO_NTU);
		int y = (int) Math.round(sdoPoint.getY() * DEGREE_TO_NTU);
		currentMapObject.add(x, y, z, exterior, false, 0);
	}

	/**
	 * Each entry is "x y" in degrees; the first two values are used and scaled, with half-up
	 * rounding for positive values.
	 */
	private void convertWktPointString(String[] xyCoords, int z, boolean exterior)
			throws Exception {
			for (int i = 0; i < xyCoords.length; i++) {
				String[] xyCoord = xyCoords[i].trim().split(" ");
				int x = (int) (Double.parseDouble(xyCoord[0].trim()) * DEGREE_TO_NTU + .5);
				int y = (int) (Double.parseDouble(xyCoord[1].trim()) * DEGREE_TO_NTU + .5);
				currentMapObject.add(x, y, z, exterior, false, 0);
			}
	}


	/**
	 * A POINT Z entry has the same x y z form as a line string Z entry, so the same parser adds
	 * it.
	 */
	private void convertWktPointStringZ(String[] xyzCoords, boolean exterior) throws Exception {
		convertWktLineStringZ(xyzCoords, exterior);
	}
		
	/**
	 * z is scaled by 1000, like HEIGHT_UPON_SURFACE in readNext, e.g. 12.5 becomes 12500, while x
	 * and y use the degree factor; the row's own z is not used.
	 */
	private void convertWktLineStringZ(String[] xyzCoords, boolean exterior) throws Exception {
		for (int i = 0; i < xyzCoords.length; i++) {
			String[] xyzCoord = xyzCoords[i].trim().split(" ");
			int x = (int) (Double.parseDouble(xyzCoord[0].trim()) * DEGREE_TO_NTU + .5);
			int y = (int) (Double.parseDouble(xyzCoord[1].trim()) * DEGREE_TO_NTU + .5);
			int z = (int) (Double.parseDouble(xyzCoord[2].trim()) * 1000 + .5);
			currentMapObject.add(x, y, z, exterior, false, 0);
		}
	}

	/**
	 * Adds lon, lat pairs with the given z and exterior flag; a trailing unpaired int is ignored.
	 */
	private void addMapObjectsSubsegmentShape(int[] lonLat, int z,
			boolean exterior, boolean lineToNextPointIsFromTiling) throws Exception {
		for (int i = 0; i < lonLat.length / 2; i++) {
			currentMapObject.add(
					lonLat[2 * i], lonLat[2 * i + 1],
					z, exterior, false, 0);
		}
	}

	/**
	 * Adds lon, lat, exterior triples as built by getCartoCoordsByBuildingId, with z 0; a third
	 * value of 1 marks an exterior point.
	 */
	private void addMapObjectsSubsegmentShape(int[] lonLatExterior) 
	    throws Exception {
		for (int i = 0; i < lonLatExterior.length / 3; i++) {
			currentMapObject.add(lonLatExterior[3 * i],
					lonLatExterior[3 * i + 1], 0, lonLatExterior[3 * i + 2] == 1,
					false, 0);
		}
	}

	/**
	 * Closes the cursor, asks the driver to cancel the statement, closes it, and sets the flag, so
	 * the next readNext returns null. Errors from cancel and close are logged rather than thrown,
	 * but closing the cursor can still throw.
	 */
	public void cancel() throws SQLException {
		if (rsI != null) {
			rsI.close();
			rsI = null;
		}
		if (currentQueryStmt != null) {
			try {
				currentQueryStmt.cancel();
			} catch (SQLException e) {
				log.info(e.getMessage());
			}
		}
		if (currentQueryStmt != null) {
			try {
				currentQueryStmt.close();
			} catch (SQLException e) {
				log.info(e.getMessage());
			}
		}
		currentQueryStmt = null;
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public Connection getConnection() {
		return con;
	}

	/**
	 * Returns whether geometry data (shape info) is returned seperately from
	 * the object attributes or as part of the object attributes.
	 * If this is set to true then geometry sources like line_num, rect_lat_min,
	 * lat etc. are not
	 * returned as object attributes.
	 */
	public boolean isSuppressGeometryAttributes() {
		// Decides whether removeGeometryAttributes strips the geometry columns from names, types,
		// sizes and returned attributes.
		return suppressGeometryAttributes;
	}

	/**
	 * Returns the query that is used as a basis to search for the objects this
	 * instance returns.
	 * 
	 * @return the query string
	 */
	public String getQueryText() {
		return queryString;
	}

	/* LDM Methods */

	private String getLDMGeometryByLinkId(long linkId) throws Exception {
		// Reads the link's WKT from ldm_link; when several rows match, the last one read is kept,
		// and no row throws.
		if (stmtCoordsByLinkId == null)
			stmtCoordsByLinkId = map.prepareForAnyDB(con,
			    "select geometry as ldm_wkt from ldm_link where link_id = ? ");

		String geometry = null;
		stmtCoordsByLinkId.setLong(1, linkId);
		try (ResultSet rs = stmtCoordsByLinkId.executeQuery()) {
			while (rs.next()) {
				geometry = rs.getString(1);
			}
		}
		if (geometry == null) 
			throw new Exception("Geometry from Link with id " + linkId + " missing");
		
		return geometry;
	}

	/**
	 * Area WKT of an LDM carto, with the same last-row rule and missing-row error as the link
	 * lookup.
	 */
	private String getLDMAreaByCartoId(long cartoId) throws Exception {
		if (stmtCoordsByCartoId == null)
			stmtCoordsByCartoId = map.prepareForAnyDB(con,
			    "select geometry as ldm_wkt from ldm_area where ldm_carto_id = ?");

		String geometry = null;
		stmtCoordsByCartoId.setLong(1, cartoId);
		try (ResultSet rs = stmtCoordsByCartoId.executeQuery()) {
			while (rs.next()) {
				geometry = rs.getString(1);
			}
		}
		if (geometry == null) 
			throw new Exception("Geometry from Carto with id " + cartoId + " missing");
		
		return geometry;
	}

	/**
	 * Building WKT of an LDM carto, with the same last-row rule.
	 */
	private String getLDMBuildingByCartoId(long cartoId) throws Exception {
		if (stmtCoordsByCartoId == null)
			stmtCoordsByCartoId = map.prepareForAnyDB(con,
			    "select geometry as ldm_wkt from ldm_building where ldm_carto_id = ? ");

		String geometry = null;
		stmtCoordsByCartoId.setLong(1, cartoId);
		try (ResultSet rs = stmtCoordsByCartoId.executeQuery()) {
			while (rs.next()) {
				geometry = rs.getString(1);
			}
		}
		if (geometry == null) 
			throw new Exception("Geometry from Building with id " + cartoId +
			    " missing");
		
		return geometry;
	}

	/**
	 * Water line WKT of an LDM carto, with the same last-row rule.
	 */
	private String getLDMWaterLineByCartoId(long cartoId) throws Exception {
		if (stmtCoordsByCartoId == null)
			stmtCoordsByCartoId = map.prepareForAnyDB(con,
			    "select geometry as ldm_wkt from ldm_water_line where ldm_carto_id = ? ");

		String geometry = null;
		stmtCoordsByCartoId.setLong(1, cartoId);
		try (ResultSet rs = stmtCoordsByCartoId.executeQuery()) {
			while (rs.next()) {
				geometry = rs.getString(1);
			}
		}
		if (geometry == null) 
			throw new Exception("Geometry from Carto with id " + cartoId + " missing");
		
		return geometry;
	}

	/**
	 * Border line WKT of an LDM carto, with the same last-row rule.
	 */
	private String getLDMBorderLineByCartoId(long cartoId) throws Exception {
		if (stmtCoordsByCartoId == null)
			stmtCoordsByCartoId = map.prepareForAnyDB(con,
			    "select geometry as ldm_wkt from ldm_border_line where ldm_carto_id = ? ");

		String geometry = null;
		stmtCoordsByCartoId.setLong(1, cartoId);
		try (ResultSet rs = stmtCoordsByCartoId.executeQuery()) {
			while (rs.next()) {
				geometry = rs.getString(1);
			}
		}
		if (geometry == null) 
			throw new Exception("Geometry from Carto with id " + cartoId +
			    " missing");
		
		return geometry;
	}

	/**
	 * Railway line WKT of an LDM carto, with the same last-row rule.
	 */
	private String getLDMRailwayLineByCartoId(long cartoId) throws Exception {
		if (stmtCoordsByCartoId == null)
			stmtCoordsByCartoId = map.prepareForAnyDB(con,
			    "select geometry as ldm_wkt from ldm_railway_line where " +
				"ldm_carto_id = ? ");

		String geometry = null;
		stmtCoordsByCartoId.setLong(1, cartoId);
		try (ResultSet rs = stmtCoordsByCartoId.executeQuery()) {
			while (rs.next()) {
				geometry = rs.getString(1);
			}
		}
		if (geometry == null) 
			throw new Exception("Geometry from Carto with id " + cartoId + 
			    " missing");
		
		return geometry;
	}

	/**
	 * LDM POI position from x and y, returned lon first; a missing POI throws.
	 */
	private int[] getLDMPoiCoordsByPoiId(long poiId) throws Exception {
		int[] lonLat = new int[2];
		boolean found = false;
		if (stmtCoordsByPoiId == null) {
			String s = "select x as ldm_point_lon, y as ldm_point_lat from ldm_poi where ldm_poi_id = ? ";
			stmtCoordsByPoiId = map.prepareForAnyDB(con, s);
		}
		stmtCoordsByPoiId.setLong(1, poiId);
		try (ResultSet rs = stmtCoordsByPoiId.executeQuery()) {
			if (rs.next()) {
				lonLat[0] = rs.getInt(1);
				lonLat[1] = rs.getInt(2);
				found = true;
			}
		}
		if (!found) 
			throw new Exception("POI with id " + poiId + " missing");
		
		return lonLat;
	}
	
	/**
	 * City centre position for a city POI id, returned lon first.
	 */
	private int[] getLDMCityPointCoordsByPoiId(long poiId) throws Exception {
		int[] lonLat = new int[2];
		boolean found = false;
		if (stmtCoordsByPoiId == null) {
			String s = "select x as ldm_point_lon, y as ldm_point_lat from ldm_city_center where ldm_city_poi_id = ?";
			stmtCoordsByPoiId = map.prepareForAnyDB(con, s);
		}
		stmtCoordsByPoiId.setLong(1, poiId);
		try (ResultSet rs = stmtCoordsByPoiId.executeQuery()) {
			if (rs.next()) {
				lonLat[0] = rs.getInt(1);
				lonLat[1] = rs.getInt(2);
				found = true;
			}
		}
		if (!found) 
			throw new Exception("POI with id " + poiId + " missing");
		
		return lonLat;
	}
	
	/**
	 * Hamlets use their display coordinates, returned lon first.
	 */
	private int[] getLDMHamletCoordsByPoiId(long poiId) throws Exception {
		int[] lonLat = new int[2];
		boolean found = false;
		if (stmtCoordsByPoiId == null) {
			String s = "select x_display as ldm_point_lon, y_display as ldm_point_lat from ldm_hamlet where ldm_city_poi_id = ?";
			stmtCoordsByPoiId = map.prepareForAnyDB(con, s);
		}
		stmtCoordsByPoiId.setLong(1, poiId);
		try (ResultSet rs = stmtCoordsByPoiId.executeQuery()) {
			if (rs.next()) {
				lonLat[0] = rs.getInt(1);
				lonLat[1] = rs.getInt(2);
				found = true;
			}
		}
		if (!found) 
			throw new Exception("POI with id " + poiId + " missing");
		
		return lonLat;
	}
	
	/**
	 * Junction position of an LDM node, returned lon first; a missing node throws.
	 */
	private int[] getLDMPointCoordsByNodeId(long nodeId) throws Exception {
		int[] lonLat = new int[2];
		boolean found = false;
		if (stmtCoordsByNodeId == null) {
			stmtCoordsByNodeId = map.prepareForAnyDB(con, 
			    "select x as ldm_point_lon, y as ldm_point_lat  from ldm_junction where node_id = ?");
		}
		stmtCoordsByNodeId.setLong(1, nodeId);
		try (ResultSet rs = stmtCoordsByNodeId.executeQuery()) {
			if (rs.next()) {
				lonLat[0] = rs.getInt(1);
				lonLat[1] = rs.getInt(2);
				found = true;
			}
		}
		if (!found) 
			throw new Exception("Node with id " + nodeId + " missing");
		
		return lonLat;
	}
	
	/**
	 * Bounding box of an LDM place in the order lat min, lon min, lat max, lon max, which the
	 * place case in readNext consumes.
	 */
	private int[] getLDMAdminBoxes(long adminId) throws Exception {
		int[] lonLat = new int[4];
		boolean found = false;
		if (stmtCoordsByAdminId == null) {
			stmtCoordsByAdminId = map.prepareForAnyDB(con, "SELECT y_min as LDM_RECT_LAT_MIN, x_min as LDM_RECT_LON_MIN, y_max as LDM_RECT_LAT_MAX, x_max as LDM_RECT_LON_MAX  FROM ldm_admin where ldm_place_id = ?");
		}
		stmtCoordsByAdminId.setLong(1, adminId);
		try (ResultSet rs = stmtCoordsByAdminId.executeQuery()) {
			if (rs.next()) {
				lonLat[0] = rs.getInt(1);
				lonLat[1] = rs.getInt(2);
				lonLat[2] = rs.getInt(3);
				lonLat[3] = rs.getInt(4);
				found = true;
			}
		}
		if (!found) 
			throw new Exception("Admin Bounding Box with id " + adminId + " missing");
		
		return lonLat;
	}
	
	
	private void convertWktLineString(String id1, int z, boolean exterior) 
	    throws Exception {
			// A single line string is parsed as a multi line string with one part, so its points
			// get bracket counter 0.
			convertWktMultiLineString(id1, z, exterior);
	  }
	
	/**
     * Adds the points of a WKT (multi) line string. The bracket counter value
     * passed with the points alternates between 0 and 1 from one part to the next.
     */
    private String convertWktMultiLineString(String wkt, int z, boolean exterior) 
        throws Exception {
        // Expects the text after the type name, e.g. "((1 2,3 4),(5 6,7 8))". Part boundaries
        // "),(" become a separator string before all brackets are removed; the tokenizer splits on
        // any of the separator's characters, and each part's comma-separated "x y" points are
        // scaled from degrees. The example adds 1 2 and 3 4 with counter 0, then 5 6 and 7 8 with
        // counter 1. Null or blank text adds nothing, and the returned string is always empty.
        String tempString = "";
        int x, y;
        String[] xyStrs;
        if ((wkt == null) || (wkt.trim().length() <= 0)) {return tempString;}

        wkt = wkt.replace("),(", "\u00ef\u00bf\u00bd");
        wkt = wkt.replace("((", "");
        wkt = wkt.replace("))", "");
        wkt = wkt.replace("(", "");
        wkt = wkt.replace(")", "");

        StringTokenizer stringTokenizer =  new StringTokenizer(wkt,"\u00ef\u00bf\u00bd");
        StringTokenizer pointTokenizer = null;
        boolean valueSwitch = true;
        // Bracket counter.
        byte value = 0;

        while (stringTokenizer.hasMoreTokens()) {
            String line = stringTokenizer.nextToken();
            pointTokenizer = new StringTokenizer(line,",");

            while (pointTokenizer.hasMoreTokens()) {
         	   String point = pointTokenizer.nextToken();
                xyStrs = point.split(" ");
                x = (int) (Double.parseDouble(xyStrs[0].trim()) * DEGREE_TO_NTU + .5);
	            y = (int) (Double.parseDouble(xyStrs[1].trim()) * DEGREE_TO_NTU + .5);
                this.currentMapObject.add(x, y, z, exterior, false, value);

            }
            if (valueSwitch){
            	valueSwitch = false;
            	value = 1;
            }else {
            	valueSwitch = true;
            	value = 0;
            }
            

        } 
        return tempString;
    }
	
	private void convertWktPolygonString(String str, int z) throws Exception {
		convertWktMultiPolygonString(str,z);
	}
	
	/**
	 * Parses POLYGON or MULTIPOLYGON bodies: polygons are split at ")),((" and rings within a
	 * polygon at "),(". The first ring of each polygon is added as exterior and later rings as
	 * holes. Each ring's points get the running ring number across all polygons as bracket
	 * counter, e.g. MULTIPOLYGON(((a),(b)),((c))) gives a as ring 0 exterior, b as ring 1 hole and
	 * c as ring 2 exterior.
	 */
	private void convertWktMultiPolygonString(String wkt, int z) throws Exception {
		if (wkt == null || wkt.trim().isEmpty())
			return;
		int numRings = 0;
		wkt = wkt.replace(", ", ",");
		
		for (String outerRingWithInnerRings : wkt.split("\\)\\),\\(\\(")) {
			outerRingWithInnerRings = outerRingWithInnerRings.replace("),(", "X");
			outerRingWithInnerRings = outerRingWithInnerRings.replace(")", "")
                .replace("(", "");
			boolean firstRing = true;
			for (String ring : outerRingWithInnerRings.split("X")) {
				String[] coords = ring.split(",");
				// A lat, lon copy of the ring, with z always 0, is kept only for the orientation
				// test.
				double[] latLonZ = new double[3*coords.length];
				for (int i=0; i<coords.length; i++) {
					String[] xy = coords[i].split(" ");
					// WKT coordinates are lon, lat
					int x = (int) Math.round(Double.parseDouble(xy[0].trim()) *
					      DEGREE_TO_NTU);
					int y = (int) Math.round(Double.parseDouble(xy[1].trim()) * 
							DEGREE_TO_NTU);
					this.currentMapObject.add(x, y, z, firstRing, false, numRings);
					latLonZ[3*i+0] = y/DEGREE_TO_NTU;
					latLonZ[3*i+1] = x/DEGREE_TO_NTU;
					latLonZ[3*i+2] = 0;
				}
				// Outer rings must run clockwise and holes anti-clockwise by Tesselator's test; a
				// ring that fails throws after its points were already added.
				int clockwise = Tesselator.polygonRunsClockwise(latLonZ);
				if (firstRing && clockwise != 1)
					throw new Exception("WKT outer ring must run clockwise");
				
				if (!firstRing && clockwise != -1)
					throw new Exception("WKT inner ring must run anti-clockwise");
				numRings++;
				firstRing = false;
			}
		}
	}
	
	/**
	 * Copies each run of points between consecutive split points into a new object with the
	 * source's feature type, attributes and geometry type. E.g. bracket counters 0, 0, 1, 1, 1
	 * give split points 0, 2, 5 and parts of two and three points.
	 */
	public CompilableMapObject[] splitMultiMapObject(CompilableMapObject cmo) throws Exception{
			ArrayList<Integer> splitPoints = setSplitPointList(cmo);
			CompilableMapObject[] parts = new CompilableMapObject[splitPoints.size()-1];
			for (int i = 0; i < splitPoints.size()-1; i++){
				int size = splitPoints.get(i+1)-splitPoints.get(i);
				CompilableMapObject newCMO = new CompilableMapObject(cmo.featureType, cmo.attributes,
						size, 1000, cmo.getGeometryType());
				for (int j = splitPoints.get(i); j< splitPoints.get(i+1); j++){
					newCMO.add(cmo.x.get(j), cmo.y.get(j), cmo.z.get(j),
							cmo.exterior.get(j), cmo.lineToNextPointIsFromTiling.get(j),
							cmo.bracketCounter.get(j));
				}
		  parts[i] = newCMO;
		  }
		  return parts;
	}
	
	/**
	 * Same copy as splitMultiMapObject, but using the split points of setOneTimeSplit.
	 */
	public CompilableMapObject[] splitSpecialMultiMapObject(CompilableMapObject cmo) throws Exception{
		ArrayList<Integer> splitPoints = setOneTimeSplit(cmo);
		CompilableMapObject[] parts = new CompilableMapObject[splitPoints.size()-1];
		for (int i = 0; i < splitPoints.size()-1; i++){
			int size = splitPoints.get(i+1)-splitPoints.get(i);
			CompilableMapObject newCMO = new CompilableMapObject(cmo.featureType, cmo.attributes,
					size, 1000, cmo.getGeometryType());
			for (int j = splitPoints.get(i); j< splitPoints.get(i+1); j++){
				newCMO.add(cmo.x.get(j), cmo.y.get(j), cmo.z.get(j),
						cmo.exterior.get(j), cmo.lineToNextPointIsFromTiling.get(j),
						cmo.bracketCounter.get(j));
			}
	  parts[i] = newCMO;
	  }
	  return parts;
	}
	
	
	
	/**
	 * Returns 0, each index where the bracket counter differs from the previous point, and the
	 * point count; an empty object gives 0, 0 and so one empty part.
	 */
	public ArrayList<Integer> setSplitPointList(CompilableMapObject cmo){
		int completeSize = cmo.x.size();
		ArrayList<Integer> splitPoints = new ArrayList<Integer>();
		splitPoints.add(0);
		
		for (int i = 0; (i+1)<completeSize; i++){
			if (cmo.bracketCounter.get(i) != cmo.bracketCounter.get(i+1)){
				splitPoints.add(i+1); //bracket is over, new polygon
			}
		}
		
		splitPoints.add(completeSize);
		return splitPoints;
	}
	
	/**
	 * Like setSplitPointList, but splits only where the next point is exterior; e.g. counters 0,
	 * 0, 1, 1, 2, 2 with exterior flags Y, Y, N, N, Y, Y give 0, 4, 6.
	 */
	public ArrayList<Integer> setOneTimeSplit(CompilableMapObject cmo){
		int completeSize = cmo.x.size();
		ArrayList<Integer> splitPoints = new ArrayList<Integer>();
		splitPoints.add(0);

		//check if in the case of one single outer polygon, inner polygons are available.
		//If so, split one time, and give back a polygon with all its inner polygons, till the next
		//outer polygon starts.
		
		for (int i = 0; (i+1)<completeSize; i++){
			// The split happens only where the bracket counter changes to an exterior point. A hole
			// therefore stays with its outer ring.
			if (cmo.bracketCounter.get(i) != cmo.bracketCounter.get(i+1) && 
					 cmo.exterior.get(i+1)){
				splitPoints.add(i+1); //bracket is over, new polygon
			}
		}
		splitPoints.add(completeSize);
		return splitPoints;
	}

	/**
	 * Returns an array as wide as the result, with each geometry column's name at its position and
	 * null everywhere else.
	 */
	public String[] getColumnNamesUsedForGeometry(){
		String[] n = new String[columnNamesOriginal.length];
		for (int i = 0; i < columnNamesOriginal.length; i++){
			if (columnIsGeometry[i]) n[i] = columnNamesOriginal[i];
		}
		return n;
	
	}
	
}
