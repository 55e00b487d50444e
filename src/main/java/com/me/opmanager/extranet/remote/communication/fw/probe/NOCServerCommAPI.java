package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;

public class NOCServerCommAPI
{
    public static NOCServerCommAPI getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getNOCServerName()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getNOCServerPort()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getNOCProtocol()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getRegionID()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean checkNOCProperties()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isRegionRegistered()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isFreshStart()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean sendData(DataObject data, int notificationType, int priority)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void registerForNotification(int moduleID, ModuleListener listener)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void deRegister(int moduleID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void shutDownRegion(String message, int exitCode)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
