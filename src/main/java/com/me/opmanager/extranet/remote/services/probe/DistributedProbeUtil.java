/*
 * Holds probe state flags: a per-instance initialized flag, plus a static alert-filter flag (on by
 * default, read and set through static methods) and a public static sendEventsImmediate flag (off
 * by default).
 */
package com.me.opmanager.extranet.remote.services.probe;

public class DistributedProbeUtil
{

    private boolean initialized = false;

    private static boolean enableAlertFilter = true;

    public static boolean sendEventsImmediate = false;

    public boolean isProbeInitialized() {
        return initialized;
    }

    public void setIsProbeInitialized(boolean init){
        initialized = init;
    }

    public static boolean isAlertFilterEnabled(){
        return enableAlertFilter;
    }

    public static void setIsAlertFilterEnabled(boolean enable){
        enableAlertFilter = enable;
    }

}
