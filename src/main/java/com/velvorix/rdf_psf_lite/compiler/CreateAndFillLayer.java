/*
 * Compiles a layer into a database table. createTempTableAndInsertStmt builds a TMP_ table and a
 * batched insert, writeMapObject adds one row per map object, and finish flushes the batch, copies
 * the rows in tiled_key order into the layer's final table keyed on tiled_key, and marks the layer
 * compiled. Rows hold tiled_key, then the source columns that are not replaced, then lat, lon and,
 * if the layer has z-levels, zlevel for display layers. The column arrays saved by createTable
 * drive the column definitions, the insert text and the bindings, so createTable must run first.
 */
package com.velvorix.rdf_psf_lite.compiler;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

import java.sql.PreparedStatement;
import java.sql.Types;

import org.apache.log4j.Logger;

public class CreateAndFillLayer
{
	/**
	 * Decimal digits of the number column that holds tiled_key in both tables.
	 */
	public static final int TILED_KEY_SIZE = 20;

	protected long nInserted;
	protected LayerTileLoader layer;
	protected Map map;
	protected Logger logger;
	protected PreparedStatement insertStmt;
	protected int[] columnTypes;
	protected String[] columnNames;
	protected int[] columnSizes;

	boolean empty = true;

	public CreateAndFillLayer(LayerTileLoader layer, Map map, Logger logger)
			throws Exception
	{
		this.layer = layer;
		this.map = map;
		this.logger = logger;
		this.nInserted = 0;
	}

	public void createTempTableAndInsertStmt(int[] columnTypes,
			String[] columnNames, int[] columnSizes) throws Exception
	{
		// The layer counts as uncompiled and empty until finish completes.
		layer.compiled = false;
		layer.empty = true;
		createTable(map, getTempTableName(), columnTypes, columnNames,
				columnSizes);
		insertStmt = map.prepareForAnyDB(getInsertStatement());
	}

	public void createTable(Map map, String tableName, int[] columnTypes,
			String[] columnNames, int[] columnSizes) throws Exception
	{
		this.columnTypes = columnTypes;
		this.columnNames = columnNames;
		this.columnSizes = columnSizes;

		// The table is dropped first, so a rerun starts from an empty table.
		map.sqlUpdateIgnoreErrors("drop table " + tableName);
		String s = "create table " + tableName + "(tiled_key number("
				+ TILED_KEY_SIZE + "),";

		s += getGenericColumnDefs();
		// Display layers store coordinate strings in place of any source lat, lon and zlevel
		// columns.
		if (layer instanceof LayerTileLoaderMapDisplay)
		{
			s += ", lat varchar2(4000), lon varchar2(4000)";
			if (((LayerTileLoaderMapDisplay) layer).hasZLevel())
				s += ", zlevel varchar2(4000)";
		}
		s += ")";
		map.sqlUpdate(s);
	}

	/**
	 * A source tiled_key column gives way to the layer's own key, and a source lat, lon or zlevel
	 * column to the coordinate string that a display layer stores under that name.
	 */
	private boolean isReplacedColumn(String columnName)
	{
		return columnName.equalsIgnoreCase("tiled_key") || layer instanceof LayerTileLoaderMapDisplay
				&& (columnName.equalsIgnoreCase("lat") || columnName.equalsIgnoreCase("lon")
				|| columnName.equalsIgnoreCase("zlevel") && ((LayerTileLoaderMapDisplay) layer).hasZLevel());
	}

	/**
	 * Builds the column definitions, skipping tiled_key, which the caller adds as the first
	 * column, and the coordinate columns, which it adds last.
	 */
	private String getGenericColumnDefs() throws Exception
	{
		String s = "";
		boolean first = true;
		for (int i = 0; i < columnTypes.length; i++)
			if (!isReplacedColumn(columnNames[i]))
			{
				s += (first ? "" : ",") + columnNames[i] + " ";
				first = false;
				switch (columnTypes[i])
				{
				case Types.CHAR:
				case Types.NCHAR:
					// A size over 10 MiB (10485760) is changed in place in the array, so later
					// calls see the new value; the three named flag columns become char(1).
					if (columnSizes[i] > 10 * 1024 * 1024)
					{
						if ( columnNames[i].equalsIgnoreCase("CAPITAL_INDICATOR")
								|| columnNames[i].equalsIgnoreCase("LONG_HAUL")
								|| columnNames[i].equalsIgnoreCase("NATIONAL_IMPORTANCE") )
							columnSizes[i] = 1;
						// Any other char size above 10 MiB is capped at 10 MiB.
						else
							columnSizes[i] = 10 * 1024 * 1024;
					}
					s += "char(" + columnSizes[i] + ")";
					break;
				case Types.VARCHAR:
				case Types.NVARCHAR:
				case Types.OTHER:
					// A size of Integer.MAX_VALUE or of 0 falls back to varchar2(4000).
					if (columnSizes[i] >= Integer.MAX_VALUE)
					{
						columnSizes[i] = 4000;
						logger.warn("Maximum size for column " + columnNames[i] + " exceeded, using default " + 4000
							+ ". This happens with PostgreSQL in columns with type text instead of varchar.");
					}
					if (columnSizes[i] == 0)
					{
						columnSizes[i] = 4000;
						logger.warn("Size of column " + columnNames[i] + " is 0, using default " + 4000
							+ ". This happens with PostgreSQL in columns with type text instead of varchar.");
					}
					s += "varchar2(" + columnSizes[i] + ")";
					break;
				case Types.DOUBLE:
					s += "double";
					break;
				case Types.REAL:
					s += "double";
					break;
				case Types.FLOAT:
					s += "float";
					break;
				case Types.INTEGER:
				case Types.SMALLINT:
					s += "number(9)";
					break;
				case Types.BIGINT:
					s += "bigint";
					break;
				case Types.DECIMAL:
				case Types.NUMERIC:
					// A precision of 0 leaves the number unsized, and larger precisions are
					// capped, so 50 becomes number(38).
					if (columnSizes[i] == 0)
						s += "number";
					else
					{
						if (columnSizes[i] > 38) // Oracle number(38) is biggest
													// possible
							columnSizes[i] = 38;
						s += "number(" + columnSizes[i] + ")";
					}
					break;
				default:
					throw new Exception("Unknown column type " + columnTypes[i]);
				}
			}
		return s;
	}

	protected void writeMapObject(CompilableMapObject o, String lats, String lons, String zlevels) throws Exception
	{
		int c = 1;
		// An object with no coordinate text at all is not written.
		if (lats.length() == 0 && lons.length() == 0 && (zlevels == null || zlevels.length() == 0))
			return;
		// Tiling coordinates are divided by 100000, so 4812345 becomes 48.12345, before the layer
		// maps them to a tile id; the next tiled key is then drawn for that tile and the feature
		// type's display order.
		long tileId = layer.getTileId(o.getTilingLat() / 100000.0, o
				.getTilingLon() / 100000.0);
		int displayOrder = o.featureType.displayOrder;

		long tiledKey = layer.getNextTiledKey(tileId, displayOrder);
		// Coordinate strings must fit the varchar2(4000) lat, lon and zlevel columns, so a longer
		// one stops compilation and the message reports the shape point count.
		if (lats.length() > 4000)
			throw new Exception("Latitudes string length " + lats.length() + " exceeds max size " + 4000 + ", "
					+ o.y.size() + " shape points" + ": " + lats);
		if (lons.length() > 4000)
			throw new Exception("Longitudes string length " + lons.length() + " exceeds max size "
				+ 4000 + ", " + o.x.size() + " shape points" + ": " + lons);
		if (((LayerTileLoaderMapDisplay) layer).hasZLevel() && zlevels.length() > 4000)
			throw new Exception("Z-levels string length " + zlevels.length()
				+ " exceeds max size " + 4000 + ", "
				+ o.z.size() + " shape points: " + zlevels);

		insertStmt.setLong(c++, tiledKey);

		// Attributes are indexed like columnNames, and the parameter index advances only for bound
		// columns, so replaced columns use no parameter.
		for (int i = 0; i < columnNames.length; i++)
			try
			{
				if (isReplacedColumn(columnNames[i]))
					continue;
				// A null value becomes SQL NULL, and an empty string becomes NULL only for INTEGER
				// columns; for other numeric types it goes to the parser, which throws.
				if (o.attributes[i] == null || o.attributes[i].isEmpty() && columnTypes[i] == Types.INTEGER)
					insertStmt.setNull(c++, columnTypes[i]);
				else
					switch (columnTypes[i])
					{
					case Types.BIGINT:
					case Types.INTEGER:
					case Types.SMALLINT:
						insertStmt.setLong(c++, Long.parseLong(
								o.attributes[i]));
						break;
					case Types.DECIMAL:
					case Types.NUMERIC:
					case Types.DOUBLE:
						insertStmt.setDouble(c++, Double.parseDouble(
									o.attributes[i]));
						break;
					case Types.FLOAT:
					case Types.REAL:
						insertStmt.setFloat(c++, Float.parseFloat(
									o.attributes[i]));
						break;
					default:
						insertStmt.setString(c++, o.attributes[i]);
						break;
					}
			}
			catch (NumberFormatException e)
			{
				// The rethrown exception names the value, the column and the type, so the row that
				// failed can be found.
				throw new NumberFormatException("NumberFormatException while filling value \""
					+ o.attributes[i] + "\" into column " + columnNames[i] + " type " + columnTypes[i] + ": "
					+ e.getMessage());
			}

		insertStmt.setString(c++, lats);
		insertStmt.setString(c++, lons);
		if (((LayerTileLoaderMapDisplay) layer).hasZLevel())
			insertStmt.setString(c++, zlevels);

		insertStmt.addBatch();
		// The post-increment tests the count from before this row, so the batch runs and commits
		// after the 1st row, the 10001st, the 20001st and so on; finish sends the rest.
		if (nInserted++ % 10000 == 0)
		{
			insertStmt.executeBatch();
			map.commit();
		}
	}

	public void moveTableToIndexOrganizedTable(String sourceTableName,
			String indexedTableName) throws Exception
	{
		map.sqlUpdateIgnoreErrors("drop table " + indexedTableName);
		String s = "create table "
				+ indexedTableName
				+ " (tiled_key number("
				+ TILED_KEY_SIZE
				+ ") primary key";
		// Storage clauses depend on database type: type 3 clusters the primary key, type 1 builds
		// an index-organized table with overflow, and type 5 fills pages fully.
		if (map.getDatabaseType() == 3)
			s += " clustered with fillfactor = 100";
		s += ", " + getGenericColumnDefs();
		if (layer instanceof LayerTileLoaderMapDisplay)
		{
			s += ", lat varchar2(4000), lon varchar2(4000)";
			if (((LayerTileLoaderMapDisplay) layer).hasZLevel())
				s += ", zlevel varchar2(4000)";
		}
		s += ")";
		if (map.getDatabaseType() == 1)
			s += " organization index PCTTHRESHOLD 50 overflow pctfree 0";
		else if (map.getDatabaseType() == 5)
			s += " with (fillfactor = 100) ";
		
		map.sqlUpdate(s);

		s = "insert into " + indexedTableName + " select tiled_key";
		for (int i = 0; i < columnNames.length; i++)
			if (!isReplacedColumn(columnNames[i]))
				s += "," + columnNames[i];

		if (layer instanceof LayerTileLoaderMapDisplay)
		{
			s += ", lat, lon";
			if (((LayerTileLoaderMapDisplay) layer).hasZLevel())
				s += ", zlevel";
		}
		// The rows are copied in tiled_key order, and the temporary table is dropped afterwards.
		s += " from " + sourceTableName + " order by tiled_key";
		map.sqlUpdate(s);
		map.sqlUpdateIgnoreErrors("drop table " + sourceTableName);

		// For type 5 the table is also clustered on its primary key index, named as the table plus
		// _pkey.
		if (map.getDatabaseType() == 5)
			map.sqlUpdateIgnoreErrors("cluster " + indexedTableName + " using " + indexedTableName+"_pkey");

		
		map.analyzeTable(indexedTableName);
	}

	protected void finish() throws Exception
	{
		// Rows still in the batch must reach the temporary table before the copy reads it.
		insertStmt.executeBatch();
		map.commit();
		if (insertStmt != null)
			insertStmt.close();
		moveTableToIndexOrganizedTable(getTempTableName(), layer.tableName);
		map.commit();
		// The layer is marked compiled only after the final table is filled and committed.
		layer.compiled = true;
		layer.empty = empty;
	}

	protected String getInsertStatement()
	{
		String s = "insert into " + getTempTableName() + "(tiled_key";
		int n = 0;
		for (int i = 0; i < columnTypes.length; i++)
			if (!isReplacedColumn(columnNames[i]))
			{
				s += "," + columnNames[i];
				n++;
			}
		if (layer instanceof LayerTileLoaderMapDisplay)
		{
			s += ", lat, lon";
			if (((LayerTileLoaderMapDisplay) layer).hasZLevel())
				s += ", zlevel";
		}
		// There is 1 placeholder for tiled_key, one per kept column and 2 or 3 for coordinates, so
		// the count matches the column list; the placeholders are untyped, so their grouping does
		// not change the binding order.
		s += ") values (?,";
		if (layer instanceof LayerTileLoaderMapDisplay)
		{
			s += "?,?,";
			if (((LayerTileLoaderMapDisplay) layer).hasZLevel())
				s += "?,";
		}
		for (int i = 0; i < n; i++)
			s += (i == 0 ? "" : ",") + "?";
		s += ")";
		return s;
	}
	
	protected String getTempTableName()
	{
		// A layer named streets is staged in TMP_streets.
		return "TMP_" + layer.tableName;
	}
}
