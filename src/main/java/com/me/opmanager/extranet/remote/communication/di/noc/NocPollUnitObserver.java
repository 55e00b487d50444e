package com.me.opmanager.extranet.remote.communication.di.noc;

/**
 * Created once when the central server starts; nothing sends it data.
 */
public class NocPollUnitObserver
{
    private static NocPollUnitObserver instance = null;

    private NocPollUnitObserver()
    {
    }

    public static synchronized NocPollUnitObserver getInstance()
    {
        if (instance == null)
        {
            instance = new NocPollUnitObserver();
        }
        return instance;
    }
}
