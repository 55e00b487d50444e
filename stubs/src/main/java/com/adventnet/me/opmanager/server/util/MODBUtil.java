// Stand-in for the host server's topology counts: table row counts and device counts from the
// ManagedObject table (devices = objects whose TYPE is not a region, network, interface or address).
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MODBUtil {

    private static MODBUtil instance = null;

    public static synchronized MODBUtil getInstance() {
        if (instance == null) {
            instance = new MODBUtil();
        }
        return instance;
    }

    public int getRowsCount(String tableName) throws SQLException {
        return count("SELECT COUNT(*) FROM " + tableName);
    }

    public int getAvailableDeviceCount() throws SQLException {
        return count("SELECT COUNT(*) FROM ManagedObject WHERE TYPE IS NOT NULL"
                + " AND UPPER(TYPE) NOT IN (?, ?, ?, ?)", "REGION", "NETWORK", "INTERFACE", "IPADDRESS");
    }

    /** Objects whose TYPE starts with UCS. */
    public int getAvailableUCSDeviceCount() throws SQLException {
        return count("SELECT COUNT(*) FROM ManagedObject WHERE UPPER(TYPE) LIKE ?", "UCS%");
    }

    private static int count(String sql, String... params) throws SQLException {
        PreparedStatement stmt = ConnectionPool.getInstance().getConnection().prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                stmt.setString(i + 1, params[i]);
            }
            ResultSet rs = stmt.executeQuery();
            rs.next();
            return rs.getInt(1);
        } finally {
            stmt.close();
        }
    }
}
