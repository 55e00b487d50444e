// Stand-in for the failover network-share helper: only logs.
package com.manageengine.opmanager.server.util;

/**
 * One shared instance whose only method prints the region id.
 */
public class OpManagerFailoverUtil {

    private static final OpManagerFailoverUtil INSTANCE = new OpManagerFailoverUtil();

    public static OpManagerFailoverUtil getInstance() {
        return INSTANCE;
    }

    public void updateNetworkShareDetailsFromCentral(String regionId) {
        System.out.println("Failover share details are not available; nothing updated for region " + regionId);
    }
}
