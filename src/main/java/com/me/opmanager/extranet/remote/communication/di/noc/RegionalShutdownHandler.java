package com.me.opmanager.extranet.remote.communication.di.noc;

/**
 * Created once when the central server starts; nothing sends it data.
 */
public class RegionalShutdownHandler
{
    private static RegionalShutdownHandler instance = null;

    private RegionalShutdownHandler()
    {
    }

    public static synchronized RegionalShutdownHandler getInstance()
    {
        if (instance == null)
        {
            instance = new RegionalShutdownHandler();
        }
        return instance;
    }
}
