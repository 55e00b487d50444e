package com.me.opmanager.extranet.remote.communication.fw.probe;

public class SPPRegionalHandler
{
    public static SPPRegionalHandler getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void shutDown()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public SPPRegionalSession getSession(String host, int port)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void generalFailure()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
