package com.me.opmanager.extranet.remote.communication.fw.noc;

public class NocIDRequestListener
{
    public static NocIDRequestListener getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
