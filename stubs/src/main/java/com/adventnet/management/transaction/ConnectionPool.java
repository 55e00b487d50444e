// Stand-in for the host server's JDBC connection pool: one autocommit connection per thread,
// plus prepared-statement ids (SQL text registered once, prepared on the caller's connection).
package com.adventnet.management.transaction;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConnectionPool {

    private static ConnectionPool instance = null;

    private final String url;
    private final String user;
    private final String password;
    private final Map<Thread, Connection> connections = new HashMap<Thread, Connection>();
    private final List<String> statements = new ArrayList<String>();

    /** Opens the pool (a first connection for the calling thread) and makes it the instance. */
    public ConnectionPool(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
        getConnection();
        instance = this;
    }

    public static ConnectionPool getInstance() {
        return instance;
    }

    /** The calling thread's connection; connections of finished threads are closed here. */
    public synchronized Connection getConnection() {
        try {
            Iterator<Map.Entry<Thread, Connection>> it = connections.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Thread, Connection> e = it.next();
                if (!e.getKey().isAlive()) {
                    close(e.getValue());
                    it.remove();
                }
            }
            Connection con = connections.get(Thread.currentThread());
            if (con == null || con.isClosed()) {
                con = DriverManager.getConnection(url, user, password);
                con.setAutoCommit(true);
                connections.put(Thread.currentThread(), con);
            }
            return con;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot connect to " + url + " : " + e.getMessage(), e);
        }
    }

    public synchronized int getPreparedStatementID(String sql) {
        int id = statements.indexOf(sql);
        if (id == -1) {
            statements.add(sql);
            id = statements.size() - 1;
        }
        return id;
    }

    public synchronized PreparedStatementWrapper fetchPreparedStatement(int id) {
        return new PreparedStatementWrapper(this, statements.get(id));
    }

    public void returnPreparedStatement(PreparedStatementWrapper wrapper) {
        if (wrapper != null) {
            wrapper.close();
        }
    }

    /** The statement is closed together with the returned result set. */
    public ResultSet executeQueryStmt(String sql) throws SQLException {
        Statement stmt = getConnection().createStatement();
        stmt.closeOnCompletion();
        return stmt.executeQuery(sql);
    }

    /** Every thread already has a connection of its own. */
    public boolean lockBEConnectionForCurrentThread() {
        return true;
    }

    public void returnBEConnection() {
    }

    private static void close(Connection con) {
        try {
            con.close();
        } catch (SQLException e) {
            // already unusable
        }
    }
}
