package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.management.log.SystemUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommInitIfc;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The probe's API towards its central server. It reads conf/NOCServerDetails.xml (central server
 * name and port, the DMS ID that is the probe's region ID, the customer details) and the transport
 * named by InitImpl in conf/CommunicationInfo.xml, keeps the probe's listeners by module ID and
 * sends data to the central server.
 */
public class NOCServerCommAPI
{
    private static final String HTTPS_INIT = "com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit";

    private static NOCServerCommAPI commAPI = null;

    private String nocServerName = null;
    private int nocServerPort = -1;
    private String regionID = null;
    private Properties customerDetails = new Properties();
    private String initImpl = null;
    private SPPCommInitIfc commInit = null;
    private volatile boolean freshStart = false;
    private final Hashtable<Integer, ModuleListener> listeners = new Hashtable<Integer, ModuleListener>();

    private NOCServerCommAPI()
    {
        readNOCServerDetails();
        initImpl = SPPCommParser.getInstance().getMainProperty("InitImpl");
        if (initImpl != null)
        {
            initImpl = initImpl.trim();
        }
    }

    public static synchronized NOCServerCommAPI getInstance()
    {
        if (commAPI == null)
        {
            commAPI = new NOCServerCommAPI();
        }
        return commAPI;
    }

    private void readNOCServerDetails()
    {
        File file = new File(PureUtils.rootDir + "conf" + File.separator + "NOCServerDetails.xml");
        try
        {
            Element root = XmlParseUtil.getXmlDocument(file);
            NodeList details = root.getOwnerDocument().getElementsByTagName("Details");
            if (details.getLength() > 0)
            {
                Element elt = (Element) details.item(0);
                nocServerName = valueOf(elt, "NOCServerName");
                regionID = valueOf(elt, "DMSID");
                String port = valueOf(elt, "NOCServerPort");
                if (port != null)
                {
                    nocServerPort = Integer.parseInt(port);
                }
            }
            NodeList customer = root.getOwnerDocument().getElementsByTagName("CustomerDetails");
            if (customer.getLength() > 0)
            {
                Element elt = (Element) customer.item(0);
                String[] keys = {"CustomerName", "Organisation", "ContactPerson", "ContactEmail"};
                for (String key : keys)
                {
                    String value = valueOf(elt, key);
                    if (value != null)
                    {
                        customerDetails.setProperty(key, value);
                    }
                }
            }
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.fail("Cannot read " + file, e);
        }
    }

    /**
     * The trimmed attribute, null when it is missing or blank.
     */
    private static String valueOf(Element elt, String name)
    {
        String value = elt.getAttribute(name).trim();
        return value.length() == 0 ? null : value;
    }

    public String getNOCServerName()
    {
        return nocServerName;
    }

    public int getNOCServerPort()
    {
        return nocServerPort;
    }

    public String getNOCProtocol()
    {
        return HTTPS_INIT.equals(initImpl) ? "https" : "http";
    }

    public String getRegionID()
    {
        return regionID;
    }

    Properties getCustomerDetails()
    {
        return customerDetails;
    }

    SPPCommInitIfc getCommInit()
    {
        return commInit;
    }

    /**
     * false when a detail of NOCServerDetails.xml or CommunicationInfo.xml is missing, the
     * transport cannot be made, or the central server cannot be reached and the probe is not
     * registered in its own database. Otherwise the probe's own listeners are registered and the
     * session with the central server is opened.
     */
    public boolean checkNOCProperties()
    {
        if (nocServerName == null || nocServerPort <= 0 || regionID == null || initImpl == null || initImpl.length() == 0)
        {
            SystemUtil.cout.println("Please configure the NOCServerDetails.xml and CommunicationInfo.xml properly and start the DMS.");
            DistributedLogManager.DISTERR.fail("Central server name, port, DMS ID or InitImpl is missing", null);
            return false;
        }
        try
        {
            commInit = (SPPCommInitIfc) Class.forName(initImpl).getDeclaredConstructor().newInstance();
            commInit.init(SPPCommParser.getInstance().getCommunicationProps());
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.fail("Cannot initialize the communication " + initImpl, e);
            return false;
        }
        DMSDataAckHandler.getInstance();
        registerForNotification(PatchVersionResponseListener.ModuleID, new PatchVersionResponseListener());
        ProbeToCentralMigrationListener.getInstance();

        boolean registeredLocally = !NmsWrapperUtil.getRegionIDProps(regionID).isEmpty();
        SPPRegionalHandler.getInstance().getSession(nocServerName, nocServerPort);
        return SPPRegionalSession.centralStatus || registeredLocally;
    }

    public boolean isRegionRegistered()
    {
        return SPPRegionalSession.ID_REQUEST_STATUS;
    }

    public boolean isFreshStart()
    {
        return freshStart;
    }

    void setFreshStart(boolean fresh)
    {
        freshStart = fresh;
    }

    /**
     * Stamps the data with the module ID, the priority and the region ID. Priority 0 is written to
     * the central server at once and its answer is published; false when the link is down or the
     * write fails. Priority 1 goes to the high priority buffer, any other to the low priority one.
     */
    public boolean sendData(DataObject data, int notificationType, int priority)
    {
        data.setNotificationType(notificationType);
        data.setDataPriority(priority);
        data.setRegionID(regionID);
        SPPRegionalSession session = SPPRegionalHandler.getInstance().getCurrentSession();
        if (session == null)
        {
            return false;
        }
        if (priority == 0)
        {
            return session.writeNow(data);
        }
        return session.addToBuffer(data, priority);
    }

    public void registerForNotification(int moduleID, ModuleListener listener)
    {
        listeners.put(Integer.valueOf(moduleID), listener);
    }

    public void deRegister(int moduleID)
    {
        listeners.remove(Integer.valueOf(moduleID));
    }

    /**
     * Hands the data to the listener of its module ID.
     */
    void dispatch(DataObject data)
    {
        ModuleListener listener = listeners.get(Integer.valueOf(data.getNotificationType()));
        if (listener == null)
        {
            DistributedLogManager.DISTOUT.log("No listener for module " + data.getNotificationType() + " : " + data, 2);
            return;
        }
        try
        {
            listener.setRequest(data);
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.fail("Module " + data.getNotificationType() + " failed on " + data, e);
        }
    }

    /**
     * Prints and logs the message, stops the communication with the central server and ends the
     * process with the exit code.
     */
    public void shutDownRegion(String message, int exitCode)
    {
        SystemUtil.cout.println(message);
        DistributedLogManager.DISTERR.log(message, 1);
        SPPRegionalHandler.getInstance().shutDown();
        System.exit(exitCode);
    }
}
