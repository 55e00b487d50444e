// Stand-in for the smart-update client: there is no update client here, so no update is ever made.
package com.adventnet.tools.sum.client;

public class SUMClient {

    public static final int GUI_MODE = 1;

    private final String host;
    private final int port;

    public SUMClient(String host, int port, int mode, String rootDir, String confDir, String country, String language) {
        this.host = host;
        this.port = port;
    }

    public boolean doSmartUpdate() {
        System.err.println("Smart update from " + host + ":" + port + " could not be made: no update client is installed");
        return false;
    }
}
