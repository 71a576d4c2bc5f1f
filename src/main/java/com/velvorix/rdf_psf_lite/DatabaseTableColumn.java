/*
 * Holds one column's name, its java.sql.Types code, whether it belongs to the primary key, and an
 * initially empty map of value descriptions keyed by string.
 */
package com.velvorix.rdf_psf_lite;

import java.sql.Types;
import java.util.HashMap;

public class DatabaseTableColumn
{
    public String name;
    public int type;               // Type as defined in java.sql.Types
    public boolean partOfPrimaryKey;

    public HashMap<String,String> valueDescriptions;

    public DatabaseTableColumn(String name, int type, boolean partOfPrimaryKey)
    {
        this.name = name;
        this.type = type;
        this.partOfPrimaryKey = partOfPrimaryKey;
        this.valueDescriptions = new HashMap<String,String>();
    }

    /**
     * Along with the integer and floating-point codes, BIT and BINARY also count as numeric. Any
     * other code, such as VARCHAR or DATE, returns false.
     */
    public boolean isNumeric()
    {
        return (type == Types.BIGINT || type == Types.BIT || type == Types.BINARY ||
                type == Types.DECIMAL || type == Types.INTEGER || type == Types.DOUBLE ||
                type == Types.FLOAT || type == Types.NUMERIC || type == Types.REAL ||
                type == Types.SMALLINT || type == Types.TINYINT);
    }
}
