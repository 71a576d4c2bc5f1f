/*
 * Buffers a JDBC result set on disk and replays it. The constructor reads the source rows as text
 * through getString and writes each one as a tab-separated, escaped UTF-8 line to a temporary
 * file. next() then streams those lines back, and getString, getInt and getLong read fields of the
 * current row by 1-based index. SQL NULL travels as a lone backspace field, which the getters turn
 * back into null or 0 while setting the flag behind wasNull(). The cancelled flag is shared:
 * close() sets it, the copy loop tests it, and isClosed() reports it.
 */
package com.velvorix.rdf_psf_lite;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Forward-only, read-only view. Callers call next(), read columns by 1-based index with getString,
 * getInt or getLong, check wasNull() afterwards, and call close() to release both the source and
 * the file.
 */
public class ResultSetFromFile implements ResultSet {

  /**
   * Set by close() and tested by the constructor's copy loop before each source row; isClosed()
   * returns it.
   */
  private boolean cancelled;
  /**
   * Holds one line per copied source row; the constructor creates and fills it, next() reads it,
   * and close() deletes it.
   */
  private File resultSetFile;
  /**
   * Fields of the row last read by next(), already unescaped and 0-based, so column index n is
   * column[n - 1]. Null until the first next() call; an entry holding only a backspace stands for
   * SQL NULL.
   */
  private String[] column;
  /**
   * JDBC type codes per column from readResultSetMetaData, with Types.NULL replaced by INTEGER or
   * VARCHAR when the database type is 4.
   */
  private int[] columnTypes;
  /**
   * Column names from the source metadata; the length of this array fixes how many fields the
   * constructor writes per line.
   */
  private String[] columnNames;
  /**
   * Per-column sizes from readResultSetMetaData: fixed values for database type 2, otherwise the
   * metadata precision.
   */
  private int[] columnSizes;
  /**
   * Null until the first next() call opens the file.
   */
  private BufferedReader reader;
  /**
   * Source being copied; its metadata is read once during construction, and close() closes it.
   */
  private ResultSet originalResultSet;
  /**
   * Project Map type, not java.util.Map; the shown code only asks it for getDatabaseType() while
   * classifying columns.
   */
  private Map map;

  /**
   * True when the last getString, getInt or getLong call met the null marker; starts false.
   */
  private boolean wasNull;

  /**
   * Copies the rows of a given ResultSet into a temporary file and reads them back from that file, which close() deletes.
   * Only a few ResultSet methods are implemented; the others throw an SQLException.
   */
  public ResultSetFromFile(String queryName, ResultSet originalResultSet, Map map, long estimatedNumMapObjects, Logger log, String tempDirPath)
    throws Exception {

    // Both fields must be set before readResultSetMetaData runs, because it reads the source
    // metadata and the database type through them.
    this.originalResultSet = originalResultSet;
    this.map = map;

    // Create temp directory
    File folderExisting = new File(tempDirPath);
    // If the directories cannot be created, createTempFile below throws IOException, which leaves
    // the constructor.
    if (!folderExisting.exists()) {
      folderExisting.mkdirs();
    }

    // Create final result file
    resultSetFile = File.createTempFile("resultSet_", ".txt", folderExisting);
    // close() deletes it; this covers a compile that fails before reading to the end
    resultSetFile.deleteOnExit();
    log.info("Writing query result into temp file " + resultSetFile.getAbsolutePath() + "...");

    // Try-with-resources flushes and closes the writer before the constructor returns, so next()
    // later reads complete lines; both sides use UTF-8.
    try (Writer writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(resultSetFile)), "UTF-8")) {

      // timeFirstInsert records the clock when the first row is written and anchors the
      // remaining-time estimate.
      long timeFirstInsert = 0, now;
      int nRecordsRead = 0;

      // Must run before the loop, because columnNames.length decides how many fields each row
      // gets.
      readResultSetMetaData();

      // Stops at the end of the source or once cancelled is set; rows copied so far stay in the
      // file.
      while (!cancelled && originalResultSet.next()) {
        for (int i = 1; i <= columnNames.length; i++) {
          // Every column is read as text whatever its SQL type; getInt and getLong later rebuild
          // numbers by parsing this text.
          String s = originalResultSet.getString(i);

          // a backspace character (0x08) marks null column values in the file; backslashes, tabs and
          // line breaks in values are escaped, which next() undoes
          writer.write(originalResultSet.wasNull() ? "\b"
              : s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r"));

          // Tab between fields and newline after the last one, so each row is exactly one line.
          // For two columns holding a, tab, b and then NULL, the line is a, backslash, t, b, a
          // tab, a backspace and a newline.
          writer.write(i < columnNames.length ? "\t" : "\n");
        }

        // Progress is logged every 50000 rows. The check runs before nRecordsRead is incremented,
        // so at count 0 (just after the first row) it only stamps the start time.
        if (nRecordsRead % 50000 == 0) {
          String timeLeftString = "";
          now = System.currentTimeMillis();
          if (nRecordsRead == 0)
            timeFirstInsert = now;
          else {
            // Worked example: an estimate of 200000 with 50000 rows read after 120000 ms gives a
            // ratio of 0.25. The projected total is 480000 ms; minus the 120000 ms elapsed, that
            // leaves 360000 ms, which rounds to 6 minutes.
            double runningTime = now - timeFirstInsert;
            // Math.max prevents division by an estimate of 0 or less. In that case the ratio is at
            // least 50000 and is clamped to 1 below, and the estimate text is left out of the log.
            double completedRatio = (double)nRecordsRead / Math.max(estimatedNumMapObjects, 1);
            // Clamping keeps the result at 0 minutes instead of a negative value once more rows
            // have been read than estimated.
            if (completedRatio > 1) completedRatio = 1;
            int timeLeft = (int)Math.round((runningTime / completedRatio - runningTime) / 60000);
            // The total and the minutes appear in the log line only when the estimate is positive.
            if (estimatedNumMapObjects > 0)
              timeLeftString = " of total ~" + estimatedNumMapObjects + ", " + timeLeft + " minutes left";
            log.info(nRecordsRead + " records read (" + queryName + ")" + timeLeftString);
          }
        }
        nRecordsRead++;
      }
    }
  }

  /**
   * Fills columnNames, columnTypes and columnSizes from the source metadata, moving 1-based JDBC
   * column numbers into 0-based array slots.
   */
  private void readResultSetMetaData() throws SQLException {
    ResultSetMetaData rsm = originalResultSet.getMetaData();
    int nAttributes = rsm.getColumnCount();
    columnNames = new String[nAttributes];
    columnTypes = new int[nAttributes];
    columnSizes = new int[nAttributes];

    for (int i = 1; i <= nAttributes; i++) {
      String columnName = rsm.getColumnName(i);

      columnNames[i - 1] = columnName;
      columnTypes[i - 1] = rsm.getColumnType(i);
      // For database type 4, columns reported as Types.NULL (code 0) get a type by name. Names
      // ending in _ID or matching the fixed list below become INTEGER; anything still NULL
      // afterwards becomes VARCHAR.
      if (columnTypes[i - 1] == Types.NULL && map.getDatabaseType() == 4) {
        // Upper-casing makes the suffix test case-insensitive, so a column named user_id also
        // matches.
        if (columnName.toUpperCase().endsWith("_ID")) {
          System.out.println("MapObjectQuery: Got datatype zero for '" + columnName + "' column, assuming NUMBER");
          columnTypes[i - 1] = Types.INTEGER;
        }

        // Matched case-insensitively. A name that both ends in _ID and appears here, such as
        // ADDRESS_POINT_ID, is set to INTEGER and logged twice.
        for (String intColumn : new String[] { "HEIGHT", "GROUND_CLEARANCE", "POPULATION", "FEATURE_TYPE", "ADDRESS_POINT_ID", "LON", "LAT" }) {
          if (columnName.equalsIgnoreCase(intColumn)) {
            System.out.println("MapObjectQuery: Got datatype zero for '" + columnName + "' column, assuming NUMBER");
            columnTypes[i - 1] = Types.INTEGER;
          }
        }

        // Reached with Types.NULL only for columns that neither rule above converted, so no
        // Types.NULL entry is left for database type 4.
        if (columnTypes[i - 1] == Types.NULL && map.getDatabaseType() == 4) {
          System.out.println("MapObjectQuery: Warning - got datatype zero for '" + columnName + "' column, assuming VARCHAR");
          columnTypes[i - 1] = Types.VARCHAR;
        }
      }
      // For database type 2, sizes are fixed instead of read from metadata. CHAR gets 3 for
      // CONTROLLED_BY and CLAIMED_BY and 1 for any other name, and VARCHAR gets 4000.
      if (map.getDatabaseType() == 2 && columnTypes[i - 1] == Types.CHAR) {
        if (columnNames[i - 1].toUpperCase().equals("CONTROLLED_BY") || columnNames[i - 1].toUpperCase().equals("CLAIMED_BY")) {
          columnSizes[i - 1] = 3;
        } else {
          columnSizes[i - 1] = 1;
        }
      } else if (map.getDatabaseType() == 2 && columnTypes[i - 1] == Types.VARCHAR) {
        columnSizes[i - 1] = 4000;
      } else {
        // Every other case uses the precision the driver reports.
        columnSizes[i - 1] = rsm.getPrecision(i);
      }
    }
  }

  /**
   * Throws instead of returning false, so generic JDBC code that probes for wrappers gets an
   * exception here.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  /**
   * The cursor-positioning methods throw because the file is read strictly forward through a
   * single BufferedReader.
   */
  public boolean absolute(int row) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void afterLast() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void beforeFirst() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void cancelRowUpdates() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  /**
   * Warnings are not supported; getWarnings throws as well.
   */
  public void clearWarnings() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  /**
   * Marks the object closed, stops any copy still running in the constructor, closes the source
   * result set and then the file reader, and deletes the file. A reader IOException is rethrown as
   * SQLException.
   */
  public void close() throws SQLException {
    // Setting the flag first ends the constructor's copy loop at its next row check, and makes
    // isClosed() return true even if a later step throws.
    cancelled = true;
    // An SQLException from the source propagates from here, before the reader is closed or the
    // file is deleted.
    originalResultSet.close();
    try {
      if (reader != null)
        reader.close();
      // The result of delete is ignored, and the deleteOnExit registration from the constructor
      // remains.
      resultSetFile.delete();
    } catch (IOException e) {
      // Keeps the IOException as its cause. The file is not deleted in this case, because delete
      // comes after reader.close().
      throw new SQLException(e);
    }
  }

  public void deleteRow() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  /**
   * findColumn throws and so do all getters that take a String label, so columns can be reached
   * only by index.
   */
  public int findColumn(String c) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public boolean first() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Array getArray(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Array getArray(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public InputStream getAsciiStream(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public InputStream getAsciiStream(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  /**
   * Numeric getters other than getInt and getLong throw, so decimal columns must be read with
   * getString and parsed by the caller.
   */
  public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public InputStream getBinaryStream(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public InputStream getBinaryStream(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Blob getBlob(int i) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Blob getBlob(String colName) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public boolean getBoolean(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public boolean getBoolean(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public byte getByte(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public byte getByte(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public byte[] getBytes(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public byte[] getBytes(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Reader getCharacterStream(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Reader getCharacterStream(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Clob getClob(int i) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Clob getClob(String colName) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public int getConcurrency() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public String getCursorName() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Date getDate(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Date getDate(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Date getDate(int columnIndex, Calendar cal) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Date getDate(String columnLabel, Calendar cal) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public double getDouble(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public double getDouble(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public int getFetchDirection() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public int getFetchSize() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public float getFloat(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public float getFloat(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public int getHoldability() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  /**
   * Requires a prior next() that returned true, and columnIndex from 1 to the column count. Text
   * such as 12.0, or a value beyond the int range, makes parseInt throw NumberFormatException,
   * which is not wrapped in SQLException.
   */
  public int getInt(int columnIndex) throws SQLException {
    // Compares with the backspace marker the constructor writes for NULL; a NULL returns 0 and
    // sets wasNull.
    wasNull = column[columnIndex - 1].equals("\b");
    return wasNull ? 0 : Integer.parseInt(column[columnIndex - 1]);
  }

  public int getInt(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  /**
   * Works like getInt but parses a long, so a value such as 3000000000 succeeds here.
   */
  public long getLong(int columnIndex) throws SQLException {
    wasNull = column[columnIndex - 1].equals("\b");
    return wasNull ? 0 : Long.parseLong(column[columnIndex - 1]);
  }

  public long getLong(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  /**
   * The column data collected in readResultSetMetaData stays in private fields; this method does
   * not return it.
   */
  public ResultSetMetaData getMetaData() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Reader getNCharacterStream(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Reader getNCharacterStream(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public NClob getNClob(int i) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public NClob getNClob(String colName) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public String getNString(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public String getNString(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  /**
   * Every getObject overload throws, so values are reachable only through getString, getInt and
   * getLong.
   */
  public Object getObject(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Object getObject(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Object getObject(int columnIndex, java.util.Map<String, Class<?>> map) throws SQLException {
    throw new SQLException("Method not implemented");

  }

  public Object getObject(String columnLabel, java.util.Map<String, Class<?>> map) throws SQLException {
    throw new SQLException("Method not implemented");

  }

  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
    throw new SQLException("Method not implemented");

  }

  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
    throw new SQLException("Method not implemented");

  }

  public Ref getRef(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Ref getRef(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  /**
   * No row number is kept; next() counts nothing.
   */
  public int getRow() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public RowId getRowId(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public RowId getRowId(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public SQLXML getSQLXML(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public SQLXML getSQLXML(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public short getShort(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public short getShort(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Statement getStatement() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  /**
   * Returns the unescaped text as the source's getString gave it, or null for the marker. An empty
   * source string comes back as an empty string rather than null, because split keeps empty
   * fields.
   */
  public String getString(int columnIndex) throws SQLException {
    wasNull = column[columnIndex - 1].equals("\b");
    return wasNull ? null : column[columnIndex - 1];
  }

  public String getString(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Time getTime(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Time getTime(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Time getTime(int columnIndex, Calendar cal) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Time getTime(String columnLabel, Calendar cal) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Timestamp getTimestamp(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Timestamp getTimestamp(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public int getType() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public URL getURL(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public URL getURL(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public InputStream getUnicodeStream(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public InputStream getUnicodeStream(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public SQLWarning getWarnings() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void insertRow() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public boolean isAfterLast() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public boolean isBeforeFirst() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  /**
   * Returns the cancelled flag, so it reads true as soon as close() has begun.
   */
  public boolean isClosed() throws SQLException {
    return cancelled;
  }

  public boolean isFirst() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public boolean isLast() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public boolean last() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void moveToCurrentRow() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void moveToInsertRow() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  /**
   * Reads one line per call and replaces column. At end of file it returns false without closing
   * the reader, and further calls keep returning false.
   */
  public boolean next() throws SQLException {
    try {
      // The reader is opened on the first call, by which time the constructor has returned and its
      // writer is closed.
      if (reader == null)
        reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(resultSetFile)), "UTF-8"));

      String line = reader.readLine();

      if (line == null)
        return false;

      // Limit -1 keeps trailing empty fields, so a row whose last value is an empty string still
      // gives one entry per column. Tabs inside values were written as backslash-t, so the split
      // never cuts through a value.
      column = line.split("\t", -1);
      // Unescaping runs after splitting, so a restored tab or newline cannot move field
      // boundaries.
      for (int i = 0; i < column.length; i++)
        column[i] = unescape(column[i]);
      return true;
    } catch (Exception e) {
      throw new SQLException(e);
    }
  }

  /**
   * Undoes the escapes that the constructor writes: \\, \t, \n and \r.
   */
  private static String unescape(String field) {
    // A field without a backslash has no escapes and is returned as is; this also covers the null
    // marker.
    if (field.indexOf('\\') < 0)
      return field;
    StringBuilder sb = new StringBuilder(field.length());
    for (int i = 0; i < field.length(); i++) {
      char ch = field.charAt(i);
      // A backslash followed by any character yields that character; t, n and r map to tab,
      // newline and carriage return. A lone trailing backslash is kept. Source text C:\tmp is
      // written as C:\\tmp, and here it becomes C:\tmp again rather than C:, tab, mp.
      if (ch == '\\' && i + 1 < field.length()) {
        ch = field.charAt(++i);
        ch = ch == 't' ? '\t' : ch == 'n' ? '\n' : ch == 'r' ? '\r' : ch;
      }
      sb.append(ch);
    }
    return sb.toString();
  }

  /**
   * Forward-only: the BufferedReader cannot return to an earlier line.
   */
  public boolean previous() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void refreshRow() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public boolean relative(int rows) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public boolean rowDeleted() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public boolean rowInserted() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public boolean rowUpdated() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  /**
   * Fetch direction and size are not accepted; the data is read from a local file line by line.
   */
  public void setFetchDirection(int direction) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void setFetchSize(int rows) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  /**
   * Every update method throws: the copy is read-only, and nothing is written back to the source.
   */
  public void updateArray(int columnIndex, Array x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateArray(String columnLabel, Array x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBlob(int columnIndex, Blob x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBlob(String columnLabel, Blob x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBoolean(int columnIndex, boolean x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBoolean(String columnLabel, boolean x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateByte(int columnIndex, byte x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateByte(String columnLabel, byte x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBytes(int columnIndex, byte[] x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateBytes(String columnLabel, byte[] x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateClob(int columnIndex, Clob x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateClob(String columnLabel, Clob x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateClob(int columnIndex, Reader reader) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateClob(String columnLabel, Reader reader) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateDate(int columnIndex, Date x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateDate(String columnLabel, Date x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateDouble(int columnIndex, double x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateDouble(String columnLabel, double x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateFloat(int columnIndex, float x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateFloat(String columnLabel, float x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateInt(int columnIndex, int x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateInt(String columnLabel, int x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateLong(int columnIndex, long x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateLong(String columnLabel, long x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateNClob(int columnIndex, Reader reader) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateNClob(String columnLabel, Reader reader) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateNString(int columnIndex, String nString) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateNString(String columnLabel, String nString) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  /**
   * updateNull throws like the other updaters; NULL can only come from the source copy.
   */
  public void updateNull(int columnIndex) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateNull(String columnLabel) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateObject(int columnIndex, Object x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateObject(String columnLabel, Object x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateRef(int columnIndex, Ref x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateRef(String columnLabel, Ref x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateRow() throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateRowId(int columnIndex, RowId x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateRowId(String columnLabel, RowId x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateShort(int columnIndex, short x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateShort(String columnLabel, short x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateString(int columnIndex, String x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateString(String columnLabel, String x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateTime(int columnIndex, Time x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateTime(String columnLabel, Time x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
    throw new SQLException("Method not implemented");
  }

  /**
   * Reflects only the most recent getString, getInt or getLong call; next() does not reset it.
   */
  public boolean wasNull() throws SQLException {
    return wasNull;
  }
}
