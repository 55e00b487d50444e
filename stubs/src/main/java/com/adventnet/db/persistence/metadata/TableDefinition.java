// Stand-in for the host server's table definition: table name, columns (JDBC type, type name,
// size) and primary key, as read from JDBC metadata. Serializable so it can go to a probe.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableName;
    final List<String> columnNames = new ArrayList<String>();
    final List<Integer> sqlTypes = new ArrayList<Integer>();
    final List<String> typeNames = new ArrayList<String>();
    final List<Integer> sizes = new ArrayList<Integer>();
    final List<String> primaryKey = new ArrayList<String>();

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public void addColumn(String name, int sqlType, String typeName, int size) {
        columnNames.add(name);
        sqlTypes.add(sqlType);
        typeNames.add(typeName);
        sizes.add(size);
    }

    public void addPrimaryKeyColumn(String name) {
        primaryKey.add(name);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public List<String> getPrimaryKey() {
        return primaryKey;
    }

    /** The java.sql.Types code of the column (name ignoring case), Types.OTHER when unknown. */
    public int getColumnType(String name) {
        for (int i = 0; i < columnNames.size(); i++) {
            if (columnNames.get(i).equalsIgnoreCase(name)) {
                return sqlTypes.get(i);
            }
        }
        return Types.OTHER;
    }

    public String toString() {
        return tableName + columnNames + " key " + primaryKey;
    }
}
