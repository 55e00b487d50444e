// Stand-in for the storage-monitoring add-on: not installed, only logs.
package com.manageengine.opstor;

public class OpStorUtil {

    public static boolean isOpStorInstalled() {
        return false;
    }

    public static void notifyLicense() {
        System.out.println("Storage monitoring add-on is not installed; licence not notified");
    }
}
