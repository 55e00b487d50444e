package com.me.opmanager.extranet.remote.communication.di.noc;

/**
 * Created once when the central server starts; nothing sends it data.
 */
public class NocTopoListener
{
    private static NocTopoListener instance = null;

    private NocTopoListener()
    {
    }

    public static synchronized NocTopoListener getInstance()
    {
        if (instance == null)
        {
            instance = new NocTopoListener();
        }
        return instance;
    }
}
