package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

public class DynamicUpdateMgr
{
    public static DynamicUpdateMgr getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object updateData(String regionID, boolean serverData, DataObject data, boolean isFromDMS)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
