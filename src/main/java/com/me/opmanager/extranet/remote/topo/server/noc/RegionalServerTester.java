/*
 * Checks on each poll whether probes held in the topology database are still reporting.
 * collectData receives probe names and checks each one out through TopoAPI. checkProbeStatus then
 * derives a status from the seconds since the probe's session last reported, measured against the
 * object's poll interval. When that status differs from the stored one, it adds an event through
 * EventAPI and saves the object with the new status. The api field is shared: collectData sets it
 * before checkProbeStatus uses it for the update.
 */
package com.me.opmanager.extranet.remote.topo.server.noc;

import com.adventnet.nms.eventdb.EventAPI;
import com.adventnet.nms.eventdb.InputEvent;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCSession;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.utils.common.RMEUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class RegionalServerTester implements ProtocolProvider {
    /**
     * Assigned in collectData on every iteration and used by checkProbeStatus to save the object.
     */
    private TopoAPI api = null;

    /**
     * Each probe is checked out, checked and unlocked. An exception skips only that name; the
     * remaining names in the vector are still processed.
     */
    public void collectData(Vector pdatas) {
        for (int i = 0; i < pdatas.size(); i++) {
            String probeName = (String) pdatas.elementAt(i);
            this.api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            RegionalServerInfo regionalObj = null;
            try {
                regionalObj = (RegionalServerInfo) api.checkOut(probeName);
                checkProbeStatus(regionalObj);
            } catch(Exception e1){
                e1.printStackTrace();
                continue;
            } finally {
                try {
                    // Runs even when checkOut threw, so regionalObj can still be null here.
                    api.unlock(regionalObj);
                } catch(RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void checkProbeStatus(RegionalServerInfo obj) {
        String name = obj.getName();
        SPPNOCHandler handler = SPPNOCHandler.getInstance();
        SPPNOCSession session = handler.getSession(name);
        long updateTime = session.getLastUpdateTime();
        long currentTime = System.currentTimeMillis();
        // Whole seconds since the session's last update, truncated; e.g. 125000 ms elapsed gives
        // 125.
        int updatedTimeDiff = (int) ( (currentTime - updateTime) / 1000);
        int previousStatus = obj.getStatus();
        // With a poll interval of 60, a gap of 100 seconds gives clear and a gap of 125 gives 1.
        int status = getStatusOfRegional(obj.getPollInterval(), updatedTimeDiff);
        // An event is raised only on a change, so repeated polls with the same status add nothing.
        if (status != previousStatus) {
            InputEvent eventObj = new InputEvent();
            Properties eventProp = new Properties();
            eventProp.put("entity", name);
            eventProp.put("source", name);
            eventProp.put("severity", Integer.toString(status));
            eventProp.put("category", "Probe");
            eventProp.put("webNMS", name);
            // The alarm code carries the probe name, so each probe has its own up and down alarm
            // pair.
            if (NmsWrapperUtil.getSeverityInfo().isClear(status)) {
                eventProp.put("text", NmsUtil.GetString("Communication with the Central Server has been restored"));
                eventProp.put("EVENTTYPE", "Probe Communication Reestablished");
                eventProp.put("ALARMCODE", "PROBE_UP_" + name);
            } else {
                RMEUtil.getFormatedTimeString(updatedTimeDiff - obj.getPollInterval());
                // The message pattern gets the last update time as its single argument.
                eventProp.put("text",
                              MessageFormat.format(NmsUtil.GetString("webclient.central.communicationlost"),
                        new Object[] {
                        new Date(session.getLastUpdateTime())
                }));
                eventProp.put("EVENTTYPE", "Probe Communication Lost");
                eventProp.put("ALARMCODE", "PROBE_DOWN_" + name);
            }
            eventProp.put("time", currentTime + "");
            eventObj.setProperties(eventProp);
            EventAPI eventAPI = (EventAPI) NmsUtil.getAPI("EventAPI");
            try {
                // A failed event is only logged, and the status update below still runs.
                eventAPI.addEvent(eventObj);
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail("Exception while adding event for DMS obj" + e.getMessage(), null);
            }
            try {
                    // The new status is stored so that the next poll compares against it.
                    obj.setStatus(status);
                    api.updateObject(obj, true, true);
            } catch (Exception e) {
                DistributedLogManager.DISTERR.fail("Exception while updating probe status from RS tester for probe : " + name,e);
            }
        }
    }

    /**
     * A gap below twice the poll interval counts as clear, and anything else, including exactly
     * twice, returns 1; the interval is compared directly with the seconds value.
     */
    private int getStatusOfRegional(int pollInterval, long updatedTimeDiff) {
        if (updatedTimeDiff < 2 * pollInterval) {
                return SeverityInfo.getInstance().getClear();
        }
        return 1;
    }
}
