package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

/**
 * Stamps the data exchanged with a probe with the probe's region.
 */
public class DynamicUpdateMgr
{
    private static final DynamicUpdateMgr INSTANCE = new DynamicUpdateMgr();

    private DynamicUpdateMgr()
    {
    }

    public static DynamicUpdateMgr getInstance()
    {
        return INSTANCE;
    }

    /**
     * Returns the data with the region ID it is exchanged with; null stays null.
     */
    public Object updateData(String regionID, boolean serverData, DataObject data, boolean isFromDMS)
    {
        if (data != null)
        {
            data.setRegionID(regionID);
        }
        return data;
    }
}
