/*
 * Lets a probe ask the central server for licence counts over module 15, and acts on the licence
 * messages it sends. getLicenseCountDetails sends a LicenseQuery/Request and then blocks on the
 * shared answers map. It wakes when setRequest, running on the delivering thread, stores the
 * matching Response, or when the timeout passes. Map commands from the central server either
 * update the device count status or deactivate IPSLA or VoIP monitors. The single instance
 * registers with NOCServerCommAPI when it is first built.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.manageengine.opmanager.server.util.OpManagerLicenseUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Module 15: licence counts asked from the central server, and the central server's licence
 * messages (device count exceeded, IPSLA / VoIP monitors to remove).
 */
public class RegionalLicenseListener implements ModuleListener
{
    private static final int MODULE_ID = 15;

    private static RegionalLicenseListener instance = null;

    /**
     * Answers by request ID; a null value is a request still waiting.
     */
    private final Map<Integer, Map<String, Integer>> answers = new HashMap<Integer, Map<String, Integer>>();

    private RegionalLicenseListener()
    {
        NOCServerCommAPI.getInstance().registerForNotification(MODULE_ID, this);
    }

    public static synchronized RegionalLicenseListener getInstance()
    {
        if (instance == null)
        {
            instance = new RegionalLicenseListener();
        }
        return instance;
    }

    /**
     * The central server's availableDeviceOrMonitorCnt for the request type.
     */
    public int getLicenseCount(int requestType, Properties extra) throws Exception
    {
        // getLicenseCountDetails has already thrown when no answer came, so a null here means an
        // answer arrived without that key.
        Integer count = getLicenseCountDetails(requestType, extra).get("availableDeviceOrMonitorCnt");
        if (count == null)
        {
            throw new Exception("No count in the Central Server's licence answer");
        }
        return count.intValue();
    }

    /**
     * Asks the central server and waits up to LicenseQueryUtil.getTimeOut() seconds for its answer;
     * returns the answer's counts. Throws when the question cannot be sent or no answer came.
     */
    public Map<String, Integer> getLicenseCountDetails(int requestType, Properties extra) throws Exception
    {
        LicenseQueryUtil util = LicenseQueryUtil.getInstance();
        Integer requestId = Integer.valueOf(util.getRequestId());
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("LicenseQuery");
        doc.appendChild(root);
        Element request = doc.createElement("Request");
        request.setAttribute("requestType", String.valueOf(requestType));
        // The central server echoes requestId, and it is the key that ties the answer to this
        // call.
        request.setAttribute("requestId", String.valueOf(requestId));
        if (extra != null)
        {
            // Each extra property becomes one more Request attribute, so its keys must be names
            // that DOM setAttribute accepts.
            for (String key : extra.stringPropertyNames())
            {
                request.setAttribute(key, extra.getProperty(key));
            }
        }
        root.appendChild(request);

        Map<String, Integer> answer;
        synchronized (answers)
        {
            // The null placeholder goes in before the send because setRequest only stores answers
            // whose ID is already a key, so a reply that arrives before the wait starts is still
            // kept.
            answers.put(requestId, null);
        }
        try
        {
            if (!NOCServerCommAPI.getInstance().sendData(DataObjectUtil.getDataObject(root), MODULE_ID, 0))
            {
                throw new Exception("Licence query could not be sent to the Central Server");
            }
            // For example, a timeout of 30 seconds sets end to the current time plus 30000 ms.
            long end = System.currentTimeMillis() + util.getTimeOut() * 1000L;
            synchronized (answers)
            {
                // The loop checks again after every wake-up, since notifyAll also wakes calls
                // waiting for other IDs; it stops once the answer is present or end has passed.
                while (answers.get(requestId) == null && System.currentTimeMillis() < end)
                {
                    // Math.max keeps the argument at least 1, because wait(0) would wait with no
                    // time limit.
                    answers.wait(Math.max(1L, end - System.currentTimeMillis()));
                }
                answer = answers.get(requestId);
            }
        }
        finally
        {
            synchronized (answers)
            {
                // Removing the entry in finally, also after a failed send, keeps the map from
                // growing and makes setRequest drop any answer that arrives late.
                answers.remove(requestId);
            }
        }
        if (answer == null)
        {
            throw new Exception("No licence answer from the Central Server for request " + requestId);
        }
        // The copy leaves out the two echoed keys, so the caller gets only the counts.
        Map<String, Integer> result = new HashMap<String, Integer>(answer);
        result.remove("requestType");
        result.remove("requestId");
        return result;
    }

    public void setRequest(DataObject dataObject)
    {
        // Data type 1 is a Response to one of this probe's questions; every other type is treated
        // as a command map.
        if (dataObject.getDataType() == 1)
        {
            Map<String, Integer> response = LicenseQueryUtil.getInstance().parseLicenseQryResponseXML(dataObject);
            if (response == null || response.get("requestId") == null)
            {
                return;
            }
            synchronized (answers)
            {
                // Answers for unknown IDs, or for calls that have already finished, are dropped
                // without waking anyone.
                if (answers.containsKey(response.get("requestId")))
                {
                    answers.put(response.get("requestId"), response);
                    answers.notifyAll();
                }
            }
            return;
        }
        if (!(dataObject.getData() instanceof Map))
        {
            return;
        }
        Map request = (Map) dataObject.getData();
        int requestType = Integer.parseInt(String.valueOf(request.get("requestType")));
        if (requestType == LicenseQueryUtil.DEVICE_COUNT)
        {
            // The data entry is cast to a map of counts without a check.
            LicenseQueryUtil.updateDeviceCountStatusInfo((Map<String, Integer>) request.get("data"));
        }
        else if (requestType == LicenseQueryUtil.IPSLA_MONITOR_DELETE_REQUEST || requestType == LicenseQueryUtil.VOIP_MONITOR_DELETE_REQUEST)
        {
            List monitors = (List) request.get("data");
            // IPSLA monitors map to the type Echo, and VoIP monitors map to VoipJitter.
            String monitorType = requestType == LicenseQueryUtil.IPSLA_MONITOR_DELETE_REQUEST ? "Echo" : "VoipJitter";
            DistributedLogManager.DISTOUT.log("Central Server asked to remove " + monitorType + " monitors : " + monitors, 2);
            // Only the number of listed monitors is passed on, and 0 when the list is missing.
            OpManagerLicenseUtil.getInstance().deActivateIpslaProbes(false, monitorType, monitors == null ? 0 : monitors.size());
        }
    }

    public int getModuleID()
    {
        return MODULE_ID;
    }

    public void shutDown()
    {
        NOCServerCommAPI.getInstance().deRegister(MODULE_ID);
        // Clearing instance lets a later getInstance build and register a new listener.
        instance = null;
    }
}
