// Stand-in for the host server's pooled prepared statement: prepared on first use on the
// calling thread's connection, closed when handed back to the pool.
package com.adventnet.management.transaction;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class PreparedStatementWrapper {

    private final ConnectionPool pool;
    private final String sql;
    private PreparedStatement stmt;

    PreparedStatementWrapper(ConnectionPool pool, String sql) {
        this.pool = pool;
        this.sql = sql;
    }

    public PreparedStatement getPreparedStatement() throws SQLException {
        if (stmt == null) {
            stmt = pool.getConnection().prepareStatement(sql);
        }
        return stmt;
    }

    void close() {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            // nothing to recover
        }
        stmt = null;
    }
}
