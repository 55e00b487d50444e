// Stand-in for the event-log add-on's licence hook: not installed, applies nothing.
package com.adventnet.me.opmanager.ela;

public class OpManELACommandGen {

    private static final OpManELACommandGen INSTANCE = new OpManELACommandGen();

    public static OpManELACommandGen getInstance() {
        return INSTANCE;
    }

    public boolean applyLicenseForEventLog() {
        System.out.println("Event log add-on is not installed; licence not applied");
        return false;
    }
}
