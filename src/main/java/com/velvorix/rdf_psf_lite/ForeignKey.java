/*
 * Links columns of a source table to columns of a target table. Each column name is resolved
 * through the table's case-insensitive getColumn when the key is built, and the first unknown name
 * throws. Both column arrays keep the order of the lists they were given.
 */
package com.velvorix.rdf_psf_lite;

import java.util.List;

public class ForeignKey
{
    // Foreign key points from sourceTable.fKeyColumns	to	targetTable.keyColumns

    public DatabaseTable sourceTable;
    public DatabaseTableColumn[] fKeyColumns;

    public DatabaseTable targetTable;
    public DatabaseTableColumn[] keyColumns;

    /**
     * Stored as given; nothing in this class reads it.
     */
    public boolean weak;

    public ForeignKey(DatabaseTable sourceTable,
                        List<String>  fKeyColumns,
                        DatabaseTable targetTable,
                        List<String>  keyColumns,
                        boolean weak) throws Exception
    {
        this.sourceTable = sourceTable;
        this.fKeyColumns = new DatabaseTableColumn[fKeyColumns.size()];
        for (int i = 0; i < fKeyColumns.size(); i++) {
            // The name is resolved against sourceTable, so the resulting instances are the ones
            // columnIsPartOfOutgoingForeignKey compares by identity.
            this.fKeyColumns[i] = sourceTable.getColumn(fKeyColumns.get(i));
            if (this.fKeyColumns[i] == null)
                throw new Exception("Foreign key attribute '" + fKeyColumns.get(i) + "' doesn't exist in table '" + sourceTable.tableName + "'");
        }

        this.targetTable = targetTable;
        this.keyColumns = new DatabaseTableColumn[keyColumns.size()];
        for (int i = 0; i < keyColumns.size(); i++) {
            this.keyColumns[i] = targetTable.getColumn(keyColumns.get(i));
            if (this.keyColumns[i] == null)
                throw new Exception("Key attribute '" + keyColumns.get(i) + "' doesn't exist in table '" + targetTable.tableName + "'");
        }
        this.weak = weak;
    }
}
