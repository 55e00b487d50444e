// Stand-in for Windows domain user discovery: not installed, no users.
package com.manageengine.opmanager.server.adauthentication;

public class WinDomainDiscoveryUtil {

    private static final WinDomainDiscoveryUtil INSTANCE = new WinDomainDiscoveryUtil();

    public static WinDomainDiscoveryUtil getInstance() {
        return INSTANCE;
    }

    public int getNumberOfUsers() {
        return 0;
    }
}
