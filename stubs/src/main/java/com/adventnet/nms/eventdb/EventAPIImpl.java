// Stand-in for the host server's event store: each event becomes a row of table Event and a log line.
package com.adventnet.nms.eventdb;

import com.adventnet.management.transaction.ConnectionPool;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

public class EventAPIImpl implements EventAPI {

    public EventAPIImpl() {
    }

    public void addEvent(InputEvent event) throws RemoteException {
        Properties p = event.properties;
        System.out.println("EVENT " + p.getProperty("severity") + " " + p.getProperty("entity") + " : " + p.getProperty("text"));
        try {
            PreparedStatement stmt = ConnectionPool.getInstance().getConnection().prepareStatement(
                    "INSERT INTO Event (ENTITY, SOURCE, SEVERITY, CATEGORY, TEXT, EVENTTYPE, ALARMCODE, TTIME, WEBNMS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
            try {
                stmt.setString(1, p.getProperty("entity"));
                stmt.setString(2, p.getProperty("source"));
                setNumber(stmt, 3, p.getProperty("severity"), Types.INTEGER);
                stmt.setString(4, p.getProperty("category"));
                stmt.setString(5, p.getProperty("text"));
                stmt.setString(6, p.getProperty("EVENTTYPE"));
                stmt.setString(7, p.getProperty("ALARMCODE"));
                setNumber(stmt, 8, p.getProperty("time", String.valueOf(System.currentTimeMillis())), Types.BIGINT);
                stmt.setString(9, p.getProperty("webNMS"));
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new RemoteException("Cannot store event " + p, e);
        }
    }

    private static void setNumber(PreparedStatement stmt, int index, String value, int type) throws SQLException {
        if (value == null) {
            stmt.setNull(index, type);
        } else if (type == Types.INTEGER) {
            stmt.setInt(index, Integer.parseInt(value.trim()));
        } else {
            stmt.setLong(index, Long.parseLong(value.trim()));
        }
    }
}
