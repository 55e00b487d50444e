// Stand-in for the host server's name-resolution settings: keeps the values it is given.
package com.adventnet.nms.util;

public class NetWatchUtil {

    private static boolean appendDomainName;
    private static String defaultDomainName;

    public static void setAppendDomainName(boolean append) {
        appendDomainName = append;
    }

    public static void setDefaultDomainName(String name) {
        defaultDomainName = name;
    }
}
