package com.me.opmanager.extranet.remote.communication.di.noc;

public class NocSNMPDataHandler
{
    public static NocSNMPDataHandler getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
