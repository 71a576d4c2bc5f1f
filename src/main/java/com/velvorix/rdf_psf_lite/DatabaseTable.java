/*
 * Describes a database table in memory: its columns in their given order, each with a
 * java.sql.Types code and a primary-key flag, plus lists of foreign keys leaving and entering the
 * table. Column lookups ignore case. Both constructors start the foreign key lists empty.
 */
package com.velvorix.rdf_psf_lite;

import java.util.ArrayList;
import java.util.List;

public class DatabaseTable
{
    public String tableName;
    public List<DatabaseTableColumn> columns;

    public List<ForeignKey> outgoingForeignKeys;
    public List<ForeignKey> incomingForeignKeys;

    /**
     * columnNames and columnTypes are parallel lists read at the same index. A column is flagged
     * as a key when any entry in keyColumnNames equals its name ignoring case. Key names that
     * match no column are silently ignored.
     */
    public DatabaseTable(String tableName, List<String> keyColumnNames, List<String> columnNames, List<Integer> columnTypes)
    {
        this.tableName = tableName;
        this.columns = new ArrayList<>();
        for (int i = 0; i < columnNames.size(); i++) {
            boolean key = false;
            for (String k : keyColumnNames)
                if (k.equalsIgnoreCase(columnNames.get(i)))
                    key = true;
            columns.add(new DatabaseTableColumn(columnNames.get(i), columnTypes.get(i), key));
        }

        this.outgoingForeignKeys = new ArrayList<>();
        this.incomingForeignKeys = new ArrayList<>();
    }

    /**
     * Starts with no columns at all, so getColumn returns null for every name until columns are
     * added to the public list.
     */
    public DatabaseTable(String tableName)
    {
        this.tableName = tableName;
        this.columns = new ArrayList<>();

        this.outgoingForeignKeys = new ArrayList<>();
        this.incomingForeignKeys = new ArrayList<>();
    }

    /**
     * Unlike getColumn, this throws instead of returning null when the name is unknown.
     */
    public int getColumnType(String colName) throws Exception
    {
        DatabaseTableColumn c = getColumn(colName);
        if (c == null)
            throw new Exception("Table " + tableName + " has no column '" + colName + "'");
        return c.type;
    }

    /**
     * Scans in column order and returns the first name that matches ignoring case, or null when
     * none does.
     */
    public DatabaseTableColumn getColumn(String colName)
    {
        for (int i = 0; i < columns.size(); i++) {
            DatabaseTableColumn c = columns.get(i);
            if (c.name.equalsIgnoreCase(colName))
                return c;
        }
        return null;
    }

    /**
     * True only when the primary key has exactly one column and that column's name equals c2's
     * name. This comparison is case-sensitive. Example: with key columns (a, b), passing a gives
     * false because numKeyColumns is 2.
     */
    public boolean columnIsCompleteKey(DatabaseTableColumn c2)
    {
        int numKeyColumns = 0;
        boolean found = false;
        for (DatabaseTableColumn c : columns) {
            if (!c.partOfPrimaryKey)
                continue;

            ++numKeyColumns;
            found |= c.name.equals(c2.name);
        }

        return ((numKeyColumns == 1) && found);
    }

    // Return true if the column is part of any outgoing foreign key.
    public boolean columnIsPartOfOutgoingForeignKey(DatabaseTableColumn c)
    {
        // DatabaseTableColumn does not override equals, so this is an identity check. c must be
        // the very instance that ForeignKey resolved from this table.
        for (ForeignKey fk : outgoingForeignKeys)
            for (DatabaseTableColumn fka : fk.fKeyColumns)
                if (c.equals(fka))
                    return true;
        return false;
    }
}
