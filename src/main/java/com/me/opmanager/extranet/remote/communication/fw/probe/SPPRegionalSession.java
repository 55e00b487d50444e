/*
 * Holds the state the probe's communication threads share. This covers the transport commImpl
 * (which the reconnect thread in SPPRegionalHandler can replace), the two disk-backed batch
 * buffers drained by RegionalWriteThread, status flags, and the monitors commLock, readLock and
 * shutDownLock. The constructor opens the transport once, and startHandShake follows. Outgoing
 * data either goes out at once through writeNow or waits in a buffer through addToBuffer. Each
 * answer goes to publish, which unpacks batches and dispatches every object through
 * NOCServerCommAPI. IDCheck registers the probe by request and answer, while wakeUp and close
 * serve shut down.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommInitIfc;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.extranet.utils.server.buffer.BatchBuffer;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;

import java.io.File;
import java.net.InetAddress;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The probe's session with the central server: the transport, the buffers of data waiting to be
 * sent (communication/highpriority and communication/lowpriority under the state folder), the
 * registration and the patch version check.
 */
public class SPPRegionalSession
{
    /**
     * Set true together with ID_REQUEST_OVER only by storeRegistration once the IDs are stored.
     */
    public static volatile boolean ID_REQUEST_STATUS = false;

    public static volatile boolean ID_REQUEST_OVER = false;

    public static volatile boolean probeStarted = false;

    /**
     * Starts true and is cleared by validatePatchVersion before each version request.
     */
    public static volatile boolean PRODUCT_VERSION_RESPONSE = true;

    /**
     * Set by the constructor from the first attempt to open the transport.
     */
    public static volatile boolean centralStatus = false;

    /**
     * Static and volatile, so one flag stops every loop and wait in this package.
     */
    public static volatile boolean SHUTDOWN = false;

    public static volatile boolean READ_OPER = false;

    /**
     * Objects in one buffer file: each object is kept on disk as soon as it is added.
     */
    private static final int BATCH_SIZE = 1;

    /**
     * Cleared by communicationMessage(true) and set again by communicationMessage(false). writeNow
     * refuses to send while it is false, and the write thread waits on commLock until it is true.
     */
    volatile boolean communicationStatus = false;

    /**
     * Notified, with commLock, by wakeUp.
     */
    final Object readLock = new Object();

    /**
     * Waited on by the write thread until the link is back, and with a RETRY_TIME timeout by the
     * reconnect thread, so wakeUp cuts that retry wait short.
     */
    final Object commLock = new Object();

    /**
     * shutDown waits on it up to five seconds for the read thread to stop.
     */
    final Object shutDownLock = new Object();

    /**
     * Volatile because the reconnect thread assigns a new transport. Readers copy it to a local
     * once, so the null check and the call use the same object.
     */
    volatile SPPRegionalCommIfc commImpl;

    SPPRegionalHandler commHandler;

    RegionalWriteThread writeThread;

    RegionalReadThread readThread;

    /**
     * Kept so the reconnect thread can open a new transport with the same factory.
     */
    final SPPCommInitIfc commInit;

    final BatchBuffer highBuffer;

    final BatchBuffer lowBuffer;

    private final boolean twoway;

    /**
     * Opens the transport made by NOCServerCommAPI; centralStatus and communicationStatus tell
     * whether the central server answered.
     */
    SPPRegionalSession(SPPRegionalHandler handler, SPPCommInitIfc commInit)
    {
        this.commHandler = handler;
        this.commInit = commInit;
        Properties props = SPPCommParser.getInstance().getCommunicationProps();
        // Missing TwoWay means false; " TRUE " gives true after the trim.
        twoway = "true".equalsIgnoreCase(props.getProperty("TwoWay", "false").trim());
        // Each priority gets its own folder, so high and low data never share buffer files.
        highBuffer = (BatchBuffer) Buffer.createBuffer(FileHandler.getFilePath("communication" + File.separator + "highpriority"), BATCH_SIZE, 1);
        lowBuffer = (BatchBuffer) Buffer.createBuffer(FileHandler.getFilePath("communication" + File.separator + "lowpriority"), BATCH_SIZE, 1);
        try
        {
            // commImpl is set only after both open and initialize succeed; otherwise it stays null
            // and both status flags are false. Only CommunicationException is caught here.
            SPPRegionalCommIfc impl = commInit.open(props);
            impl.initialize(props);
            commImpl = impl;
            centralStatus = true;
            communicationStatus = true;
        }
        catch (CommunicationException e)
        {
            centralStatus = false;
            communicationStatus = false;
            DistributedLogManager.DISTERR.fail("Central Server is not reachable : " + e.getMessage(), null);
        }
    }

    void startHandShake()
    {
        // The handler is not kept; it gets the session and the TwoWay setting.
        new RegionalHandShakeHandler(this, twoway);
    }

    /**
     * Hands the data to the listener of its module ID; a batch (a non-empty Vector of DataObjects)
     * is handed over one by one.
     */
    public void publish(DataObject data)
    {
        if (data == null)
        {
            return;
        }
        // Only type 0 data is checked for a batch; other types are dispatched whole.
        if (data.getDataType() == 0)
        {
            Object payload = null;
            try
            {
                payload = data.getData();
            }
            catch (Exception e)
            {
                DistributedLogManager.DISTERR.fail("Unreadable data from the Central Server " + data, e);
                return;
            }
            // Each element is published on its own, so nested batches unpack too. For example, a
            // Vector of three DataObjects gives three dispatches, while a Vector holding one
            // String is dispatched as one object.
            if (payload instanceof Vector && isBatch((Vector) payload))
            {
                for (Object elt : (Vector) payload)
                {
                    publish((DataObject) elt);
                }
                return;
            }
        }
        NOCServerCommAPI.getInstance().dispatch(data);
    }

    private static boolean isBatch(Vector v)
    {
        // An empty Vector is dispatched as a single object rather than unpacked to nothing.
        if (v.isEmpty())
        {
            return false;
        }
        for (Object elt : v)
        {
            if (!(elt instanceof DataObject))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the data at once and publishes the answer; false when the link is down or the write
     * fails.
     */
    boolean writeNow(DataObject data)
    {
        SPPRegionalCommIfc impl = commImpl;
        if (!communicationStatus || impl == null)
        {
            return false;
        }
        DataObject answer;
        try
        {
            answer = impl.write(data);
        }
        catch (CommunicationException e)
        {
            DistributedLogManager.DISTERR.fail("Unable to send " + data + " to the Central Server : " + e.getMessage(), null);
            return false;
        }
        // Runs only after a successful write; publish ignores a null answer.
        publish(answer);
        return true;
    }

    /**
     * Priority 1 goes to the high priority buffer, any other to the low priority one.
     */
    boolean addToBuffer(DataObject data, int priority)
    {
        // Any priority other than 1, such as 0 or 2, goes to the low buffer; the result of add is
        // returned as is.
        return (priority == 1 ? highBuffer : lowBuffer).add(data);
    }

    /**
     * Registers the probe with the central server. Returns false only when the central server
     * could not be reached (retries + 1 attempts).
     */
    public boolean IDCheck(int retries)
    {
        NOCServerCommAPI commAPI = NOCServerCommAPI.getInstance();
        String regionID = commAPI.getRegionID();
        // A warm start means this probe already keeps properties for its region ID.
        boolean warmStart = !NmsWrapperUtil.getRegionIDProps(regionID).isEmpty();
        boolean registeredInCentral = false;
        for (int attempt = 0; attempt <= retries; attempt++)
        {
            Element answer = writeIDRequest(regionID, warmStart, registeredInCentral);
            if (answer == null)
            {
                continue;
            }
            String status = answer.getAttribute("status");
            if (status.equals("registered") && !registeredInCentral)
            {
                // Known to the central server but not to this probe's database: ask for the IDs.
                registeredInCentral = true;
                // Undoing the increment means the follow-up request asking for the IDs does not
                // use up a retry, and the flag allows that only once. For example, with retries 2
                // the answers null, registered, success take three requests and return at the
                // third.
                attempt--;
                continue;
            }
            if (status.equals("success"))
            {
                return storeRegistration(regionID, answer);
            }
            // Any other status, including a second "registered", shuts the region down with the
            // server's message. The method still returns true because the server answered.
            commAPI.shutDownRegion(answer.getAttribute("message"), 0);
            return true;
        }
        // Every attempt got no answer.
        return false;
    }

    /**
     * The first child of the answer, null when the central server could not be reached or did not
     * answer.
     */
    private Element writeIDRequest(String regionID, boolean warmStart, boolean registeredInCentral)
    {
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("IDRequest");
        root.setAttribute("regionID", regionID);
        doc.appendChild(root);
        Element request = doc.createElement("Element");
        request.setAttribute("warmStart", String.valueOf(warmStart));
        request.setAttribute("regionID", regionID);
        request.setAttribute("regionTime", String.valueOf(System.currentTimeMillis()));
        if (registeredInCentral)
        {
            request.setAttribute("RegisteredInCentralNotInProbe", "true");
        }
        Properties customer = NOCServerCommAPI.getInstance().getCustomerDetails();
        // Customer keys are set after warmStart, regionID and regionTime, so a customer key with
        // one of those names replaces that attribute.
        for (String key : customer.stringPropertyNames())
        {
            request.setAttribute(key, customer.getProperty(key));
        }
        try
        {
            InetAddress local = InetAddress.getLocalHost();
            request.setAttribute("ipAddress", local.getHostAddress());
            request.setAttribute("dnsName", local.getCanonicalHostName());
        }
        catch (Exception e)
        {
            // Without the local address, ipAddress and dnsName are just left out.
            DistributedLogManager.DISTERR.log("Cannot read the local address : " + e, 2);
        }
        request.setAttribute("osName", System.getProperty("os.name"));
        request.setAttribute("timeZone", TimeZone.getDefault().getID());
        Properties props = SPPCommParser.getInstance().getCommunicationProps();
        // A missing interval is sent as an empty attribute.
        request.setAttribute("readInterval", props.getProperty("ReadInterval", ""));
        request.setAttribute("writeInterval", props.getProperty("WriteInterval", ""));
        root.appendChild(request);

        DataObject data = DataObjectUtil.getDataObject(root);
        data.setRegionID(regionID);
        data.setDataPriority(0);
        SPPRegionalCommIfc impl = commImpl;
        // No transport yet (the constructor failed and no reconnect has succeeded), so the attempt
        // counts as unanswered.
        if (impl == null)
        {
            return null;
        }
        try
        {
            DataObject answer = impl.write(data);
            return answer == null ? null : XmlParseUtil.getFirstChild(answer.getElementData());
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.fail("Registration request to the Central Server failed : " + e.getMessage(), null);
            return null;
        }
    }

    /**
     * Keeps the IDs given by the central server in the probe's own topology and uses them.
     */
    private boolean storeRegistration(String regionID, Element answer)
    {
        try
        {
            long moID = Long.parseLong(answer.getAttribute("moID").trim());
            String probe = answer.getAttribute("probeID").trim();
            // An empty probeID falls back to moID. For example, moID "500" with probeID "" gives
            // probe and start ID 500.
            long probeID = probe.length() == 0 ? moID : Long.parseLong(probe);
            long siteID = Long.parseLong(answer.getAttribute("siteID").trim());
            // Polls each second until the topology database exists, blocking the caller; an
            // interrupt ends in the catch below and returns false.
            while (DBServer.topodb == null)
            {
                Thread.sleep(1000);
            }
            // The region object is added only when none of that name exists, but the probe key and
            // IDs are set on every call.
            if (DBServer.topodb.getByName(regionID) == null)
            {
                RegionalServerInfo region = new RegionalServerInfo();
                region.setMoID(moID);
                region.setProbeID(probeID);
                region.setStartID(probeID);
                region.setSiteID(siteID);
                region.setName(regionID);
                region.setType("Region");
                region.setDisplayName(regionID);
                DBServer.topodb.addObject(region);
            }
            NmsUtil.setProbeKey(String.valueOf(moID));
            DBServer.topodb.setProbeID(moID);
            DBServer.topodb.setSiteID(siteID);
        }
        catch (Exception e)
        {
            // An empty or non-numeric moID or siteID lands here, and the registration flags stay
            // unset.
            DistributedLogManager.DISTERR.fail("Cannot store the IDs given by the Central Server : " + answer, e);
            return false;
        }
        // A missing freshStart attribute reads as an empty string, which gives false.
        NOCServerCommAPI.getInstance().setFreshStart("true".equalsIgnoreCase(answer.getAttribute("freshStart").trim()));
        ID_REQUEST_STATUS = true;
        ID_REQUEST_OVER = true;
        DistributedLogManager.DISTOUT.log("DMS " + regionID + " registered with the Central Server", 1);
        return true;
    }

    /**
     * Sends the probe's build number to the central server (module 14); the answer goes to
     * PatchVersionResponseListener.
     */
    public void validatePatchVersion()
    {
        PRODUCT_VERSION_RESPONSE = false;
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("PatchVersionRequest");
        doc.appendChild(root);
        Element request = doc.createElement("Element");
        request.setAttribute("notificationType", String.valueOf(PatchVersionResponseListener.ModuleID));
        request.setAttribute("buildNumber", String.valueOf(NmsWrapperUtil.getBuildNumber()));
        root.appendChild(request);
        // Sent as type-neutral data with priority 0 through NOCServerCommAPI rather than written
        // directly.
        NOCServerCommAPI.getInstance().sendData(DataObjectUtil.getDataObject(root), PatchVersionResponseListener.ModuleID, 0);
    }

    /**
     * Only changes the status and logs; threads waiting for the link are woken separately through
     * wakeUp.
     */
    public void communicationMessage(boolean lost, String errorMessage)
    {
        communicationStatus = !lost;
        if (lost)
        {
            DistributedLogManager.DISTERR.log("Communication with the Central Server lost : " + errorMessage, 1);
        }
        else
        {
            DistributedLogManager.DISTOUT.log("Communication with the Central Server restored", 1);
        }
    }

    /**
     * Wakes the threads that wait for the link.
     */
    void wakeUp()
    {
        // notifyAll on both monitors lets every waiter recheck its own condition, whether link
        // restored or shut down.
        synchronized (commLock)
        {
            commLock.notifyAll();
        }
        synchronized (readLock)
        {
            readLock.notifyAll();
        }
    }

    /**
     * Keeps the buffered data on disk and closes the transport.
     */
    void close()
    {
        // The buffers are closed before the transport, so their data stays on disk for the next
        // start.
        highBuffer.close();
        lowBuffer.close();
        try
        {
            SPPRegionalCommIfc impl = commImpl;
            if (impl != null)
            {
                impl.shutdown();
            }
            // Runs even when no transport was ever opened.
            commInit.shutdown();
        }
        catch (CommunicationException e)
        {
            DistributedLogManager.DISTERR.fail("Error while closing the communication", e);
        }
    }
}
