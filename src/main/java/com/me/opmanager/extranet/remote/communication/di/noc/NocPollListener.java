package com.me.opmanager.extranet.remote.communication.di.noc;

/**
 * Created once when the central server starts; nothing sends it data.
 */
public class NocPollListener
{
    private static NocPollListener instance = null;

    private NocPollListener()
    {
    }

    public static synchronized NocPollListener getInstance()
    {
        if (instance == null)
        {
            instance = new NocPollListener();
        }
        return instance;
    }
}
