package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import org.w3c.dom.Element;

public class NocDownloadHandler
{
    public static NocDownloadHandler getInstance()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public DataObject processDownloadRequest(Element request)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
