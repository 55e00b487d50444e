// Stand-in for the traffic-analysis add-on's commands: not installed, only logs.
package com.adventnet.me.opmanager.npm;

public class OpManCommandGen {

    private static final OpManCommandGen INSTANCE = new OpManCommandGen();

    public static OpManCommandGen getInstance() {
        return INSTANCE;
    }

    public void applyNetFlowCBQoS(String enabled) {
        System.out.println("Traffic analysis add-on is not installed; CBQoS=" + enabled + " ignored");
    }

    public void applyNetFlowBilling(String enabled) {
        System.out.println("Traffic analysis add-on is not installed; billing=" + enabled + " ignored");
    }
}
