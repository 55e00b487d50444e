// Stand-in for the host server's severity table: critical = 1, clear = 5.
package com.adventnet.nms.severity;

public class SeverityInfo {

    private static final SeverityInfo INSTANCE = new SeverityInfo();
    private static final int CLEAR = 5;

    public static SeverityInfo getInstance() {
        return INSTANCE;
    }

    public int getClear() {
        return CLEAR;
    }

    public boolean isClear(int severity) {
        return severity == CLEAR;
    }
}
