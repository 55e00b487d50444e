// Stand-in for the host server's licence details: grants nothing (no devices, users, add-ons or modules).
package com.adventnet.me.opmanager.server.util;

import java.util.Properties;

public class LicenseUtil {

    private static final LicenseUtil INSTANCE = new LicenseUtil();

    public static LicenseUtil getInstance() {
        return INSTANCE;
    }

    public static boolean isNetworkEdition() {
        return false;
    }

    public String getMaxDeviceCountAllowed() {
        return "0";
    }

    public String getMaxInterfacesCountAllowed() {
        return "0";
    }

    public String getMaxUsersAllowed() {
        return "0";
    }

    public String getAllowedIPSLAMonitorsCount(String monitorType) {
        return "0";
    }

    public boolean isAddonEnabled(String addon) {
        return false;
    }

    public Properties getModuleProperties(String module) {
        return null;
    }
}
