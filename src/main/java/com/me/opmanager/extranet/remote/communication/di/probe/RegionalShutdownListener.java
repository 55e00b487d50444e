/*
 * Stops this probe when the central server sends data to module 18. setRequest takes a message
 * from the XML payload when there is one and passes it to NOCServerCommAPI.shutDownRegion, using a
 * fixed text otherwise. The single instance registers itself when it is first built.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import org.w3c.dom.Element;

/**
 * Module 18: the central server no longer knows this probe, so the probe stops with the central
 * server's message.
 */
public class RegionalShutdownListener implements ModuleListener
{
    private static final int MODULE_ID = 18;

    private static RegionalShutdownListener instance = null;

    private RegionalShutdownListener()
    {
        NOCServerCommAPI.getInstance().registerForNotification(MODULE_ID, this);
    }

    public static synchronized RegionalShutdownListener getInstance()
    {
        if (instance == null)
        {
            instance = new RegionalShutdownListener();
        }
        return instance;
    }

    public void setRequest(DataObject dataObject)
    {
        String message = null;
        // Object data (type 0) carries no message, so it leads straight to the fixed text.
        Element root = dataObject.getDataType() == 1 ? dataObject.getElementData() : null;
        if (root != null)
        {
            Element elt = XmlParseUtil.getFirstChild(root);
            // The first child's message attribute wins over the root's. getAttribute gives an
            // empty string for an absent attribute, and the check below treats that like null.
            // Example: <Shutdown message="A"><Info message="B"/></Shutdown> gives "B".
            message = (elt != null && elt.hasAttribute("message")) ? elt.getAttribute("message") : root.getAttribute("message");
        }
        if (message == null || message.length() == 0)
        {
            message = "The Central Server asked this DMS to shut down.";
        }
        // Any data received under this module shuts the probe down, whatever it contains.
        NOCServerCommAPI.getInstance().shutDownRegion(message, 0);
    }

    public int getModuleID()
    {
        return MODULE_ID;
    }

    public void shutDown()
    {
        NOCServerCommAPI.getInstance().deRegister(MODULE_ID);
        instance = null;
    }
}
