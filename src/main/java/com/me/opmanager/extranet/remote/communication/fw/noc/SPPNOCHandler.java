/*
 * Keeps the central server's state for the probe regions: a session per region holding data queued
 * for its probe, listeners keyed by notification type, and a queue drained by one daemon thread.
 * Incoming data reaches a listener either at once through publish(data) or through the queue and
 * dispatchQueue. Outgoing data goes into a session's buffer through sendDataToPeer. The handler
 * also builds the patch version, region ID and shutdown answers. After shutDown, getInstance makes
 * a fresh handler with new sessions and a new thread.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.PureServerUtils;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.PatchVersionResponseListener;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * The central server's side of the probe sessions: one SPPNOCSession per registered region, the
 * listeners by module ID, and a thread that dispatches the buffered data of the probes.
 */
public class SPPNOCHandler
{
    private static SPPNOCHandler handler = null;

    /**
     * Maps region ID to SPPNOCSession. A Hashtable throws on a null key, which getSession guards
     * against by returning null first.
     */
    private final Hashtable sessions = new Hashtable();
    private final Hashtable listeners = new Hashtable();
    /**
     * The SP/FP details of each region's patch version request.
     */
    final Hashtable probeDetails = new Hashtable();
    /**
     * Holds DataObjects given to publish(data, regionID). It is also the monitor for the
     * dispatcher's wait and for setting the shutDown flag.
     */
    private final LinkedList queue = new LinkedList();
    private volatile boolean shutDown = false;

    private SPPNOCHandler()
    {
        DistributedNocUtil util = DistributedNocUtil.getInstance();
        Vector regions = util.getAllRegions();
        for (int i = 0; i < regions.size(); i++)
        {
            String region = (String) regions.get(i);
            // Each session starts with the region's stored update time, so isInContact measures
            // silence from the last stored contact, not from startup.
            sessions.put(region, new SPPNOCSession(region, util.getUpdateTime(region)));
        }
        registerForNotification(13, NocDownloadHandler.getInstance());
        Thread dispatcher = new Thread("SPPNOCHandler-dispatch")
        {
            public void run()
            {
                dispatchQueue();
            }
        };
        // As a daemon the dispatcher does not keep the JVM alive. It ends when shutDown is set or
        // when it is interrupted.
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    /**
     * After shutDown the next call makes a new handler.
     */
    public static synchronized SPPNOCHandler getInstance()
    {
        if (handler == null)
        {
            handler = new SPPNOCHandler();
        }
        return handler;
    }

    public SPPNOCSession getSession(String regionID)
    {
        return regionID == null ? null : (SPPNOCSession) sessions.get(regionID);
    }

    /**
     * Drops the session of a deleted region, so its next request gets the shutdown answer.
     */
    public void removeSession(String regionID)
    {
        SPPNOCSession session = (SPPNOCSession) sessions.remove(regionID);
        if (session != null)
        {
            session.close();
        }
    }

    /**
     * Makes the session of a region that registered, or stamps the one it has.
     */
    void addSession(String regionID)
    {
        // Locking sessions makes the lookup and the put one step, so two registrations of the same
        // region cannot make two sessions. An existing session keeps its buffered data and only
        // gets a new time, which is not persisted.
        synchronized (sessions)
        {
            SPPNOCSession session = getSession(regionID);
            if (session == null)
            {
                sessions.put(regionID, new SPPNOCSession(regionID, System.currentTimeMillis()));
            }
            else
            {
                session.setLastUpdateTime(System.currentTimeMillis(), false);
            }
        }
    }

    /**
     * The number of data objects waiting for the dispatch thread.
     */
    public int getBufferSize()
    {
        synchronized (queue)
        {
            return queue.size();
        }
    }

    /**
     * Queues the data for the dispatch thread.
     */
    public void publish(DataObject data, String regionID)
    {
        synchronized (queue)
        {
            queue.add(data);
            queue.notifyAll();
        }
    }

    /**
     * Dispatches the data at once.
     */
    public void publish(DataObject data)
    {
        // Runs the listener on the caller's thread, so an exception from a listener reaches the
        // caller instead of being logged as on the queued path.
        dispatch(data);
    }

    private void dispatchQueue()
    {
        while (!shutDown)
        {
            DataObject data;
            synchronized (queue)
            {
                // The loop re-checks after every wakeup because wait can return without a notify.
                // shutDown is checked again after the loop, so items still queued when it is set
                // are not dispatched.
                while (queue.isEmpty() && !shutDown)
                {
                    try
                    {
                        queue.wait();
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                if (shutDown)
                {
                    return;
                }
                data = (DataObject) queue.removeFirst();
            }
            try
            {
                // Dispatch runs outside the queue lock, so publishers are not blocked by a slow
                // listener. A failing item is logged and the thread goes on with the next one.
                dispatch(data);
            }
            catch (Exception e)
            {
                DistributedLogManager.DISTERR.fail("Exception while dispatching data of " + data.getRegionID(), e);
            }
        }
    }

    /**
     * A batch (a Vector of DataObjects) is unpacked; each DataObject goes to the listener of its
     * notification type.
     */
    private void dispatch(DataObject data)
    {
        // Only data type 0 can be a batch: a Vector whose first element is a DataObject, after
        // which every element is cast. Entries without a region take the batch's region, and the
        // recursion unpacks nested batches. For example, a batch from region R holding types 13
        // and 16 goes to NocDownloadHandler and to the module 16 listener, both stamped R.
        Object payload = data.getDataType() == 0 ? data.getData() : null;
        if (payload instanceof Vector && !((Vector) payload).isEmpty() && ((Vector) payload).get(0) instanceof DataObject)
        {
            Vector batch = (Vector) payload;
            for (int i = 0; i < batch.size(); i++)
            {
                DataObject entry = (DataObject) batch.get(i);
                if (entry.getRegionID() == null)
                {
                    entry.setRegionID(data.getRegionID());
                }
                dispatch(entry);
            }
            return;
        }
        // The listener is looked up at dispatch time, so a deRegister also drops data that is
        // already queued, with only a log.
        ModuleListener listener = (ModuleListener) listeners.get(Integer.valueOf(data.getNotificationType()));
        if (listener == null)
        {
            DistributedLogManager.DISTOUT.log("No listener for module " + data.getNotificationType() + ", data from "
                    + data.getRegionID() + " dropped", 2);
            return;
        }
        listener.setRequest(data);
    }

    public void sendDataToPeer(String regionID, DataObject data, int notificationType)
    {
        sendDataToPeer(regionID, data, notificationType, false);
    }

    /**
     * Queues the data for the probe's next read. false when the region has no session or, with
     * checkContact, when the probe sent nothing for twice its poll interval.
     */
    public boolean sendDataToPeer(String regionID, DataObject data, int notificationType, boolean checkContact)
    {
        SPPNOCSession session = getSession(regionID);
        if (session == null || (checkContact && !isInContact(regionID, session)))
        {
            DistributedLogManager.DISTOUT.log("Data for module " + notificationType + " not sent to " + regionID
                    + (session == null ? ": no session" : ": probe out of contact"), 2);
            return false;
        }
        // Overwrites any notification type and region already on the data. The data then waits in
        // the session's BatchBuffer until it is read through getStoredData.
        data.setNotificationType(notificationType);
        data.setRegionID(regionID);
        session.addData(data);
        return true;
    }

    private boolean isInContact(String regionID, SPPNOCSession session)
    {
        try
        {
            ManagedObject region = NmsWrapperUtil.getTopoAPI().getByName(regionID);
            // Silence in seconds is compared with twice the poll interval. For example, a poll
            // interval of 300 and a last contact 650 s ago give 650 < 600, which is false, so the
            // data is not sent. A region missing from the topology, or an error while reading it,
            // counts as in contact.
            long silent = (System.currentTimeMillis() - session.getLastUpdateTime()) / 1000;
            return region == null || silent < 2L * region.getPollInterval();
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.fail("Cannot read the poll interval of " + regionID, e);
            return true;
        }
    }

    public void setProbeDetails(String regionID, HashMap details)
    {
        probeDetails.put(regionID, details);
    }

    /**
     * Compares the probe's buildNumber with the central build number.
     */
    public DataObject processPatchVersionRequest(Element request)
    {
        String centralBuild = NmsWrapperUtil.getBuildNumber();
        String probeBuild = request.getAttribute("buildNumber");
        Properties props = new Properties();
        try
        {
            // Both build numbers are trimmed and parsed as int. Probe 12100 against central 12200
            // gives -100 and NEEDPATCH; equal builds give SUCCESS with "matches". An empty or
            // non-numeric build number on either side throws a RuntimeException and gives UNKNOWN.
            int difference = Integer.parseInt(probeBuild.trim()) - Integer.parseInt(centralBuild.trim());
            if (difference < 0)
            {
                props.setProperty("response", "NEEDPATCH");
                props.setProperty("message", "The probe build " + probeBuild + " is older than the Central Server build "
                        + centralBuild + ". Upgrade the probe.");
            }
            else
            {
                props.setProperty("response", "SUCCESS");
                props.setProperty("message", "The probe build " + probeBuild + (difference > 0 ? " is newer than" : " matches") + " the Central Server build "
                        + centralBuild + ".");
            }
        }
        catch (RuntimeException e)
        {
            props.setProperty("response", "UNKNOWN");
            props.setProperty("message", "The probe build number '" + probeBuild + "' is not known.");
        }
        props.setProperty("buildNumber", String.valueOf(centralBuild));
        props.setProperty("centralDBName", PureServerUtils.getDatabaseName());
        return toDataObject(props, "PatchVersionResponse", PatchVersionResponseListener.ModuleID);
    }

    public DataObject processRegionIdRequest(Element request)
    {
        return NocIDRequestListener.getInstance().processRequest(request);
    }

    public DataObject sendShutdownResponse()
    {
        Properties props = new Properties();
        props.setProperty("message", "This DMS is not registered with this Central Server.");
        return toDataObject(props, "Shutdown", 18);
    }

    private static DataObject toDataObject(Properties props, String tag, int notificationType)
    {
        DataObject data = DataObjectUtil.getDataObject(
                XmlParseUtil.createDocElement(XmlParseUtil.createNodeFromProperties(props, tag)));
        data.setNotificationType(notificationType);
        return data;
    }

    public void registerForNotification(int moduleID, ModuleListener listener)
    {
        // A second registration for the same module ID replaces the first listener.
        listeners.put(Integer.valueOf(moduleID), listener);
    }

    public void deRegister(int moduleID)
    {
        listeners.remove(Integer.valueOf(moduleID));
    }

    /**
     * Stops the dispatch thread and closes every session.
     */
    public void shutDown()
    {
        synchronized (SPPNOCHandler.class)
        {
            // The static reference is cleared only while it still points at this handler, so
            // stopping an old handler does not drop a newer one made by getInstance.
            if (handler == this)
            {
                handler = null;
            }
        }
        synchronized (queue)
        {
            // The flag is set under the queue lock and followed by notifyAll, so a dispatcher
            // waiting on the empty queue wakes, sees the flag and returns.
            shutDown = true;
            queue.notifyAll();
        }
        synchronized (sessions)
        {
            // Closing each session wakes its waitForData callers before the map is emptied.
            for (Object session : sessions.values())
            {
                ((SPPNOCSession) session).close();
            }
            sessions.clear();
        }
    }
}
