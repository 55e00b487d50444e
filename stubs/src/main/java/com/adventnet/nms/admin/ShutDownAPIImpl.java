// Stand-in for the host server's shutdown API: ends the JVM (the shutdown hook stops the modules).
package com.adventnet.nms.admin;

public class ShutDownAPIImpl {

    private static final ShutDownAPIImpl INSTANCE = new ShutDownAPIImpl();

    public static ShutDownAPIImpl getInstance() {
        return INSTANCE;
    }

    public void shutDownNMSServer(boolean force) {
        System.out.println("Server shutting down");
        System.exit(0);
    }
}
