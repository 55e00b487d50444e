package com.me.opmanager.extranet.remote.communication.di.probe;

public class RegionalPollObserver
{
    public static RegionalPollObserver getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
