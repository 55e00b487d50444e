package com.me.opmanager.extranet.remote.communication.fw.noc;

public class ProbeStatusHandler
{
    public static ProbeStatusHandler getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void shutDown()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
