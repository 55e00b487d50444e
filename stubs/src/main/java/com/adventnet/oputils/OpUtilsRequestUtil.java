// Stand-in for the network-tools add-on's licence hook: not installed, applies nothing.
package com.adventnet.oputils;

public class OpUtilsRequestUtil {

    public static boolean applyLicenseForOpUtils() {
        System.out.println("Network tools add-on is not installed; licence not applied");
        return false;
    }
}
