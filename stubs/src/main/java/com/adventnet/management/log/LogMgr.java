// Stand-in for the host server's logger registry: each named logger writes to logs/<name>.txt.
package com.adventnet.management.log;

import java.util.HashMap;
import java.util.Map;

public class LogMgr {

    private static final Map<String, LogUser> USERS = new HashMap<String, LogUser>();

    public static synchronized LogUser getLogUser(String name) {
        LogUser user = USERS.get(name);
        if (user == null) {
            user = new DefaultLogUser(name, 3, name.toLowerCase() + ".txt");
            USERS.put(name, user);
        }
        return user;
    }
}
