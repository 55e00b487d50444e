package com.me.opmanager.extranet.remote.communication.di.noc;

public class NocTopoListener
{
    public static NocTopoListener getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
