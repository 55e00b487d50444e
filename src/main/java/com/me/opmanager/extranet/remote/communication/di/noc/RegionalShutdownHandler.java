package com.me.opmanager.extranet.remote.communication.di.noc;

public class RegionalShutdownHandler
{
    public static RegionalShutdownHandler getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
