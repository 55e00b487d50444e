// Stand-in for the host server's query table: a table name and its alias.
package com.adventnet.ds.query;

public class Table {

    final String tableName;
    final String alias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String alias) {
        this.tableName = tableName;
        this.alias = alias;
    }
}
