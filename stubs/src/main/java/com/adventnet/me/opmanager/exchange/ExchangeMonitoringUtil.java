// Stand-in for Exchange / Active Directory monitoring: not installed, only logs.
package com.adventnet.me.opmanager.exchange;

public class ExchangeMonitoringUtil {

    public static void enableExchangeMonitors(boolean enable) {
        System.out.println("Exchange monitoring is not installed; enable=" + enable + " ignored");
    }

    public static void enableADMonitors(boolean enable) {
        System.out.println("Active Directory monitoring is not installed; enable=" + enable + " ignored");
    }
}
