// Stand-in for the host product's logger: SQL messages to logs/sql.txt, the rest to logs/server.txt.
package com.adventnet.me.opmanager.utils;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogUser;

public class OpManagerLogger {

    public static LogUser SQLLOG = new DefaultLogUser("SQL", 3, "sql.txt");

    private static final LogUser SERVER = new DefaultLogUser("SERVER", 3, "server.txt");

    public static void printErr(int level, String message, Throwable cause) {
        SERVER.fail(message, cause);
    }

    public static void printLog(int level, String message) {
        SERVER.log(message, level);
    }
}
