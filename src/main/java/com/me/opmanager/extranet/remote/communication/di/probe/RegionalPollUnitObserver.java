package com.me.opmanager.extranet.remote.communication.di.probe;

public class RegionalPollUnitObserver
{
    public static RegionalPollUnitObserver getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
