package com.me.opmanager.extranet.remote.communication.di.noc;

public class NocPollUnitObserver
{
    public static NocPollUnitObserver getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
