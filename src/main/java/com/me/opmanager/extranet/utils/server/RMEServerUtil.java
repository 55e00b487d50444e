/*
 * Keeps two independent flags per module name in static maps shared by the whole process, written
 * by the two setters (each write is logged) and read by the two queries; a module can be
 * initialized without being successful, and the setters may be called in any order or repeatedly,
 * the last call winning.
 */
package com.me.opmanager.extranet.utils.server;

import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.util.Hashtable;
import java.util.Map;

/**
 * Records, per module name (such as "EXTRANET"), whether it is initialized and whether it started
 * successfully. An unknown module is neither.
 */
public class RMEServerUtil
{
    /**
     * Hashtable rejects null keys, so a null module name throws NullPointerException in both
     * setters and queries.
     */
    private static final Map<String, Boolean> initialized = new Hashtable<String, Boolean>();
    private static final Map<String, Boolean> successful = new Hashtable<String, Boolean>();

    public static void setIsModuleInitialized(String module, boolean value)
    {
        initialized.put(module, value);
        DistributedLogManager.DISTOUT.log("Module " + module + " initialized : " + value, 2);
    }

    public static void setIsModuleSuccessful(String module, boolean value)
    {
        successful.put(module, value);
        DistributedLogManager.DISTOUT.log("Module " + module + " successful : " + value, 2);
    }

    public static boolean isModuleInitialized(String module)
    {
        // Comparing with Boolean.TRUE avoids unboxing the null returned for a module never set,
        // which would throw.
        return Boolean.TRUE.equals(initialized.get(module));
    }

    public static boolean isModuleSuccessful(String module)
    {
        return Boolean.TRUE.equals(successful.get(module));
    }
}
