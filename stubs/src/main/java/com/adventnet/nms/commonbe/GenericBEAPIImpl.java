// Stand-in for the host server's back-end readiness API: ready once the host has started the modules.
package com.adventnet.nms.commonbe;

import com.adventnet.nms.util.NmsUtil;

public class GenericBEAPIImpl implements GenericBEAPI {

    private static final GenericBEAPIImpl INSTANCE = new GenericBEAPIImpl();

    public static GenericBEAPI getInstance() {
        return INSTANCE;
    }

    public boolean isReadyForConnection() {
        return NmsUtil.webNMSModulesStarted;
    }
}
