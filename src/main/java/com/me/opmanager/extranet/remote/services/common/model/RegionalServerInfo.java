package com.me.opmanager.extranet.remote.services.common.model;

import com.adventnet.nms.topodb.ManagedObject;

public class RegionalServerInfo extends ManagedObject
{
    public long getLastUpdateTime()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setLastUpdateTime(long lastUpdateTime)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setStartID(long startID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setSiteID(long siteID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getNatName()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getNatProtocol()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getNatPort()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
