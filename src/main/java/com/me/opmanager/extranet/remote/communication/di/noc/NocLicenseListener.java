package com.me.opmanager.extranet.remote.communication.di.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

public class NocLicenseListener
{
    public static NocLicenseListener getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void sendResponseToRegional(String probeName, DataObject data)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
