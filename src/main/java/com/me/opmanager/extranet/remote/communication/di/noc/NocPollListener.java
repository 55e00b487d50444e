package com.me.opmanager.extranet.remote.communication.di.noc;

public class NocPollListener
{
    public static NocPollListener getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
