package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.utils.server.buffer.BatchBuffer;

public class SPPNOCSession
{
    public long getLastUpdateTime()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setLastUpdateTime(long time, boolean persist)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public DataObject getStoredData()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void waitForData()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public BatchBuffer getBuffer()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
