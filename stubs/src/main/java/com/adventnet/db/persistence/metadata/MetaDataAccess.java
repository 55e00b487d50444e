// Stand-in for the host server's schema DDL helper: CREATE TABLE from a TableDefinition, DROP TABLE.
package com.adventnet.db.persistence.metadata;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.persistence.DataAccessException;

import java.sql.SQLException;
import java.sql.Statement;

public class MetaDataAccess {

    /** The module name is not used. */
    public static void createTable(String module, TableDefinition def) throws DataAccessException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(def.getTableName()).append(" (");
        for (int i = 0; i < def.columnNames.size(); i++) {
            String type = def.typeNames.get(i);
            sql.append(i == 0 ? "" : ", ").append(def.columnNames.get(i)).append(' ').append(type);
            int size = def.sizes.get(i);
            if ((type.contains("char") || type.equals("numeric")) && size > 0 && size < 65536) {
                sql.append('(').append(size).append(')');
            }
        }
        if (!def.primaryKey.isEmpty()) {
            sql.append(", PRIMARY KEY (").append(String.join(", ", def.primaryKey)).append(')');
        }
        execute(sql.append(')').toString());
    }

    public static void dropTable(String tableName) throws DataAccessException {
        execute("DROP TABLE IF EXISTS " + tableName);
    }

    private static void execute(String sql) throws DataAccessException {
        try {
            Statement stmt = ConnectionPool.getInstance().getConnection().createStatement();
            try {
                stmt.execute(sql);
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new DataAccessException(sql + " : " + e.getMessage(), e);
        }
    }
}
