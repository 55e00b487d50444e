package com.me.opmanager.extranet.remote.communication.di.probe;

public class RegionalShutdownListener
{
    public static RegionalShutdownListener getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
