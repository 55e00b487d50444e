// Stand-in for the host server's data collector: holds the poll manager.
package com.adventnet.nms.poll;

public class Collector {

    public static PollMgr pollmgr = new PollMgr();
}
