package com.me.opmanager.extranet.remote.communication.di.probe;

/**
 * Nothing sends this probe module any data here; it only exists once.
 */
public class RegionalTopoListener
{
    private static RegionalTopoListener instance = null;

    private RegionalTopoListener()
    {
    }

    public static synchronized RegionalTopoListener getInstance()
    {
        if (instance == null)
        {
            instance = new RegionalTopoListener();
        }
        return instance;
    }
}
