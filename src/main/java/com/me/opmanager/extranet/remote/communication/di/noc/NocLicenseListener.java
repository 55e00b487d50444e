/*
 * Answers licence count questions that probes send to module 15, and sends licence data back to
 * one probe. The single instance registers itself with SPPNOCHandler when it is first built, so
 * getInstance has to be called before any question can reach setRequest. setRequest parses the
 * question and picks the counts for its type. It wraps them in a LicenseQuery/Response element
 * that echoes requestType and requestId, and hands that to sendResponseToRegional, which logs when
 * the probe cannot be reached.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Module 15 on the central server: answers a probe's licence count query
 * (<LicenseQuery><Request requestType requestId/></LicenseQuery>) with
 * <LicenseQuery><Response requestType requestId .../></LicenseQuery>, and sends licence messages
 * to the probes.
 */
public class NocLicenseListener implements ModuleListener
{
    private static final int MODULEID = 15;

    private static NocLicenseListener instance = null;

    private NocLicenseListener()
    {
        SPPNOCHandler.getInstance().registerForNotification(MODULEID, this);
    }

    public static synchronized NocLicenseListener getInstance()
    {
        if (instance == null)
        {
            instance = new NocLicenseListener();
        }
        return instance;
    }

    public void setRequest(DataObject data)
    {
        // A null map, or one missing either key, is logged and dropped without a reply, so the
        // asking probe gets nothing and waits out its own timeout.
        Map<String, Integer> request = LicenseQueryUtil.getInstance().parseLicenseQryRequestXML(data);
        if (request == null || request.get("requestType") == null || request.get("requestId") == null)
        {
            DistributedLogManager.DISTOUT.log("License query without requestType and requestId from DMS : " + data.getRegionID(), 2);
            return;
        }
        int requestType = request.get("requestType");
        Map<String, Integer> answer;
        if (requestType == LicenseQueryUtil.DEVICE_COUNT)
        {
            // Device details may hold several keys; each one becomes its own attribute on the
            // Response built below.
            answer = LicenseQueryUtil.getAvailableDeviceDetails();
        }
        else if (requestType == LicenseQueryUtil.INTERFACE_COUNT)
        {
            // The interface count goes out under availableDeviceOrMonitorCnt, the key that the
            // probe's getLicenseCount reads.
            answer = new HashMap<String, Integer>();
            answer.put("availableDeviceOrMonitorCnt", LicenseQueryUtil.getAvailableInterfaceCount());
        }
        else
        {
            DistributedLogManager.DISTOUT.log("Unknown license query type " + requestType + " from DMS : " + data.getRegionID(), 2);
            return;
        }
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("LicenseQuery");
        doc.appendChild(root);
        Element response = doc.createElement("Response");
        response.setAttribute("requestType", String.valueOf(requestType));
        // Echoing requestId lets the probe match this reply to its waiting call; for example,
        // request id 7 with an interface count of 40 gives a Response with requestId="7" and
        // availableDeviceOrMonitorCnt="40" beside its requestType.
        response.setAttribute("requestId", String.valueOf(request.get("requestId")));
        for (Map.Entry<String, Integer> e : answer.entrySet())
        {
            response.setAttribute(e.getKey(), String.valueOf(e.getValue()));
        }
        root.appendChild(response);
        // The reply goes back to the probe named by the question's region ID.
        sendResponseToRegional(data.getRegionID(), DataObjectUtil.getDataObject(root));
    }

    /**
     * Queues the data for the probe; nothing is queued while the probe is out of contact.
     */
    public void sendResponseToRegional(String probeName, DataObject data)
    {
        if (!SPPNOCHandler.getInstance().sendDataToPeer(probeName, data, MODULEID, true))
        {
            DistributedLogManager.DISTOUT.log("License data not sent, DMS " + probeName + " is out of contact", 2);
        }
    }

    public int getModuleID()
    {
        return MODULEID;
    }

    public void shutDown()
    {
        // Only deregisters; instance still points at this object, so a later getInstance returns
        // it without registering again.
        SPPNOCHandler.getInstance().deRegister(MODULEID);
    }
}
