package com.me.opmanager.extranet.remote.communication.di.noc;

public class NOCNetworkShareCheckListener
{
    public static NOCNetworkShareCheckListener getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
