package com.me.opmanager.extranet.remote.communication.di.noc;

public class NocEventListener
{
    public static NocEventListener getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void initBuffer()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetBuffer()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
