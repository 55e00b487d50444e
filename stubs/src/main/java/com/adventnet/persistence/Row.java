// Stand-in for the host server's table row: a table name and column values (names ignore case).
package com.adventnet.persistence;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    final String tableName;
    /** Column name in upper case to value, in the order the columns were set. */
    final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public Object get(String column) {
        return values.get(column.toUpperCase());
    }

    public void set(String column, Object value) {
        values.put(column.toUpperCase(), value);
    }

    public String toString() {
        return tableName + values;
    }
}
