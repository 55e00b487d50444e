package com.me.opmanager.extranet.remote.communication.di.noc;

/**
 * Created once when the central server starts; nothing sends it data.
 */
public class NocSNMPDataHandler
{
    private static NocSNMPDataHandler instance = null;

    private NocSNMPDataHandler()
    {
    }

    public static synchronized NocSNMPDataHandler getInstance()
    {
        if (instance == null)
        {
            instance = new NocSNMPDataHandler();
        }
        return instance;
    }
}
