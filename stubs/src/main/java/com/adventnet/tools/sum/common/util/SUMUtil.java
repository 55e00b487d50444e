// Stand-in for the smart-update utilities: remembers the conf folder that SUMParser reads.
package com.adventnet.tools.sum.common.util;

public class SUMUtil {

    static String smartConfDir;

    public static void setSmartConfDir(String dir) {
        smartConfDir = dir;
    }
}
