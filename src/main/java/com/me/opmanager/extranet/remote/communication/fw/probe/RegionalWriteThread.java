package com.me.opmanager.extranet.remote.communication.fw.probe;

public class RegionalWriteThread extends Thread
{
    public RegionalWriteThread(SPPRegionalSession session, boolean twoway)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
