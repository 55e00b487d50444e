package com.me.opmanager.extranet.remote.communication.di.probe;

/**
 * Nothing sends this probe module any data here; it only exists once.
 */
public class RegionalNetworkShareCheckListener
{
    private static RegionalNetworkShareCheckListener instance = null;

    private RegionalNetworkShareCheckListener()
    {
    }

    public static synchronized RegionalNetworkShareCheckListener getInstance()
    {
        if (instance == null)
        {
            instance = new RegionalNetworkShareCheckListener();
        }
        return instance;
    }
}
