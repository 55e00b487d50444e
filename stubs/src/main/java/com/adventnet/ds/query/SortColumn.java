// Stand-in for the host server's query sort column (true = ascending).
package com.adventnet.ds.query;

public class SortColumn {

    final Column column;
    final boolean ascending;

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this.column = new Column(tableAlias, columnName);
        this.ascending = ascending;
    }
}
