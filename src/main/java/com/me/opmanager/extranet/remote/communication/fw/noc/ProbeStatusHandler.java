package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;

/**
 * Module 16: a probe's status message stamps its session (and the stored region) with the time.
 */
public class ProbeStatusHandler implements ModuleListener
{
    private static final int MODULE_ID = 16;

    private static ProbeStatusHandler handler = null;

    private ProbeStatusHandler()
    {
    }

    /**
     * After shutDown the next call makes and registers a new handler.
     */
    public static synchronized ProbeStatusHandler getInstance()
    {
        if (handler == null)
        {
            handler = new ProbeStatusHandler();
            SPPNOCHandler.getInstance().registerForNotification(MODULE_ID, handler);
        }
        return handler;
    }

    public void setRequest(DataObject dataObject)
    {
        SPPNOCSession session = SPPNOCHandler.getInstance().getSession(dataObject.getRegionID());
        if (session != null)
        {
            session.setLastUpdateTime(System.currentTimeMillis(), true);
        }
    }

    public int getModuleID()
    {
        return MODULE_ID;
    }

    public void shutDown()
    {
        synchronized (ProbeStatusHandler.class)
        {
            SPPNOCHandler.getInstance().deRegister(MODULE_ID);
            handler = null;
        }
    }
}
