package com.me.opmanager.extranet.remote.communication.di.noc;

/**
 * Created once when the central server starts; nothing sends it data.
 */
public class NOCNetworkShareCheckListener
{
    private static NOCNetworkShareCheckListener instance = null;

    private NOCNetworkShareCheckListener()
    {
    }

    public static synchronized NOCNetworkShareCheckListener getInstance()
    {
        if (instance == null)
        {
            instance = new NOCNetworkShareCheckListener();
        }
        return instance;
    }
}
