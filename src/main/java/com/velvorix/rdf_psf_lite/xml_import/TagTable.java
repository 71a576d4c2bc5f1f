package com.velvorix.rdf_psf_lite.xml_import;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Represents a Database table with members for all columns in that table.
 * 
 */
public class TagTable {

    /**
     * Maximum width of generated table names.
     */
    public static final int MAX_TABLE_NAME_WIDTH = 30 - 11;

    public static final int MAX_COLUMN_NAME_WIDTH = 15;

    public static final int MAX_VARCHAR_SIZE = 4000;

    private Map<String, Attribute> attributes = new HashMap<String, Attribute>();

    public int dbType;

    public String dbSchema;

    private PreparedStatement insertStmt;

    public StringBuffer textValue = new StringBuffer();

    /**
     * The name of the database table to use
     */
    String tableName;

    private String tableNamePrefix;

    private Logger logger;

    private com.velvorix.rdf_psf_lite.Map map;

    // The parent table of the current table as determined in the xml structure.
    // Can be different from mappedIntoTable
    TagTable parentTagTable;

    // The table whose rows this table's columns are written into, if this table
    // is mapped into another one
    TagTable mappedIntoTable;

    TagTable originalParentTagTable;

    // hierarchic depth within xml file
    private int pathDepth;

    // The xmlPath of the element that was mapped to this table.
    // Example: "/rdf:RDF/bt:BTDocument"
    String xmlPath;

    // The next primary key value (that will be written to the
    // database table). The first value is always 0.
    int nextKeyValue = 0;

    // if true, the text value is always empty, so we don't have to create a "TEXT"
    // table column
    boolean textValueAlwaysEmpty = true;

    boolean canBeMergedIntoParent = true;

    int lastParentKey = -1;

    // for example "KEY, SDP_REQUEST_KEY, FR, EN"
    // used for the insert statement
    // must always be in same order
    String listOfAttributes;

    private int countInserts = 0;

    /**
     * 
     * @param tableNamePrefix prefix of the table name, kept unchanged in the
     *                        database table name
     * @param tableName       table name including the prefix
     * @param parent          parent tag table, or null for the top level
     * @throws Exception
     */
    public TagTable(String tableNamePrefix, String tableName, com.velvorix.rdf_psf_lite.Map map, int dbType,
            String xmlPath, TagTable parent, Logger logger) throws Exception {
        this.tableNamePrefix = tableNamePrefix;
        this.tableName = tableName;
        this.map = map;
        this.dbType = dbType;
        this.xmlPath = xmlPath;
        this.parentTagTable = parent;
        this.originalParentTagTable = parent;
        this.logger = logger;
        pathDepth = parent == null ? 0 : 1 + parent.pathDepth;
    }

    /**
     * Keeps the tableNamePrefix and cleans the rest of the name.
     */
    public String toDatabaseTableName(String name) {
        // The name must start with tableNamePrefix. The prefix is kept as is and does not count
        // toward MAX_TABLE_NAME_WIDTH.
        return this.tableNamePrefix + cleanName(name.substring(this.tableNamePrefix.length()), MAX_TABLE_NAME_WIDTH);
    }

    private static String cleanName(String name, int maxSize) {
        name = name.trim().toUpperCase().replace("__", "_");

        // Only the exact name DATE gets the underscore. Names that merely contain it are left as
        // they are.
        if (name.equals("DATE")) {
            name = name + "_";
        }
        // The replacements run in this order, so HOUSE_NUMBER becomes HNR before NUMBER is
        // shortened. "NS1:HOUSE_NUMBER" ends as "HNR" after the prefix is also removed.
        name = name.replace("ADDRESS", "ADDRESS");
        name = name.replace("ASSOCIATION", "ASSOC");
        name = name.replace("ATTRIBUTE", "ATT");
        name = name.replace("DESCRIPTION", "DESC");
        name = name.replace("HOUSE_NUMBER", "HNR");
        name = name.replace("LANGUAGE", "LAN");
        name = name.replace("LATITUDE", "LAT");
        name = name.replace("LEVEL", "LVL");
        name = name.replace("LOCATION", "LOC");
        name = name.replace("LONGITUDE", "LON");
        name = name.replace("NOTAVAILABLE", "NA");
        name = name.replace("NS1:", "");
        name = name.replace("NS2:", "");
        name = name.replace("NS3:", "");
        name = name.replace("NS4:", "");
        name = name.replace("NUMBER", "NUM");
        name = name.replace("PLACE", "PLC");
        name = name.replace("POSITION", "POS");
        name = name.replace("REGIONAL", "REG");
        name = name.replace("RESTAURANTTYPE", "RESTRTYPE");
        name = name.replace("ROADWAY_FLOW_ITEM", "ROAD_FLOWITEM");
        name = name.replace("SCHEDULED_CONSTRUCTION", "SCHED_CONS");
        name = name.replace("STREET", "ST");
        name = name.replace("TABLE", "TBL");
        name = name.replace("TIMESTAMP", "TIME_ST");
        name = name.replace("TRANSLITERATE", "TRANS");
        name = name.replace("TRANSLITERATION", "TRANS");

        // Remove all characters that are not allowed in database names (letters,
        // underscore and digits, the latter not at the start, are kept)
        boolean invalidCharFound = true;
        while (invalidCharFound) {
            invalidCharFound = false;
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                // The index is decremented after a removal so the character shifted into this
                // position is checked too. Because a digit is refused at position 0, leading
                // digits are dropped one after another, e.g. "12AB" becomes "AB".
                if (!((c >= '0' && c <= '9' && i > 0) || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                        || (c == '_'))) {
                    invalidCharFound = true;
                    name = name.substring(0, i) + name.substring(i + 1); // Remove character
                    i--;
                }
            }
        }

        // enforce length constraints
        if (name.length() > maxSize) {
            name = name.substring(0, maxSize);
        }

        return name;
    }

    /**
     * Attributes are keyed by the raw column name, while the short name must be unique ignoring
     * case. Clashes append "1" until free, e.g. NAME, NAME1, NAME11. The suffix is added after
     * truncation, so the result can be longer than MAX_COLUMN_NAME_WIDTH.
     */
    public Attribute getOrAddAttribute(String columnName) throws Exception {
        Attribute att = attributes.get(columnName);
        if (att == null) {
            String shortColumnName = cleanName(columnName, MAX_COLUMN_NAME_WIDTH);
            // DESC, as shortened from DESCRIPTION, is a reserved word
            if (shortColumnName.equals("DESC")) {
                shortColumnName = shortColumnName + "_";
            }

            // make unique
            boolean unique = false;
            while (!unique) {
                unique = true;
                for (Attribute other : attributes.values()) {
                    if (other.name.equalsIgnoreCase(shortColumnName)) {
                        unique = false;
                        shortColumnName += "1";
                        break;
                    }
                }
            }
            att = new Attribute(shortColumnName);
            attributes.put(columnName, att);
        }
        return att;
    }

    /**
     * Logs the row count at debug level only. It needs the table to already exist in the database.
     */
    public void printStatistics() throws SQLException {
        try (PreparedStatement stmt = map.prepareForAnyDB("select count(*) from " + tableName);
                ResultSet rs = stmt.executeQuery()) {
            rs.next();
            logger.debug(tableName + " has " + rs.getLong(1) + " records");
        }
    }

    public void insertsDone() throws SQLException {
        // Only tables that got a table in the database have a statement to close.
        if (insertStmt != null) {
            insertStmt.close();
        }
    }

    public void executeBatch() throws SQLException {
        if (insertStmt != null) {
            insertStmt.executeBatch();
        }
    }

    /**
     * Writes attribute values into database. Prepares the statement and calls
     * addBatch().
     */
    public String writeAttributeValuesIntoDatabase(HashMap<String, TagTable> allTagTables, String currentFilePath)
            throws Exception {
        // The bind order here must match listOfAttributes built in createTableInDb: key, TEXT if
        // present, parent key, own attributes, then columns of mapped tables. Both walk the same
        // HashMaps, so no attribute or mapped table may be added between creating the table and
        // inserting, or values land in the wrong columns.
        String truncationWarnings = "";

        int attNum = 1; // used when we reference values in insertStmt

        // Each row takes the current key and advances it, so keys run 0, 1, 2 from the last
        // createTableInDb call.
        insertStmt.setInt(attNum++, nextKeyValue++);

        // text value
        if (!textValueAlwaysEmpty) {
            String txt = textValue.toString().trim();
            if (txt.length() > MAX_VARCHAR_SIZE) {
                truncationWarnings += currentFilePath + ": Truncated text string for table " + tableName
                        + " (longer than " + MAX_VARCHAR_SIZE + " char): '" + txt + "'\n";
                txt = txt.substring(0, MAX_VARCHAR_SIZE);
            }
            if (txt.length() == 0) {
                insertStmt.setNull(attNum++, java.sql.Types.VARCHAR);
            } else {
                insertStmt.setString(attNum++, txt);
            }
        }
        // The buffer is cleared even when no TEXT column exists, so text from one element never
        // leaks into the next row.
        textValue.setLength(0);

        // assign parent key
        if (parentTagTable != null) {
            // The parent's nextKeyValue is the key its next insert will use, so a child row points
            // at the parent row that is still to be written for the enclosing element.
            insertStmt.setInt(attNum++, parentTagTable.nextKeyValue);
        }

        // set own attributes
        for (Attribute att : attributes.values()) {
            if (att.value == null) {
                insertStmt.setNull(attNum++, java.sql.Types.VARCHAR);
            } else {
                if (att.value.length() > MAX_VARCHAR_SIZE) {
                    truncationWarnings += currentFilePath + ": Truncated attribute value for " + tableName + "."
                            + att.name + " (longer than " + MAX_VARCHAR_SIZE + " char): '" + att.value + "'\n";
                    // Convert to string with max. length
                    att.value = att.value.substring(0, MAX_VARCHAR_SIZE);
                }
                insertStmt.setString(attNum++, att.value);
            }
            // Values are reset after binding, so an attribute missing from the next element is
            // written as NULL instead of repeating the old value.
            att.value = null;
        }

        // Also set attribute values from tables mapped into this table
        for (TagTable otherTagTable : allTagTables.values()) {
            if (otherTagTable.mappedIntoTable == this) {
                for (Attribute att : otherTagTable.attributes.values()) {
                    if (att.value == null) {
                        insertStmt.setNull(attNum++, java.sql.Types.VARCHAR);
                    } else {
                        if (att.value.length() > MAX_VARCHAR_SIZE) {
                            truncationWarnings += currentFilePath + ": Truncated attribute value for "
                                    + otherTagTable.tableName + "." + att.name + " (longer than " + MAX_VARCHAR_SIZE
                                    + " char): '" + att.value + "'\n";
                            // Convert to string with max. length
                            att.value = att.value.substring(0, MAX_VARCHAR_SIZE);
                        }
                        insertStmt.setString(attNum++, att.value);
                    }
                    att.value = null;
                }
                if (!otherTagTable.textValueAlwaysEmpty) {
                    String txt = otherTagTable.textValue.toString().trim();
                    if (txt.length() == 0) {
                        insertStmt.setNull(attNum++, java.sql.Types.VARCHAR);
                    } else {
                        if (txt.length() > MAX_VARCHAR_SIZE) {
                            truncationWarnings += currentFilePath + ": Truncated text string for table "
                                    + otherTagTable.tableName + " (longer than " + MAX_VARCHAR_SIZE + " char): '" + txt
                                    + "'\n";
                            txt = txt.substring(0, MAX_VARCHAR_SIZE);
                        }
                        insertStmt.setString(attNum++, txt);
                    }
                }
                // The mapped table's buffers are cleared here because that table has no insert of
                // its own doing it.
                otherTagTable.textValue.setLength(0);
            }
        }

        insertStmt.addBatch();

        // flush batch sometimes
        if ((countInserts++ % 10000) == 0) {
            insertStmt.executeBatch();
        }

        return truncationWarnings;
    }

    public void createTableInDb(boolean createPrimaryAndForeignKeysOnCreateTable,
            HashMap<String, TagTable> allTagTables) throws SQLException {

        // Keys restart at 0 for every created table.
        nextKeyValue = 0;

        // Needed for the insert query. Must include ALL attributes that are
        // added to the table (primary key, attributes, parent table for foreign
        // key...)
        int numAttrs = textValueAlwaysEmpty ? 1 : 2;

        String cs = "create table " + tableName + "(" + getPrimaryKeyAttributeName() + " NUMBER NOT NULL";

        // dbType 2 gets "text" columns, every other type gets varchar(4000).
        String varchar4000 = (dbType == 2) ? "text" : "varchar(" + MAX_VARCHAR_SIZE + ")";

        if (!textValueAlwaysEmpty) {
            cs += ",TEXT " + varchar4000;
        }

        listOfAttributes = getPrimaryKeyAttributeName();
        if (!textValueAlwaysEmpty) {
            listOfAttributes += ",TEXT";
        }

        if (parentTagTable != null) {
            cs += "," + parentTagTable.getPrimaryKeyAttributeName() + " NUMBER";
            listOfAttributes += "," + parentTagTable.getPrimaryKeyAttributeName();
            numAttrs++;
        }

        for (Iterator<Attribute> attit = attributes.values().iterator(); attit.hasNext();) {
            Attribute att = attit.next();
            cs += "," + att.name + " " + varchar4000;
            listOfAttributes += "," + att.name;
            numAttrs++;
        }

        // Add attributes from tables mapped into this table
        for (TagTable otherTagTable : allTagTables.values()) {
            if (otherTagTable.mappedIntoTable == this) {
                for (Attribute att : otherTagTable.attributes.values()) {
                    // Columns taken from a mapped table are named after that table without its
                    // prefix, e.g. ADDR_NAME, so equal attribute names from different sources do
                    // not clash.
                    cs += "," + otherTagTable.getTableNameWithoutPrefix() + "_" + att.name + " " + varchar4000;
                    listOfAttributes += "," + otherTagTable.getTableNameWithoutPrefix() + "_" + att.name;
                    numAttrs++;
                }
                if (!otherTagTable.textValueAlwaysEmpty) {
                    cs += "," + otherTagTable.getTableNameWithoutPrefix() + "_TEXT " + varchar4000;
                    listOfAttributes += "," + otherTagTable.getTableNameWithoutPrefix() + "_TEXT";
                    numAttrs++;
                }
            }
        }

        if (createPrimaryAndForeignKeysOnCreateTable) {
            cs += ",primary key (" + getPrimaryKeyAttributeName() + ")";
        }
        if (parentTagTable != null && createPrimaryAndForeignKeysOnCreateTable) {
            cs += ",foreign key (" + parentTagTable.getPrimaryKeyAttributeName() + ") references "
                    + parentTagTable.tableName + " (" + parentTagTable.getPrimaryKeyAttributeName() + ")";
        }

        cs += ")";

        String is = "insert into " + tableName + "(" + listOfAttributes + ") values (";
        for (int i = 0; i < numAttrs; i++) {
            is += ((i == 0) ? "" : ",") + "?";
        }
        is += ")";

        try (PreparedStatement createStmt = map.prepareForAnyDB(cs)) {
            createStmt.executeUpdate();
        }
        // This statement stays open for the batched inserts and is closed only by insertsDone().
        insertStmt = map.prepareForAnyDB(is);
    }

    String getPrimaryKeyAttributeName() {
        return getTableNameWithoutPrefix() + "_KEY";
    }

    String getTableNameWithoutPrefix() {
        return tableName.substring(tableNamePrefix.length());
    }

    public void createPrimaryKeyInDatabase() throws SQLException {
        try (PreparedStatement stmt = map
                .prepareForAnyDB("alter table " + tableName + " add primary key(" + getPrimaryKeyAttributeName() + ")")) {
            stmt.executeUpdate();
        }
        this.map.analyzeTable(tableName);
    }

    void createForeignKeyInDatabase() throws SQLException {
        String s;
        if (dbType == 2) {
            // For dbType 2 the constraint names the referenced column explicitly. The other form
            // references the parent table only.
            s = "alter table " + tableName + " add constraint foreign key (" + parentTagTable.getPrimaryKeyAttributeName()
                    + ") references " + parentTagTable.tableName + "(" + parentTagTable.getPrimaryKeyAttributeName() + ")";
        } else {
            s = "alter table " + tableName + " add            foreign key (" + parentTagTable.getPrimaryKeyAttributeName()
                    + ") references " + parentTagTable.tableName;
        }
        try (PreparedStatement stmt = map.prepareForAnyDB(s)) {
            stmt.executeUpdate();
        }
    }

    /**
     * Makes the table name unique for the tag table, renaming it if necessary. Does
     * not add the prefix, that should already have been added to the table name
     * before.
     * 
     */
    public void makeTableNameUnique(HashMap<String, TagTable> tagTables) throws Exception {

        // set table name
        this.tableName = toDatabaseTableName(tableName);

        // Look for other tag table with same table name
        TagTable duplicate = null;
        for (TagTable other : tagTables.values()) {
            if (other != this) {
                if (tableName.equals(other.tableName)) {
                    duplicate = other;
                    break;
                }
            }
        }
        if (duplicate == null) {
            // Nice, the table name is unique
            return;
        }

        // We have duplicate table names; create a new table name for one of the tables
        // Go through both path elements from left to right and see where they
        // differentiate. Create table name suffixes from those.
        String[] pathElems1 = xmlPath.split("\\/");
        String[] pathElems2 = duplicate.xmlPath.split("\\/");

        int i;
        // Splitting on "/" gives a leading empty element for absolute paths, and it always
        // matches. For "/a/B/x" and "/a/C/x" the loop stops at i = 2, with "B" and "C" as the
        // parts that differ.
        for (i = 0; (i < pathElems1.length && i < pathElems2.length) && pathElems1[i].equalsIgnoreCase(pathElems2[i]);
                i++)
            ;
        // Paths that are equal element for element, ignoring case, give no way to tell the tables
        // apart.
        if (i >= pathElems2.length && i >= pathElems1.length) {
            throw new Exception("Error creating a unique table name for '" + tableName + "' (" + xmlPath
                    + ") because of '" + duplicate.getTableNameWithoutPrefix() + "' (" + duplicate.xmlPath + ")");
        }

        // A path that ran out at the point of difference gives an empty suffix.
        String e1 = (i >= pathElems1.length) ? "" : onlyUpperCaseLetters(pathElems1[i]);
        String e2 = (i >= pathElems2.length) ? "" : onlyUpperCaseLetters(pathElems2[i]);

        // The uppercase-and-digit forms are used only when they differ and each has at most 5
        // characters. Otherwise the common start plus the first differing character is used, e.g.
        // "Foo" and "Fox" give "Foo" and "Fox".
        if (e1.equalsIgnoreCase(e2) || e1.length() > 5 || e2.length() > 5) {
            // Difference is not meaningful or the strings are long.
            // Use case-sensitive method.
            // Using 'pathElems{1,2}[i]' here (instead of e1, e2), because we want to be
            // case sensitive
            e1 = (i >= pathElems1.length) ? "" : pathElems1[i];
            e2 = (i >= pathElems2.length) ? "" : pathElems2[i];
            int j;
            for (j = 0; (j < e1.length() && j < e2.length()) && e1.charAt(j) == e2.charAt(j); j++)
                ;
            // Keep the common start plus the first char that differs; a string that ends there
            // is kept whole
            e1 = e1.substring(0, Math.min(j + 1, e1.length()));
            e2 = e2.substring(0, Math.min(j + 1, e2.length()));
        }
        // Keep only the last 5 chars
        if (e1.length() > 5 || e2.length() > 5) {
            e1 = e1.substring(e1.length() - 5);
            e2 = e2.substring(e2.length() - 5);
        }
        // If path 1 still has an element at the point of difference, add the suffix
        // to this table name, otherwise add it to the duplicate's table name.
        if (i < pathElems1.length) {

            // e1.length() + 1 is length of suffix, if added
            if ((tableName + "_" + e1).length() >= MAX_TABLE_NAME_WIDTH) {
                tableName = tableName.substring(0, tableName.length() - e1.length() - 1);
            }

            tableName = tableName + "_" + e1;

            // Important - call makeTableNameUnique() recursively, because the new
            // name must also be unique among all tag tables.
            makeTableNameUnique(tagTables);
        } else {
            boolean tooLong = (duplicate.tableName + "_" + e2).length() >= MAX_TABLE_NAME_WIDTH;
            String newName = (tooLong
                    ? duplicate.tableName.substring(0, duplicate.tableName.length() - e2.length() - 1)
                    : duplicate.tableName) + "_" + e2;
            duplicate.tableName = newName;

            // Important - call makeTableNameUnique() recursively, because the new
            // names must also be unique among all tag tables.
            duplicate.makeTableNameUnique(tagTables);
            // Both tables are checked again, because renaming the duplicate can clash with a third
            // table.
            makeTableNameUnique(tagTables);
        }
    }

    /**
     * Digits are kept as well as capitals, so "BTDocument2" gives "BTD2".
     */
    private static String onlyUpperCaseLetters(String s) {
        String u = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                u += c;
            }
        }
        return u;
    }
}
