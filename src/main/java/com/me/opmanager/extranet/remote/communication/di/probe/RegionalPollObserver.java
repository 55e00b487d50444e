package com.me.opmanager.extranet.remote.communication.di.probe;

/**
 * Nothing sends this probe module any data here; it only exists once.
 */
public class RegionalPollObserver
{
    private static RegionalPollObserver instance = null;

    private RegionalPollObserver()
    {
    }

    public static synchronized RegionalPollObserver getInstance()
    {
        if (instance == null)
        {
            instance = new RegionalPollObserver();
        }
        return instance;
    }
}
