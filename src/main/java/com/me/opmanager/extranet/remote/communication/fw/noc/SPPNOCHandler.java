package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import java.util.HashMap;
import org.w3c.dom.Element;

public class SPPNOCHandler
{
    public static SPPNOCHandler getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public SPPNOCSession getSession(String regionID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public int getBufferSize()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void publish(DataObject data, String regionID)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void publish(DataObject data)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void sendDataToPeer(String regionID, DataObject data, int notificationType)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean sendDataToPeer(String regionID, DataObject data, int notificationType, boolean checkContact)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setProbeDetails(String regionID, HashMap details)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public DataObject processPatchVersionRequest(Element request)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public DataObject processRegionIdRequest(Element request)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public DataObject sendShutdownResponse()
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

    public void shutDown()
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
