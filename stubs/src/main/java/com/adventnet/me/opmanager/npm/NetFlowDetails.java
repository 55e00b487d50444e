// Stand-in for the traffic-analysis add-on's status: not installed, not active.
package com.adventnet.me.opmanager.npm;

public class NetFlowDetails {

    private static final NetFlowDetails INSTANCE = new NetFlowDetails();

    public static NetFlowDetails getInstance() {
        return INSTANCE;
    }

    public boolean isNetFlowInstalled() {
        return false;
    }

    public boolean isNetFlowActive() {
        return false;
    }
}
