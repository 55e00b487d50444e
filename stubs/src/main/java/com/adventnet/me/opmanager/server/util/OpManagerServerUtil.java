// Stand-in for the host server's event helper: generateEvent only logs a line.
package com.adventnet.me.opmanager.server.util;

public class OpManagerServerUtil {

    public static void generateEvent(String source, int severity, String category, String entity,
            String message, String alarmCode, String failureObject, String eventType) {
        System.out.println("[event] source=" + source + " severity=" + severity + " category=" + category
                + " entity=" + entity + " alarmCode=" + alarmCode + " failureObject=" + failureObject
                + " eventType=" + eventType + " message=" + message);
    }
}
