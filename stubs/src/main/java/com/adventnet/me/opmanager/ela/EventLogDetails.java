// Stand-in for the event-log add-on's install check: it is not installed.
package com.adventnet.me.opmanager.ela;

public class EventLogDetails {

    private static final EventLogDetails INSTANCE = new EventLogDetails();

    public static EventLogDetails getInstance() {
        return INSTANCE;
    }

    public boolean isEventLogInstalled() {
        return false;
    }
}
