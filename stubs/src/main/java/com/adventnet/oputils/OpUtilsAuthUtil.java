// Stand-in for the network-tools add-on's install check: it is not installed.
package com.adventnet.oputils;

public class OpUtilsAuthUtil {

    public static boolean isOpUtilsInstalled() {
        return false;
    }
}
