package com.me.opmanager.extranet.remote.communication.di.probe;

public class RegionalTopoListener
{
    public static RegionalTopoListener getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
