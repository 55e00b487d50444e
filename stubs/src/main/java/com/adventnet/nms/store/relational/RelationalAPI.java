// Stand-in for the host server's relational access facade (NmsUtil.relapi), over ConnectionPool.
package com.adventnet.nms.store.relational;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class RelationalAPI {

    private final ConnectionPool pool;
    /** Statements handed out by getPreparedStatement, per connection and SQL text (callers do not close them). */
    private final Map<Connection, Map<String, PreparedStatement>> prepared = new HashMap<Connection, Map<String, PreparedStatement>>();

    public RelationalAPI(ConnectionPool pool) {
        this.pool = pool;
    }

    public ConnectionPool getConnectionPool() {
        return pool;
    }

    public boolean execute(String sql) throws SQLException {
        Statement stmt = pool.getConnection().createStatement();
        try {
            return stmt.execute(sql);
        } finally {
            stmt.close();
        }
    }

    public ResultSet executeQuery(PreparedStatement stmt) throws SQLException {
        return stmt.executeQuery();
    }

    /** The same statement is reused for the same SQL text on the same connection. */
    public synchronized PreparedStatement getPreparedStatement(String sql) throws SQLException {
        Connection con = pool.getConnection();
        prepared.keySet().removeIf(c -> isClosed(c));
        Map<String, PreparedStatement> byText = prepared.get(con);
        if (byText == null) {
            byText = new HashMap<String, PreparedStatement>();
            prepared.put(con, byText);
        }
        PreparedStatement stmt = byText.get(sql);
        if (stmt == null || stmt.isClosed()) {
            stmt = con.prepareStatement(sql);
            byText.put(sql, stmt);
        }
        return stmt;
    }

    public int getPreparedStatementID(String sql) {
        return pool.getPreparedStatementID(sql);
    }

    public PreparedStatementWrapper fetchPreparedStatement(int id) {
        return pool.fetchPreparedStatement(id);
    }

    private static boolean isClosed(Connection con) {
        try {
            return con.isClosed();
        } catch (SQLException e) {
            return true;
        }
    }
}
