// Stand-in for the monitor licence helper: there are no IPSLA/VoIP/virtual monitors; it only logs.
package com.manageengine.opmanager.server.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One shared instance reports zero monitors and empty details, only prints on (de)activation and
 * licence calls, and closes the result set before the statement, printing any SQLException.
 */
public class OpManagerLicenseUtil {

    private static final OpManagerLicenseUtil INSTANCE = new OpManagerLicenseUtil();

    public static OpManagerLicenseUtil getInstance() {
        return INSTANCE;
    }

    public int getIPSLAMonitorsCount(String monitorType, String probeName) {
        return 0;
    }

    public Map<String, List> getIPSLAMonitorDetails(int count, String monitorType) {
        return new HashMap<String, List>();
    }

    public void deActivateIpslaProbes(boolean enabled, String monitorType, int count) {
        System.out.println("No " + monitorType + " monitors; nothing to deactivate");
    }

    public void activateVIPolledData(String device, String host, String type, boolean enable) {
        System.out.println("No virtual device monitors; nothing to activate");
    }

    public void applyLicenseForNetFlow() {
        System.out.println("Traffic analysis add-on is not installed; licence not applied");
    }

    public void closeResultSetAndStmt(Statement stmt, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
