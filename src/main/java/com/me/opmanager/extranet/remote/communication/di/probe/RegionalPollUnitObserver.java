package com.me.opmanager.extranet.remote.communication.di.probe;

/**
 * Nothing sends this probe module any data here; it only exists once.
 */
public class RegionalPollUnitObserver
{
    private static RegionalPollUnitObserver instance = null;

    private RegionalPollUnitObserver()
    {
    }

    public static synchronized RegionalPollUnitObserver getInstance()
    {
        if (instance == null)
        {
            instance = new RegionalPollUnitObserver();
        }
        return instance;
    }
}
