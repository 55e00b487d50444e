// Stand-in for the configuration-management add-on's requests: not installed, applies nothing.
package com.adventnet.ncm;

import java.util.Properties;

public class NCMRequestUtil {

    public static boolean isNCMInstalled() {
        return false;
    }

    public static boolean applyLicense(Properties props) {
        System.out.println("Configuration management add-on is not installed; licence not applied");
        return false;
    }
}
