package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A map database: the JDBC connection and its SQL dialect, the layers and feature types, and the
 * tile cache with its loader thread.
 */
public class Map
{
	public Layers layers;
	public FeatureTypes featureTypes;

	private Connection con;
	private int databaseType;
	private boolean dbIsLdm;
	private TileCache tileCache = new TileCache();
	private TileLoader tileLoader;
	private Logger log = Logger.getLogger(getClass());

	/**
	 * Opens the map database; user and pass may be null. loadLayers reads the shipped layer,
	 * layer compiler and feature type configuration, startTileLoader starts the tile loader
	 * thread that getMapObjects needs.
	 */
	public Map(String jdbcUrl, String user, String pass, boolean loadLayers, boolean startTileLoader) throws Exception
	{
		con = DriverManager.getConnection(jdbcUrl, user, pass);
		if (jdbcUrl.startsWith("jdbc:oracle:"))
			databaseType = 1;
		else if (jdbcUrl.startsWith("jdbc:mariadb:") || jdbcUrl.startsWith("jdbc:mysql:"))
			databaseType = 2;
		else if (jdbcUrl.startsWith("jdbc:sqlserver:") || jdbcUrl.startsWith("jdbc:jtds:sqlserver:"))
			databaseType = 3;
		else if (jdbcUrl.startsWith("jdbc:sqlite:"))
			databaseType = 4;
		else if (jdbcUrl.startsWith("jdbc:postgresql:"))
			databaseType = 5;
		else
			throw new SQLException("Unsupported database " + jdbcUrl);
		// tableExists lists tables through getTableNames, which reads databaseType, so the type
		// must be set before this check. Without an LDM_LINK table the database counts as RDF.
		dbIsLdm = tableExists("LDM_LINK");

		if (loadLayers)
		{
			// featureTypes is built after layers because it takes them. Without loadLayers both
			// fields stay null.
			layers = new Layers(this, getClass().getResourceAsStream("DefaultLayers.txt"),
					getClass().getResourceAsStream("DefaultLayerCompilers.txt"), log);
			featureTypes = new FeatureTypes(this, layers, getClass().getResourceAsStream("DefaultFeatureTypes.txt"));
		}
		// Without a loader, getMapObjects serves cached tiles only and throws
		// IllegalStateException as soon as a tile is missing.
		if (startTileLoader)
			tileLoader = new TileLoader(this, tileCache);
	}

	/** 1 Oracle, 2 MySQL/MariaDB, 3 SQL Server, 4 SQLite, 5 PostgreSQL */
	public int getDatabaseType()
	{
		return databaseType;
	}

	public boolean getDbIsRdf()
	{
		return !dbIsLdm;
	}

	public boolean getDbIsLdm()
	{
		return dbIsLdm;
	}

	public Connection getDatabaseConnection()
	{
		return con;
	}

	/** Rewrites the Oracle dialect of the code's SQL for the database in use */
	String toDatabaseDialect(String sql)
	{
		// types follow a column name, so a column called "number" is left alone
		String typePos = "(?i)(?<=[\\w\"]\\s{1,20})";
		// Oracle returns here untouched apart from the two type names. SQLite gets only the
		// varchar2 and nvl rewrites at the end.
		switch (databaseType)
		{
		case 1:
			return sql.replaceAll(typePos + "double\\b", "binary_double").replaceAll(typePos + "bigint\\b", "number(19)");
		case 2:
			// number(n) must be rewritten before plain number: "number\b" also matches inside
			// "number(9)". So "z number(9)" becomes "z decimal(9)", while "number number" becomes
			// "number decimal(38,10)".
			sql = sql.replaceAll(typePos + "number\\s*\\((\\s*\\d+\\s*)\\)", "decimal($1)")
					.replaceAll(typePos + "number\\b", "decimal(38,10)");
			// long varchar columns would pass MariaDB's row size limit
			sql = sql.replaceAll(typePos + "varchar2?\\s*\\(\\s*(\\d{4,})\\s*\\)", "text");
			break;
		case 3:
			sql = sql.replaceAll(typePos + "number\\b", "numeric").replaceAll(typePos + "double\\b", "float");
			break;
		case 5:
			// On PostgreSQL, round with a precision needs a numeric argument. Only a first
			// argument without parentheses or commas is cast, e.g. "round(x/?,0)" becomes
			// "round(cast(x/? as numeric),0)".
			sql = sql.replaceAll(typePos + "number\\b", "numeric").replaceAll(typePos + "double\\b", "double precision")
					.replaceAll("(?i)\\bround\\(([^(),]+),", "round(cast($1 as numeric),");
			break;
		}
		// Every database but Oracle reaches this line.
		return sql.replaceAll(typePos + "varchar2\\b", "varchar").replaceAll("(?i)\\bnvl\\(", "coalesce(");
	}

	public PreparedStatement prepareForAnyDB(String sql) throws SQLException
	{
		return prepareForAnyDB(con, sql);
	}

	public PreparedStatement prepareForAnyDB(Connection c, String sql) throws SQLException
	{
		// Only statements prepared here or run by sqlUpdate are rewritten. The statements in the
		// metadata and property methods go to the driver as written.
		PreparedStatement s = c.prepareStatement(toDatabaseDialect(sql));
		// PostgreSQL streams rows through a cursor only with a fetch size
		if (databaseType == 5)
			s.setFetchSize(1000);
		return s;
	}

	public void sqlUpdate(String sql) throws SQLException
	{
		try (PreparedStatement s = con.prepareStatement(toDatabaseDialect(sql)))
		{
			s.executeUpdate();
		}
	}

	public void sqlUpdateIgnoreErrors(String sql)
	{
		tryUpdate(sql);
	}

	/** Runs the statement and returns false on an SQL error, leaving an open transaction usable */
	private boolean tryUpdate(String sql)
	{
		Savepoint sp = null;
		try
		{
			// Inside a transaction, a failed statement on PostgreSQL poisons the whole
			// transaction. The savepoint limits the rollback to this statement. In autocommit mode
			// there is nothing to protect.
			if (!con.getAutoCommit())
				sp = con.setSavepoint();
			sqlUpdate(sql);
			if (sp != null)
				con.releaseSavepoint(sp);
			return true;
		}
		catch (SQLException e)
		{
			log.debug("Ignored error in " + sql + ": " + e.getMessage());
			try
			{
				if (sp != null)
					con.rollback(sp);
			}
			catch (SQLException e2)
			{
				log.warn("Rollback failed: " + e2.getMessage());
			}
			return false;
		}
	}

	public void commit() throws SQLException
	{
		// JDBC forbids commit in autocommit mode, so callers can call this in either mode.
		if (!con.getAutoCommit())
			con.commit();
	}

	public void close() throws SQLException
	{
		if (tileLoader != null)
			tileLoader.close();
		con.close();
	}

	public void analyzeTable(String table) throws SQLException
	{
		switch (databaseType)
		{
		case 1:
			sqlUpdate("analyze table " + table + " compute statistics");
			break;
		case 2:
			// MariaDB answers ANALYZE with a result set
			try (PreparedStatement s = con.prepareStatement("analyze table " + table))
			{
				s.execute();
			}
			break;
		case 3:
			sqlUpdate("update statistics " + table);
			break;
		default:
			sqlUpdate("analyze " + table);
		}
	}

	private List<String> getTableNames() throws SQLException
	{
		List<String> names = new ArrayList<>();
		DatabaseMetaData md = con.getMetaData();
		// On PostgreSQL the search is limited to the connection's schema. Elsewhere only the
		// catalog limits it.
		try (ResultSet r = md.getTables(con.getCatalog(), databaseType == 5 ? con.getSchema() : null, null,
				new String[] { "TABLE" }))
		{
			while (r.next())
				names.add(r.getString("TABLE_NAME"));
		}
		return names;
	}

	/** Drops every table whose name starts with the prefix, tables referenced by foreign keys last */
	public void dropAllTablesWithPrefix(String prefix) throws SQLException
	{
		// The prefix is matched literally and case-insensitively. An empty prefix matches every
		// table.
		List<String> tables = new ArrayList<>();
		for (String t : getTableNames())
			if (t.toUpperCase().startsWith(prefix.toUpperCase()))
				tables.add(t);
		// Drops run in passes. A table still referenced by a foreign key fails and is retried once
		// its children are gone, e.g. parent fails, child drops, then parent drops. A pass that
		// drops nothing throws, so the loop ends.
		while (!tables.isEmpty())
		{
			int before = tables.size();
			for (Iterator<String> it = tables.iterator(); it.hasNext();)
				if (tryUpdate("drop table " + it.next()))
					it.remove();
			if (tables.size() == before)
				throw new SQLException("Couldn't drop tables " + tables);
		}
	}

	public boolean tableExists(String table) throws SQLException
	{
		for (String t : getTableNames())
			if (t.equalsIgnoreCase(table))
				return true;
		return false;
	}

	public boolean tableExistsAndNotEmpty(String table) throws SQLException
	{
		if (!tableExists(table))
			return false;
		try (PreparedStatement s = con.prepareStatement("select 1 from " + table))
		{
			s.setMaxRows(1);
			try (ResultSet r = s.executeQuery())
			{
				return r.next();
			}
		}
	}

	public boolean tableColumnExists(String table, String column) throws SQLException
	{
		// "where 1=0" returns no rows but still carries the column metadata. A missing table
		// throws instead of returning false.
		try (PreparedStatement s = con.prepareStatement("select * from " + table + " where 1=0");
				ResultSet r = s.executeQuery())
		{
			ResultSetMetaData md = r.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				if (md.getColumnName(i).equalsIgnoreCase(column))
					return true;
		}
		return false;
	}

	private void createPropertyTableIfMissing() throws SQLException
	{
		if (!tableExists("RDFPL_PROPERTIES"))
			sqlUpdate("create table RDFPL_PROPERTIES (PROP_NAME varchar(100) primary key, PROP_VALUE varchar(4000))");
	}

	/** Value of a key in the property table, null if the key is missing */
	public String getPropertyTableEntry(String key) throws SQLException
	{
		createPropertyTableIfMissing();
		try (PreparedStatement s = con.prepareStatement("select PROP_VALUE from RDFPL_PROPERTIES where PROP_NAME = ?"))
		{
			s.setString(1, key);
			try (ResultSet r = s.executeQuery())
			{
				// Null also comes back for a key whose stored value is NULL.
				return r.next() ? r.getString(1) : null;
			}
		}
	}

	public void setPropertyTableEntry(String key, String value) throws SQLException
	{
		createPropertyTableIfMissing();
		int n;
		// Update first, then insert if no row matched. This keeps one row per key without
		// dialect-specific upsert syntax.
		try (PreparedStatement s = con.prepareStatement("update RDFPL_PROPERTIES set PROP_VALUE = ? where PROP_NAME = ?"))
		{
			s.setString(1, value);
			s.setString(2, key);
			n = s.executeUpdate();
		}
		if (n == 0)
			try (PreparedStatement s = con.prepareStatement("insert into RDFPL_PROPERTIES (PROP_NAME, PROP_VALUE) values (?, ?)"))
			{
				s.setString(1, key);
				s.setString(2, value);
				s.executeUpdate();
			}
		commit();
	}

	/** Driving side of the country the link lies in, from the RDF country data; right if unknown */
	public boolean isRightSideDrivingCountry(int linkId) throws SQLException
	{
		try (PreparedStatement s = prepareForAnyDB("select c.driving_side from rdf_link l, rdf_admin_hierarchy h, rdf_country c "
				+ "where l.link_id = ? and h.admin_place_id = l.left_admin_place_id and c.country_id = h.country_id"))
		{
			s.setInt(1, linkId);
			try (ResultSet r = s.executeQuery())
			{
				// An unknown link, or one without a country row, counts as right-hand driving.
				return !(r.next() && "L".equalsIgnoreCase(r.getString(1)));
			}
		}
	}

	/** Registers a listener with the tile loader, which tells it of loaded and failed tiles */
	public void registerTileLoadListener(TileLoadListener listener)
	{
		if (tileLoader != null)
			tileLoader.registerTileLoadListener(listener);
	}

	public TileCache getTileCache()
	{
		return tileCache;
	}

	/**
	 * Map objects of the tiles that cover the rectangle, by tile id. Missing tiles are queued for
	 * the tile loader; with waitUntilLoaded the call returns when they are loaded, else it
	 * returns the tiles that are already cached.
	 */
	public java.util.Map<Long, List<MapObject>> getMapObjects(LayerTileLoader layer, double lonWest, double lonEast,
			double latSouth, double latNorth, boolean waitUntilLoaded) throws Exception
	{
		// North and east stay just below 90 and 180 so that the edges fall into the last tile row
		// and column.
		long sw = layer.getTileId(Math.max(latSouth, -90.0), Math.max(lonWest, -180.0));
		long ne = layer.getTileId(Math.min(latNorth, 89.99999), Math.min(lonEast, 179.99999));
		// Tile ids are row * cols + col, with twice as many columns as rows. With numTilesVertical
		// 180, id 370 is row 1, column 10.
		long cols = 2 * layer.numTilesVertical;
		// From sw 370 to ne 732 there are rows 1..2 and columns 10..12, giving 6 tiles. An east
		// column west of the west column yields no tiles.
		long[] tileIds = new long[(int) ((ne / cols - sw / cols + 1) * Math.max(0, ne % cols - sw % cols + 1))];
		int n = 0;
		for (long row = sw / cols; row <= ne / cols; row++)
			for (long col = sw % cols; col <= ne % cols; col++)
				tileIds[n++] = row * cols + col;
		return getMapObjects(layer, tileIds, waitUntilLoaded);
	}

	/** Map objects of one tile, loaded synchronously; null for no layer */
	public List<MapObject> getMapObjects(LayerTileLoader layer, long tileId) throws Exception
	{
		if (layer == null)
			return null;
		List<MapObject> os = getMapObjects(layer, new long[] { tileId }, true).get(tileId);
		return os == null ? new ArrayList<>() : os;
	}

	private java.util.Map<Long, List<MapObject>> getMapObjects(LayerTileLoader layer, long[] tileIds, boolean wait)
			throws Exception
	{
		long[] missing = new long[tileIds.length];
		int nMissing = 0;
		for (long tileId : tileIds)
			if (!isTileLoaded(layer, tileId))
				missing[nMissing++] = tileId;
		if (nMissing > 0)
		{
			if (tileLoader == null)
				throw new IllegalStateException("The map was opened without a tile loader");
			tileLoader.startLoading(layer, missing, nMissing);
			// the loader needs the tile cache lock, so only the loader's lock is held here
			if (wait)
				synchronized (tileLoader)
				{
					// Each tile is rechecked after every wake-up, because a notify may concern
					// other tiles.
					for (int i = 0; i < nMissing; i++)
						while (!isTileLoaded(layer, missing[i]))
							tileLoader.wait();
				}
		}
		// Ids keep the order of tileIds. Tiles still loading are left out when not waiting.
		java.util.Map<Long, List<MapObject>> result = new LinkedHashMap<>();
		for (long tileId : tileIds)
			if (isTileLoaded(layer, tileId))
				result.put(tileId, tileCache.getMapObjects(layer, tileId));
		return result;
	}

	private boolean isTileLoaded(LayerTileLoader layer, long tileId)
	{
		List<MapObject> os = tileCache.getMapObjects(layer, tileId);
		// An empty list is a loaded tile without objects. Only the loading marker and null count
		// as not loaded.
		return os != null && os != TileLoader.TILE_DUMMY_LOADING;
	}
}
