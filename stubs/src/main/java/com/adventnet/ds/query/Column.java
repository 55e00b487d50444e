// Stand-in for the host server's query column: a table (or alias) and a column name; "*" means all columns.
package com.adventnet.ds.query;

public class Column {

    final String tableAlias;
    final String columnName;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String toString() {
        return tableAlias + "." + columnName;
    }
}
