// Stand-in for the application-monitoring add-on's licence hook: not installed, applies nothing.
package com.adventnet.me.appmanager;

public class AppManagerRequestUtil {

    public static boolean applyLicenseForAppManager() {
        System.out.println("Application monitoring add-on is not installed; licence not applied");
        return false;
    }
}
