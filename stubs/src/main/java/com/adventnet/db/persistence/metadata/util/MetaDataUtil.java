// Stand-in for the host server's table metadata lookup: reads a table's definition from JDBC metadata.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.persistence.DataAccessException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MetaDataUtil {

    /** null when there is no such table (the name is tried as given, in lower and in upper case). */
    public static TableDefinition getTableDefinitionByName(String tableName) throws DataAccessException {
        try {
            Connection con = ConnectionPool.getInstance().getConnection();
            DatabaseMetaData md = con.getMetaData();
            String esc = md.getSearchStringEscape();
            String pattern = tableName.replace("_", esc + "_").replace("%", esc + "%");
            String[] names = {pattern, pattern.toLowerCase(), pattern.toUpperCase()};
            for (String name : names) {
                TableDefinition def = new TableDefinition(tableName);
                ResultSet rs = md.getColumns(con.getCatalog(), con.getSchema(), name, null);
                try {
                    while (rs.next()) {
                        def.addColumn(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"));
                    }
                } finally {
                    rs.close();
                }
                if (!def.getColumnNames().isEmpty()) {
                    rs = md.getPrimaryKeys(con.getCatalog(), con.getSchema(), name.replace(esc, ""));
                    try {
                        while (rs.next()) {
                            def.addPrimaryKeyColumn(rs.getString("COLUMN_NAME"));
                        }
                    } finally {
                        rs.close();
                    }
                    return def;
                }
            }
            return null;
        } catch (SQLException e) {
            throw new DataAccessException("Cannot read the definition of " + tableName + " : " + e.getMessage(), e);
        }
    }
}
