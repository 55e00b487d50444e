package com.me.opmanager.extranet.remote.communication.di.probe;

/**
 * Nothing sends this probe module any data here; it only exists once.
 */
public class RegionalSNMPHandler
{
    private static RegionalSNMPHandler instance = null;

    private RegionalSNMPHandler()
    {
    }

    public static synchronized RegionalSNMPHandler getInstance()
    {
        if (instance == null)
        {
            instance = new RegionalSNMPHandler();
        }
        return instance;
    }
}
