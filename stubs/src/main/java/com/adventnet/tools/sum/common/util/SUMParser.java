// Stand-in for the smart-update configuration reader: SmartUpdate="true" on UpdateManagerClient in SmartUpdateManager.xml.
package com.adventnet.tools.sum.common.util;

import com.adventnet.nms.util.PureUtils;
import com.adventnet.tools.sum.common.api.UpdateManagerAPIImpl;

import java.io.File;

import org.w3c.dom.Element;

public class SUMParser {

    private static final SUMParser INSTANCE = new SUMParser();

    public static SUMParser getInstance() {
        return INSTANCE;
    }

    /** True only when the first UpdateManagerClient element has SmartUpdate="true"; false when absent or unreadable. */
    public boolean isSmartUpdateForClient() {
        File conf = new File(SUMUtil.smartConfDir == null ? "conf" : SUMUtil.smartConfDir);
        if (!conf.isAbsolute()) {
            String root = PureUtils.rootDir;
            conf = new File(root == null || root.isEmpty() ? null : root, conf.getPath());
        }
        File file = new File(conf, "SmartUpdateManager.xml");
        try {
            Element client = UpdateManagerAPIImpl.readClient(file);
            return client != null && "true".equalsIgnoreCase(client.getAttribute("SmartUpdate").trim());
        } catch (Exception e) {
            System.err.println("Cannot read " + file + ": " + e);
            return false;
        }
    }
}
