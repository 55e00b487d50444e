/*
 * Carries out commands that the central server sends to module 201 on a probe. The single instance
 * registers with NOCServerCommAPI when it is first built. setRequest accepts only object data that
 * holds a Map, and switches on its requestType. Both known types run the map's query through
 * runQuery, and the status poll type also passes its interval to ProbeStatusUpdater.
 */
package com.me.opmanager.extranet.remote.communication.di.probe;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.probe.ProbeStatusUpdater;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;

import java.util.Map;

/**
 * Module 201: commands from the central server, a Map with "requestType". PROBE_STATUS_POLL_UPDATE
 * runs "query" on the probe's database and makes the status updater use "interval";
 * PLAIN_SQL_QUERY runs "query".
 */
public class RegionalCommandListener implements ModuleListener
{
    private static final int MODULE_ID = 201;

    private static RegionalCommandListener instance = null;

    private RegionalCommandListener()
    {
        NOCServerCommAPI.getInstance().registerForNotification(MODULE_ID, this);
    }

    public static synchronized RegionalCommandListener getInstance()
    {
        if (instance == null)
        {
            instance = new RegionalCommandListener();
        }
        return instance;
    }

    public void setRequest(DataObject dataObject)
    {
        // Element data, and any payload that is not a Map, is ignored without a log entry.
        if (dataObject.getDataType() != 0 || !(dataObject.getData() instanceof Map))
        {
            return;
        }
        Map request = (Map) dataObject.getData();
        // requestType must be present and numeric: a missing key becomes the text "null", which
        // parseInt rejects with NumberFormatException.
        int requestType = Integer.parseInt(String.valueOf(request.get("requestType")));
        String query = (String) request.get("query");
        if (requestType == LicenseQueryUtil.PROBE_STATUS_POLL_UPDATE)
        {
            runQuery(query);
            // The interval is in seconds, as the log line states, and follows the same parse rule
            // as requestType.
            int interval = Integer.parseInt(String.valueOf(request.get("interval")));
            ProbeStatusUpdater.getInstance().setStatusUpdateTime(interval);
            DistributedLogManager.DISTOUT.log("Status update interval set to " + interval + " seconds by the Central Server", 2);
        }
        else if (requestType == LicenseQueryUtil.PLAIN_SQL_QUERY)
        {
            runQuery(query);
        }
    }

    private void runQuery(String query)
    {
        // A command without a query still goes on, so a status poll update can change only the
        // interval.
        if (query == null)
        {
            return;
        }
        try
        {
            NmsUtil.relapi.execute(query);
        }
        catch (Exception e)
        {
            // Failures are logged with the query text and not rethrown, so setRequest still
            // applies the interval after a failed query.
            DistributedLogManager.DISTERR.fail("Query from the Central Server failed : " + query, e);
        }
    }

    public int getModuleID()
    {
        return MODULE_ID;
    }

    public void shutDown()
    {
        NOCServerCommAPI.getInstance().deRegister(MODULE_ID);
        // Clearing instance lets a later getInstance build a new listener that registers again.
        instance = null;
    }
}
