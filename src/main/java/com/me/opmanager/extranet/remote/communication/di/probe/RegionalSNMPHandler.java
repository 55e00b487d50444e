package com.me.opmanager.extranet.remote.communication.di.probe;

public class RegionalSNMPHandler
{
    public static RegionalSNMPHandler getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
