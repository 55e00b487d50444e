// Stand-in for the host server's topology database holder: null until the host creates the store.
package com.adventnet.nms.topodb;

public class DBServer {

    public static TopoDB topodb = null;
}
