package com.me.opmanager.extranet.remote.communication.di.probe;

public class RegionalNetworkShareCheckListener
{
    public static RegionalNetworkShareCheckListener getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
