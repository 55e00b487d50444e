// Stand-in for the host server's DNS switch: keeps the value it is given.
package com.adventnet.nms.util;

public class WatchUtil {

    private static boolean dnsEnabled = true;

    public static void setDNSEnabled(boolean enabled) {
        dnsEnabled = enabled;
    }
}
