// Stand-in for the host server's failover helper: mode and details from serverparameters.conf; licence and download refused.
package com.adventnet.nms.util;

import java.util.Enumeration;
import java.util.Properties;

public class FailOverUtil {

    /** SERVER_MODE parameter, PRIMARY by default. */
    public static String getServerMode() {
        String mode = NmsUtil.getParameter("SERVER_MODE");
        return mode == null ? "PRIMARY" : mode;
    }

    /** Every server parameter whose name starts with FAILOVER_ (none by default). */
    public static Properties getFailoverDetails() {
        Properties details = new Properties();
        Properties params = NmsUtil.getParameters();
        for (Enumeration<?> e = params.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith("FAILOVER_")) {
                details.setProperty(key, params.getProperty(key));
            }
        }
        return details;
    }

    /** No licence can be validated here. */
    public static boolean doValidateLicense(String installRoot, String licenseFile) {
        System.out.println("Licence validation is not available: " + licenseFile + " refused");
        return false;
    }

    /** No licence download is available here. */
    public static boolean downloadFile(String host, String port, String method, boolean https, String file) {
        System.out.println("Licence download is not available: " + file + " not fetched");
        return false;
    }
}
