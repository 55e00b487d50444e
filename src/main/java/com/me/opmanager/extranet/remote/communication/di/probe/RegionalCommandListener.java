package com.me.opmanager.extranet.remote.communication.di.probe;

public class RegionalCommandListener
{
    public static RegionalCommandListener getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
