// Stand-in for MSSQL monitoring: not installed, only logs.
package com.adventnet.me.opmanager.mssql;

public class MSSQLMonitoringUtil {

    public static void enableMSSQLMonitors(boolean enable) {
        System.out.println("MSSQL monitoring is not installed; enable=" + enable + " ignored");
    }
}
