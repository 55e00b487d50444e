// Stand-in for the application-monitoring add-on's install check: it is not installed.
package com.adventnet.me.appmanager;

public class AppManagerAuthUtil {

    public static boolean isAppManagerInstalled() {
        return false;
    }
}
