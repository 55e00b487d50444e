// Stand-in for the host server's general helper: build number from html/About.properties, critical severity 1.
package com.adventnet.me.opmanager.server.util;

import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

public class OpManagerUtil {

    private static final OpManagerUtil INSTANCE = new OpManagerUtil();

    public static OpManagerUtil getInstance() {
        return INSTANCE;
    }

    /** BUILD_NUMBER from PureUtils.rootDir + "html/About.properties"; null when absent. */
    public String getBuildNumber() {
        return NmsWrapperUtil.getBuildNumber();
    }

    public int getCriticalSeverity() {
        return 1;
    }
}
