/*
 * Applies license files on this server and pushes them to probes, then keeps device and interface
 * limit flags in line with the license in effect. applyLicense parses an uploaded file and routes
 * it by its root tag. A multi-product bundle is split into one document per product element, each
 * written where its add-on reads it. A single-product file goes straight to its add-on. The main
 * license is then validated and monitors are synced. Probe delivery goes through download data
 * objects; failed sends are parked in the LicenseUpdateDetails table until
 * checkAndUpdateLicenseToProbe retries them.
 */
package com.me.opmanager.extranet.utils.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.opmanager.ela.EventLogDetails;
import com.adventnet.me.opmanager.ela.OpManELACommandGen;
import com.adventnet.me.opmanager.exchange.ExchangeMonitoringUtil;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.npm.NetFlowDetails;
import com.adventnet.me.opmanager.npm.OpManCommandGen;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.ncm.NCMAuthUtil;
import com.adventnet.ncm.NCMRequestUtil;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.LicenseValidatorIfc;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.oputils.OpUtilsAuthUtil;
import com.adventnet.oputils.OpUtilsRequestUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.manageengine.opmanager.server.adauthentication.WinDomainDiscoveryUtil;
import com.manageengine.opmanager.server.util.OpManagerLicenseUtil;
import com.manageengine.opstor.OpStorUtil;
import com.me.opmanager.extranet.remote.communication.di.noc.NocLicenseListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalLicenseListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.noc.NocDownloadHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The constructor is private, so getInstance is the only way to get an object. Instance state
 * (request lock, license lock, timeout) is therefore shared by all callers, while the limit flags
 * and request counter are static.
 */
public class LicenseQueryUtil implements LicenseValidatorIfc {

    /**
     * Request type codes placed under the "requestType" key of maps sent to probes. DEVICE_COUNT
     * and INTERFACE_COUNT are also the keys passed to the listener's count queries. The two delete
     * codes are chosen in disableExtraIpSLAMonitors. PLAIN_SQL_QUERY and PROBE_STATUS_POLL_UPDATE
     * are not used in this class.
     */
    public static final int DEVICE_COUNT = 1;
    public static final int INTERFACE_COUNT = 2;
    public static final int IPSLA_MONITOR_COUNT = 3;
    public static final int VOIP_MONITOR_COUNT = 4;
    public static final int VIRTUALHOST_COUNT = 5;
    public static final int IPSLA_MONITOR_DELETE_REQUEST = 6;
    public static final int VOIP_MONITOR_DELETE_REQUEST = 7;
    public static final int PROBE_STATUS_POLL_UPDATE = 8; 
    public static final int PLAIN_SQL_QUERY  = 200;
    public static final String VIRTUAL_DEVICES_MONITORING = "VirtualDevicesMonitoring";
    /**
     * Static limit flags shared by every caller. They are written by updateDeviceAndIntfCount and
     * updateDeviceCountStatusInfo without any lock, and read through isDeviceCountExceed and
     * isIntfCountExceed.
     */
    private static boolean deviceCountExceed = false;
    private static boolean intfCountExceed = false;
    /**
     * Timeout in seconds, default 60, only read and written through getTimeOut and setTimeOut.
     * Because there is a single instance, a change is seen by every caller.
     */
    private int timeout_in_seconds = 60;
    
    /**
     * Static counter handed out by getRequestId. It is only changed while rwl's write lock is
     * held.
     */
    private static int reqIdCounter = 0;
    private static LicenseQueryUtil licenseUtil = null;
	/**
	 * rwl serves only the request id counter. licenserwLock is public, so code elsewhere can take
	 * its write lock; this class takes only its read lock, in getLicenseDataObject.
	 */
	ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	public ReentrantReadWriteLock licenserwLock = new ReentrantReadWriteLock();
    /**
     * Synchronized on the class so two first calls racing each other still create only one
     * instance.
     */
    public synchronized static LicenseQueryUtil getInstance() {
        if(licenseUtil == null) {
            licenseUtil = new LicenseQueryUtil();
        }
        return licenseUtil;
    }

    /**
     * Creates a new instance of LicenseQueryUtil
     */
    private LicenseQueryUtil() {
    }

    /**
     * Advances the shared counter under the write lock and returns it. At Integer.MAX_VALUE the
     * counter is reset to 11 and then incremented, so the next id is 12 rather than a negative
     * wrap-around.
     */
    public int getRequestId() {
         Lock writeLock = null;
        try{
      writeLock = rwl.writeLock();
      writeLock.lock();
         if(reqIdCounter == Integer.MAX_VALUE)
            reqIdCounter = 11;
        reqIdCounter++;
        }catch(Exception ex){
          ex.printStackTrace();
        }finally{
        // writeLock is assigned before lock() is called, so it is non-null here whenever lock()
        // was reached.
        writeLock.unlock();
        }
        return reqIdCounter;
    }

    public int getTimeOut() {
        return timeout_in_seconds;
    }
    
    public void setTimeOut(int timeout) {
     timeout_in_seconds = timeout;
    }
    
    /**
     * Reads the integer attributes of the first Request element in the payload, using the shared
     * parser below.
     */
    public Map<String, Integer> parseLicenseQryRequestXML(DataObject dataObj) {
        return parseLicenseXML(dataObj, "Request");
    }
    
    /**
     * Same as the request variant, but reads the first Response element.
     */
    public Map<String, Integer> parseLicenseQryResponseXML(DataObject dataObj) {
        return parseLicenseXML(dataObj, "Response");
    }
    
    /**
     * The file is read from temp_license under AIM_ROOT. registered_license_dir starts as that
     * path and is switched to the extracted main-product file when a bundle contains one, so the
     * final validation checks the right document. Any exception while parsing or dispatching is
     * printed and swallowed, after which validation still runs unless a branch cleared
     * applyLicense. The return value is the validation result, or true when validation was
     * skipped.
     */
    public boolean applyLicense( String licenseFileName ) throws InvalidLicenseException {
      boolean applyLicense = true;
      String registered_license_dir = NmsUtil.AIM_ROOT + File.separator + "temp_license" + File.separator + licenseFileName;
      try {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // external entities are not resolved while parsing license files
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        System.out.println("Coming to parse the file");
        Document doc = db.parse(registered_license_dir);
        Element rootNode = doc.getDocumentElement();
        String rootElement = rootNode.getTagName();
        System.out.println("rootElement is:" + rootElement);
        // Bundle root: every product element in the file is handled in turn, matched by its name
        // attribute ignoring case.
        if(rootElement != null && rootElement.equalsIgnoreCase("MELicense")){
            NodeList productTag = doc.getElementsByTagName("AdventNetLicense");
            System.out.println("Product Name Tag : "+productTag.toString());
            // One Transformer is reused for every product written out in this loop.
            Transformer tf = TransformerFactory.newInstance().newTransformer();
            for(int j=0;j<productTag.getLength();j++){
                // Each product has its own try, so a failure writing or applying one add-on's
                // license is printed and the loop goes on to the next product.
                try{
                    // A fresh document per product is needed, because a DOM document accepts only
                    // one root element and the imported product element becomes that root.
                    Document doc1 = db.newDocument();
                    Element productN = (Element)productTag.item(j);
                    String productName1 =productN.getAttribute("name");
                    System.out.println("product name is:"+productName1);
                    // For the main product the element is written to OpManagerLicense.xml in
                    // temp_license. registered_license_dir is then pointed at that file, so the
                    // validation after the loop reads it instead of the whole bundle.
                    if(productName1.equalsIgnoreCase("AdventNet ManageEngine OpManager")) {
                        File licFile = new File(NmsUtil.AIM_ROOT + File.separator + "temp_license" + File.separator + "OpManagerLicense.xml");
                        // createNewFile only creates the file when it is absent; the transform
                        // that follows replaces its contents either way.
                        licFile.createNewFile();
                        Element componentTag =(Element)doc1.importNode(productN, true);
                        doc1.appendChild(componentTag);
                        StreamResult stResult = new StreamResult(licFile.toURI().getPath());
                        tf.transform(new DOMSource(doc1), stResult);
                        registered_license_dir =licFile.toString();
                    }
                    else if(productName1.equalsIgnoreCase("AdventNet ManageEngine DeviceExpert") && NCMRequestUtil.isNCMInstalled()){
                        File licFile = new File(NmsUtil.AIM_ROOT + File.separator + "ncm" + File.separator + "licenses" + File.separator + "RegisterLicense.xml");
                        licFile.createNewFile();
                        Element componentTag = (Element)doc1.importNode(productN, true);
                        doc1.appendChild(componentTag);
                        StreamResult stResult = new StreamResult(licFile.toURI().getPath());
                        tf.transform(new DOMSource(doc1), stResult);
                        // An id is generated and registered with the add-on's auth helper for an
                        // admin user on localhost. It is then passed in the properties together
                        // with the license path, given relative to one directory up.
                        String ticketId = NCMAuthUtil.getInstance().generateTicketId();
                        NCMAuthUtil.getInstance().addTicket(ticketId, "admin", "Administrator", "localhost");
                        Properties prop = new Properties();
                        prop.setProperty("ticket", ticketId);
                        prop.setProperty("fileName", ".." + File.separator + "licenses" + File.separator+licFile.getName());
                        NCMRequestUtil.applyLicense(prop);
                    }
                    else if(productName1.equalsIgnoreCase("AdventNet ManageEngine NetFlow Analyzer") && NetFlowDetails.getInstance().isNetFlowInstalled()){
                        File licFile = new File(NmsUtil.AIM_ROOT + File.separator + "NetFlow" + File.separator + "license" + File.separator + "NetFlowLicense.xml");
                        licFile.createNewFile();
                        Element componentTag = (Element)doc1.importNode(productN, true);
                        doc1.appendChild(componentTag);
                        StreamResult stResult = new StreamResult(licFile.toURI().getPath());
                        tf.transform(new DOMSource(doc1), stResult);
                        if (NetFlowDetails.getInstance().isNetFlowInstalled()) {
                            OpManagerLicenseUtil.getInstance().applyLicenseForNetFlow();
                        }
                    }
                    else if(productName1.equalsIgnoreCase("ManageEngine OpUtils") && OpUtilsAuthUtil.isOpUtilsInstalled()){
                        File licFile = new File(NmsUtil.AIM_ROOT + File.separator + "OpUtils" + File.separator + "lib" + File.separator + "OpUtilsPluginLicense.xml");
                        licFile.createNewFile();
                        Element componentTag = (Element)doc1.importNode(productN, true);
                        doc1.appendChild(componentTag);
                        StreamResult stResult = new StreamResult(licFile.toURI().getPath());
                        tf.transform(new DOMSource(doc1), stResult);
                        OpUtilsRequestUtil.applyLicenseForOpUtils();
                    }
                    else if(AppManagerAuthUtil.isAppManagerInstalled() && productName1.equalsIgnoreCase("AdventNet ManageEngine Applications Manager")){
                        File licFile = new File(NmsUtil.AIM_ROOT + File.separator + "AppManager" + File.separator + "working" + File.separator + "classes" + File.separator + "ApmPlugin_AdventNetLicense.xml");
                        if(!licFile.exists()) {
                            licFile.createNewFile();
                        }
                        Element componentTag = (Element)doc1.importNode(productN, true);
                        doc1.appendChild(componentTag);
                        StreamResult stResult = new StreamResult(licFile.toURI().getPath());
                        tf.transform(new DOMSource(doc1), stResult);
                        AppManagerRequestUtil.applyLicenseForAppManager();
                    } else if(productName1.equalsIgnoreCase("AdventNet ManageEngine EventLog Analyzer") && EventLogDetails.getInstance().isEventLogInstalled()){
                        // mkdir creates only the last directory level, so the parent directories
                        // must already exist for the write below to succeed.
                        File licFolder = new File(NmsUtil.AIM_ROOT + File.separator + "EventLog" + File.separator + "bin" + File.separator + "license");
                        if(!licFolder.exists()) {
                            licFolder.mkdir();
                        }
                        File licFile = new File(licFolder + File.separator + "ELAPlugin_AdventNetLicense.xml");
                        if(!licFile.exists()) {
                            licFile.createNewFile();
                        }
                        Element componentTag = (Element)doc1.importNode(productN, true);
                        doc1.appendChild(componentTag);
                        StreamResult stResult = new StreamResult(licFile.toURI().getPath());
                        tf.transform(new DOMSource(doc1), stResult);
                        OpManELACommandGen.getInstance().applyLicenseForEventLog();
                        
                    } else if(productName1.equalsIgnoreCase("OpStor") && OpStorUtil.isOpStorInstalled()){
                        OpManagerLogger.printLog(1, "LicenseQueryUtil.applyLicense] Applying license for OpStor ");
                        File tempLicenseDir = new File(NmsUtil.AIM_ROOT + File.separator + "OpStor" + File.separator + "temp_license");
                        if(!tempLicenseDir.exists()){
                            tempLicenseDir.createNewFile();
                        }
                        File licFile = new File(NmsUtil.AIM_ROOT + File.separator + "OpStor" + File.separator + "temp_license" + File.separator + "AdventNetOpstorLicense.xml");
                        // Unlike the other branches, any existing file here is deleted and created
                        // anew before the element is written into it.
                        if(licFile.exists()){
                             licFile.delete();
                        }
                        licFile.createNewFile();
                        Element componentTag = (Element)doc1.importNode(productN, true);
                        doc1.appendChild(componentTag);
                        StreamResult stResult = new StreamResult(licFile.toURI().getPath());
                        tf.transform(new DOMSource(doc1), stResult);
                        OpStorUtil.notifyLicense();
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
                }
            
        }
        else if(rootElement != null && rootElement.equalsIgnoreCase("AdventnetLicense")){
            NodeList productTag = doc.getElementsByTagName("AdventNetLicense");
            Element ele =(Element)doc.getElementsByTagName("Product").item(0);
            String productName1 = ele.getAttribute("Name");
            if(productName1 != null && productName1.equalsIgnoreCase("AdventNet ManageEngine DeviceExpert")) {
                if(!NCMRequestUtil.isNCMInstalled()){
                  throw new InvalidLicenseException("NCM Plug-in not installed in this server.");
                }
                Properties prop = new Properties();
                prop.setProperty("fileName", ".." + File.separator  + ".." + File.separator + "temp_license" + File.separator + licenseFileName);
                boolean result = NCMRequestUtil.applyLicense(prop);
                new File(registered_license_dir).delete();
                if(!result){
                    throw new InvalidLicenseException("License validation failure for NCM plug-in.");
                }
                applyLicense = false;
            }
            else if( productName1 != null && productName1.equalsIgnoreCase("AdventNet ManageEngine NetFlow Analyzer") && NetFlowDetails.getInstance().isNetFlowInstalled() && NetFlowDetails.getInstance().isNetFlowActive()){
                OpManagerLicenseUtil.getInstance().applyLicenseForNetFlow();
            }
            else if(productName1 != null && AppManagerAuthUtil.isAppManagerInstalled() &&  productName1.equalsIgnoreCase("AdventNet ManageEngine Applications Manager")){
                File licFile = new File(NmsUtil.AIM_ROOT + File.separator + "AppManager" + File.separator + "working" + File.separator +
                          "classes" + File.separator + "ApmPlugin_AdventNetLicense.xml");
                if(!licFile.exists()) {
                  licFile.createNewFile();
                }
                Document doc1 = db.newDocument();
                Transformer tf = TransformerFactory.newInstance().newTransformer();
                // The whole Product element, not a product wrapper, becomes the root of the
                // document written to the add-on's file. A false result from the add-on raises
                // InvalidLicenseException.
                Element componentTag =(Element)doc1.importNode(ele, true);
                doc1.appendChild(componentTag);
                StreamResult stResult = new StreamResult(licFile.toURI().getPath());
                tf.transform(new DOMSource(doc1), stResult);
                boolean result = AppManagerRequestUtil.applyLicenseForAppManager();
                if(!result){
                    throw new InvalidLicenseException("License validation failure for APM plug-in.");
                }
            }
            else if( productName1 != null && EventLogDetails.getInstance().isEventLogInstalled() && productName1.equalsIgnoreCase("AdventNet ManageEngine EventLog Manager")) {
                File licFolder = new File(NmsUtil.AIM_ROOT + File.separator + "EventLog" + File.separator + "bin" + File.separator + "license");
                if(!licFolder.exists()) {
                    licFolder.mkdir();
                }
                File licFile = new File(licFolder + File.separator + "ELAPlugin_AdventNetLicense.xml");
                if(!licFile.exists()) {
                    licFile.createNewFile();
                }
                Document doc1 = db.newDocument();
                Transformer tf = TransformerFactory.newInstance().newTransformer();
                Element componentTag =(Element)doc1.importNode(ele, true);
                doc1.appendChild(componentTag);
                StreamResult stResult = new StreamResult(licFile.toURI().getPath());
                tf.transform(new DOMSource(doc1), stResult);
                boolean result = OpManELACommandGen.getInstance().applyLicenseForEventLog();
                if(!result){
                    throw new InvalidLicenseException("License validation failure for ELA plug-in.");
                }
            }
        }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // Validation runs on registered_license_dir: either the uploaded file or the main-product
        // file extracted from a bundle. On success, each add-on's monitors are switched on or off
        // to match whether its add-on is enabled in the license now in force.
        if(applyLicense){
            boolean success  = FailOverUtil.doValidateLicense(NmsUtil.AIM_ROOT + File.separator,registered_license_dir);
            if( success ) {
                ExchangeMonitoringUtil.enableExchangeMonitors(((LicenseUtil.getInstance().isAddonEnabled("MSExchangeMonitoring"))));
                ExchangeMonitoringUtil.enableADMonitors(((LicenseUtil.getInstance().isAddonEnabled("ActiveDirectoryMonitoring"))));
                // os.name is checked for a leading "win" or "Win", so this monitor sync happens
                // only on Windows hosts.
                if((System.getProperty("os.name")).startsWith("win") || (System.getProperty("os.name")).startsWith("Win")){
                    MSSQLMonitoringUtil.enableMSSQLMonitors((LicenseUtil.getInstance().isAddonEnabled("MSSQLMonitoring")));
                }
                // Only when the server role is 2 are the IP SLA probes, the VoIP jitter probes and
                // the virtual polled data synced with their add-on flags. Virtual data stays
                // active if either of the two virtual add-ons is enabled.
                if(NmsUtil.getServerRole() == 2){
                boolean isEnabled = LicenseUtil.getInstance().isAddonEnabled("VoIP");
                OpManagerLicenseUtil.getInstance().deActivateIpslaProbes(isEnabled, "VoipJitter",0);
                isEnabled = LicenseUtil.getInstance().isAddonEnabled("IPSLA");
                OpManagerLicenseUtil.getInstance().deActivateIpslaProbes(isEnabled, "Echo",0);
                boolean vmWareMonitoring =LicenseUtil.getInstance().isAddonEnabled("VMWAREMonitoring");
                boolean virtualDeviceMonitoring = LicenseUtil.getInstance().isAddonEnabled(VIRTUAL_DEVICES_MONITORING);
                OpManagerLicenseUtil.getInstance().activateVIPolledData(null, null, null, (virtualDeviceMonitoring || vmWareMonitoring));
            }

              // The CBQoS and billing settings are passed as the strings "true" or "false", built
              // from the add-on flags.
              if(NetFlowDetails.getInstance().isNetFlowInstalled() && NetFlowDetails.getInstance().isNetFlowActive()){
                  OpManCommandGen.getInstance().applyNetFlowCBQoS(String.valueOf(LicenseUtil.getInstance().isAddonEnabled("NetFlowCBQoSMonitoring")));
                  OpManCommandGen.getInstance().applyNetFlowBilling(String.valueOf(LicenseUtil.getInstance().isAddonEnabled("NetFlowBillingModule")));
                }
            }
            // This runs whether validation succeeded or not, so the limit flags are recomputed
            // from whichever license is in effect afterwards.
            updateDeviceAndIntfCount();
            return success;
        }
        else{
            return true;
        }
    }
    
    /**
     * One download data object is built and reused; only its region id is changed before each
     * send. A probe whose send fails gets a pending row for later retry. The method returns true
     * even when some sends failed.
     */
    public boolean sendLicenseFileToAllProbe(String licenseFileName) {
        Vector probeNames = DistributedNocUtil.getInstance().getAllRegions();
        DataObject licenseDO = getLicenseDataObject(licenseFileName);
        for(int i = 0; i< probeNames.size(); i++){
            String probeName = (String) probeNames.get(i);
            licenseDO.setRegionID(probeName);
            boolean sendStatus = SPPNOCHandler.getInstance().sendDataToPeer(probeName, licenseDO, 13, true);
            if(!sendStatus){
                updateLicenseToBeSendToProbe(probeName,licenseFileName);
            }
        }        
        return true;
    }
    
    /**
     * Inserts one pending row pairing a probe with a license file name. A failed insert is only
     * printed, and true is returned either way.
     */
    public boolean updateLicenseToBeSendToProbe(String probeName, String licenseFileName) {
        try {
            Row licenseUpdateRow = new Row("LicenseUpdateDetails");
            licenseUpdateRow.set("PROBEID", probeName);
            licenseUpdateRow.set("LICENSEFILENAME", licenseFileName);
            com.adventnet.persistence.DataObject licenseUpdateDO = DataAccess.constructDataObject();
            licenseUpdateDO.addRow(licenseUpdateRow);
            DataAccess.add(licenseUpdateDO);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }
    
    /**
     * Builds a fresh download object for a single probe and sends it. Returns the send status, so
     * callers can tell whether the pending row was cleared.
     */
    public boolean sendLicenseToProbe(String probeName, String licenseFileName){
        DataObject licenseDO = getLicenseDataObject(licenseFileName);
        licenseDO.setRegionID(probeName);
        boolean sendStatus = SPPNOCHandler.getInstance().sendDataToPeer(probeName, licenseDO, 13, true);
        // The probe's pending row for this file is removed only after a successful send. A failed send
        // leaves it for a later retry.
        if(sendStatus){
            try{
                DataAccess.delete(new Criteria(new Column("LicenseUpdateDetails", "LICENSEFILENAME"), licenseFileName, 0).and(new Criteria(new Column("LicenseUpdateDetails", "PROBEID"), probeName, 0)));
            } catch(Exception ex){
                ex.printStackTrace();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Only the first pending file found for the probe is sent per call, and its row is removed
     * only if that send succeeds. The send result is ignored, and the method always returns true.
     */
    public boolean checkAndUpdateLicenseToProbe(String probeName){
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            stmt = ConnectionPool.getInstance().getConnection().prepareStatement("SELECT LICENSEFILENAME from LicenseUpdateDetails where PROBEID=?");
            stmt.setString(1, probeName);
            rs = stmt.executeQuery();
            if(rs.next()){
                sendLicenseToProbe(probeName, rs.getString(1));
            }
        } catch(Exception ex){
            ex.printStackTrace();
        } finally {
            try{
                if(rs != null){
                    rs.close();
                }
            } catch(Exception e){}
            try{
                if(stmt != null){
                    stmt.close();
                }
            } catch(Exception e){}
        }
        return true;
    }
    
    /**
     * An existing copy in temp_license is kept as is. Otherwise the license under classes is
     * copied there with overwrite on. Exceptions are printed and also reported as true.
     */
    public boolean copyLicenseFileToTempDir() {
        try {
            File reg_licenseFile = new File(PureUtils.rootDir+"temp_license"+File.separator+"AdventNetLicense.xml");
            if(reg_licenseFile.exists()) {                
                return true;                
            } else {
                return copyFile(PureUtils.rootDir+"classes"+File.separator+"AdventNetLicense.xml", reg_licenseFile.getAbsolutePath(), true);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }
    
    /**
     * Copies text line by line, so every line ends with the platform line separator and the copy
     * always ends with one. When dest is missing, des must contain File.separator, since its
     * parent directory is everything before the last one.
     */
    public boolean copyFile(String src,String des,boolean override) {
       boolean isFileCopied = false;
        if(src == null || des == null) {
            return isFileCopied;
        }
        File source = new File(src);
        File dest = new File(des);
        if(!dest.exists()) {
            File destDir = new File(des.substring(0,des.lastIndexOf(File.separator)));
            destDir.mkdirs();
        }
        // With override false, an existing destination is left untouched and false is returned.
        if( !override && dest.exists()) {
            return isFileCopied;
        }
        // The source must exist, be a regular file, and be readable and writable; otherwise false
        // is returned without copying.
        if(!(source.exists() && source.isFile() && source.canRead() && source.canRead() && source.canWrite())) {
            return isFileCopied;
        }
        BufferedReader bufferedreader = null;
        PrintWriter printwriter = null;
        try {
            bufferedreader = new BufferedReader(new FileReader(source));
            printwriter = new PrintWriter(new BufferedWriter(new FileWriter(dest)));
            String line;
            while((line = bufferedreader.readLine()) != null) {
                printwriter.println(line);
            }
            isFileCopied = true;
        } catch(Exception e) {
            System.err.println("Unable to copy the file from "+src+" to  "+des+". The Error is "+e.getMessage());
        } finally {
            if(bufferedreader != null)
            {
                try {
                    bufferedreader.close();
                }
                catch (Exception e) {
                }
            }
            // The writer is flushed and closed in finally, so buffered lines reach the file even
            // when the read loop stopped early.
            if(printwriter!=null) {
                printwriter.flush();
                printwriter.close();
            }
        }
        return isFileCopied;
    }
    
    /**
     * Builds a download request for the license file. The same name is used on both ends and the
     * same temp_license folder on both sides, flagged as a license download rather than a local
     * update. Returns null if building or processing fails.
     */
    private DataObject getLicenseDataObject(String licenseFileName ){
        Lock licenseReadLock = null;
        DataObject licenseDO = null;
    	try{
            Document doc = XmlParseUtil.createNewDocument();
            Element request = doc.createElement("DownloadRequest");
            request.setAttribute("fileName",licenseFileName);
            request.setAttribute("nocPath", "temp_license"+File.separator);
            request.setAttribute("probePath", "temp_license"+File.separator);
            request.setAttribute("localUpdate", "false");
            request.setAttribute("isLicenseDownload", "true");
            request.setAttribute("destFileName", licenseFileName);
            doc.appendChild(request);
            // The read lock is taken only around the download processing, so it cannot overlap a
            // holder of licenserwLock's write lock. If an exception occurs before this line,
            // licenseReadLock is still null and the unlock failure in finally is caught and
            // printed.
            licenseReadLock = licenserwLock.readLock();
            licenseReadLock.lock();
            licenseDO = NocDownloadHandler.getInstance().processDownloadRequest(request);
        } catch(Exception ex){
            ex.printStackTrace();
        } finally {
            try {
                licenseReadLock.unlock();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return licenseDO;
    }
    
    /**
     * "Echo" selects the IP SLA limit; any other type selects the VoIP limit. A null or
     * "unlimited" allowance does nothing. Otherwise the surplus is existing minus allowed: with 12
     * monitors and a limit of 10, details for 2 monitors are fetched, grouped by probe name. Each
     * probe is then sent a delete request with its list. A non-numeric limit throws
     * NumberFormatException, which the outer catch prints.
     */
    public void disableExtraIpSLAMonitors(String monitorType){
        int existingCnt = OpManagerLicenseUtil.getInstance().getIPSLAMonitorsCount(monitorType, null);
        boolean isIpSLA = "Echo".equals(monitorType) ? true : false;
        String allowedMonCnt = LicenseUtil.getInstance().getAllowedIPSLAMonitorsCount(isIpSLA ? "IPSLA" : "VoIP");
         try{
            if(allowedMonCnt != null && !"unlimited".equals(allowedMonCnt)){
                int maxLimit = Integer.parseInt(allowedMonCnt);
                Map disableIpslaList = null;
                if(existingCnt > maxLimit){
                    disableIpslaList = OpManagerLicenseUtil.getInstance().getIPSLAMonitorDetails(existingCnt - maxLimit, monitorType);
                    Set<Map.Entry<String, List>> values = disableIpslaList.entrySet();
                    Iterator ite = values.iterator();
                    while(ite.hasNext()){         
                        String probeName = null;
                        // A failure for one probe is logged and the loop moves on, so the other
                        // probes still get their delete requests.
                        try {
                            java.util.Map.Entry<String, List> prop = (java.util.Map.Entry<String, List>)ite.next();
                            probeName = prop.getKey();
                            Map request = new HashMap();
                            request.put("requestType",(isIpSLA) ? LicenseQueryUtil.IPSLA_MONITOR_DELETE_REQUEST : LicenseQueryUtil.VOIP_MONITOR_DELETE_REQUEST);
                            request.put("data",prop.getValue());
                            DataObject dataObj = DataObjectUtil.getDataObject(request);
                            NocLicenseListener.getInstance().sendResponseToRegional(probeName, dataObj);
                        }catch(Exception e){
                            DistributedLogManager.DISTERR.fail("Error while sending disable IPSLA request to "+probeName+"Error : "+e.toString(), null);
                        }
                    }
                }
            }
        }
        catch(Exception ex){
      		ex.printStackTrace();
      	}
    }
    
    /**
     * One data object carrying maxLimit and availableDeviceCnt under the DEVICE_COUNT request type
     * is built once and sent to every region in turn. A failure stops the remaining sends and is
     * only printed.
     */
    public static void sendLicenseExceedInfoToAllProbes(int maxLimit,int availableDeviceCnt) {
        try {
            Vector probeNames = DistributedNocUtil.getInstance().getAllRegions();
            Map<String,Integer> deviceCnt = new HashMap<String,Integer>();
            deviceCnt.put("maxLimit", maxLimit);
            deviceCnt.put("availableDeviceCnt", availableDeviceCnt);
            Map request = new HashMap();
            request.put("requestType",LicenseQueryUtil.DEVICE_COUNT);
            request.put("data",deviceCnt);
            DataObject dataObj = DataObjectUtil.getDataObject(request);
            for(int i = 0; i< probeNames.size(); i++){
                String probeName = (String) probeNames.get(i);
                NocLicenseListener.getInstance().sendResponseToRegional(probeName, dataObj);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reflects the last interface check made by updateDeviceAndIntfCount.
     */
    public static boolean isIntfCountExceed() {
        return intfCountExceed;
    }

    /**
     * Reflects the last value written by updateDeviceAndIntfCount or updateDeviceCountStatusInfo.
     */
    public static boolean isDeviceCountExceed() {
        return deviceCountExceed;
    }
    /**
     * Function to check user count exceeds or not
     */
    public static boolean isUserCountExceed() {
        boolean userCountExceed = false;
        String maxAllowedUserCount = LicenseUtil.getInstance().getMaxUsersAllowed();
        // "unlimited" is matched ignoring case. Any other non-numeric value makes parseInt throw
        // NumberFormatException to the caller, since nothing here catches it.
        if ("unlimited".equalsIgnoreCase(maxAllowedUserCount)) {
            return false;
        }
        int maxUserAllowed = Integer.parseInt(maxAllowedUserCount);
        int availableUsers = WinDomainDiscoveryUtil.getInstance().getNumberOfUsers();

        // The comparison is strict: with a limit of 5, five users is not over the limit and six
        // is.
        if (availableUsers > maxUserAllowed) {
            userCountExceed = true;
        }
        return userCountExceed;
    }

    /**
     * When the server role is 2, the count is asked from the central server, and the local
     * SnmpInterface row count is used if that query fails. For other roles the local count is used
     * directly. Any other failure leaves the result at 0.
     */
    public static int getAvailableInterfaceCount() {
        int interfaceCount = 0;
        try {
            if (NmsUtil.getServerRole() == 2) {
                try {
                    interfaceCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.INTERFACE_COUNT, null);
                } catch (Exception ex) {
                    OpManagerLogger.printLog(3, "[getAvailableInterfaceCount] unable to get license count from Central server. " + ex.getMessage());
                    interfaceCount = MODBUtil.getInstance().getRowsCount("SnmpInterface");
                }
            } else {
                interfaceCount = MODBUtil.getInstance().getRowsCount("SnmpInterface");
            }
        } catch (Exception ex) {
            System.out.println(" Exception while getting available interface count :: " + ex);
        }
        return interfaceCount;
    }

    public static int getAvailableDeviceCount() {
        int deviceCount = 0;
        try {
            // Unlike the interface count, the central server is asked only while
            // SPPRegionalSession.centralStatus is true; otherwise the local device count is used.
            if (NmsUtil.getServerRole() == 2 && SPPRegionalSession.centralStatus) {
                try {
                    deviceCount = RegionalLicenseListener.getInstance().getLicenseCount(LicenseQueryUtil.DEVICE_COUNT, null);
                } catch (Exception ex) {
                    OpManagerLogger.printLog(3, "[updateDeviceAndIntfCount] unable to get license count from Central server. " + ex.getMessage());
                    deviceCount = MODBUtil.getInstance().getAvailableDeviceCount();
                }
            } else {
                deviceCount = MODBUtil.getInstance().getAvailableDeviceCount();
            }
        } catch (Exception ex) {
            System.out.println(" Exception while getting available device count :: " + ex);
        }
        return deviceCount;
    }

    /**
     * Returns the count from MODBUtil, or 0 when that call throws.
     */
    public static int getAvailableUCSDeviceCount() {
        int ucsCount = 0;
        try {
            ucsCount = MODBUtil.getInstance().getAvailableUCSDeviceCount();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ucsCount;
    }

    /**
     * When the server role is 2 and the central query succeeds, its map is returned as is, so its
     * keys are whatever the central side supplies. Otherwise a map with
     * availableDeviceOrMonitorCnt and maxEntityCnt is built. "unlimited" becomes
     * Integer.MAX_VALUE, and a non-numeric limit leaves maxEntityCnt at 0.
     */
    public static Map<String, Integer> getAvailableDeviceDetails() {
        int deviceCount = 0;
        try {
            if (NmsUtil.getServerRole() != 2) {
                deviceCount = MODBUtil.getInstance().getAvailableDeviceCount();
            } else {
                try {
                    return RegionalLicenseListener.getInstance().getLicenseCountDetails(LicenseQueryUtil.DEVICE_COUNT, null);
                } catch (Exception ex) {
                    OpManagerLogger.printLog(3, "[updateDeviceAndIntfCount] unable to get license count from Central server. " + ex.getMessage());
                    deviceCount = MODBUtil.getInstance().getAvailableDeviceCount();
                }
            }

        } catch (Exception ex) {
            System.out.println(" Exception while getting available device count :: " + ex);
        }
        Map<String, Integer> deviceDetailsMap = new HashMap<String, Integer>();
        deviceDetailsMap.put("availableDeviceOrMonitorCnt", deviceCount);
        int maxEntityCnt = 0;
        if ((LicenseUtil.getInstance().getMaxDeviceCountAllowed()).equals("unlimited")) {
            maxEntityCnt = Integer.MAX_VALUE;
        } else {
            try {
                maxEntityCnt = Integer.parseInt(LicenseUtil.getInstance().getMaxDeviceCountAllowed());
            } catch (Exception e) {
            }
        }
        deviceDetailsMap.put("maxEntityCnt", maxEntityCnt);
        return deviceDetailsMap;
    }

    /**
     * With the server role 2, the local license limit is first compared with the central one.
     * Network editions then check only interfaces, and other editions check only devices. Example:
     * a limit of "50" and 51 devices sets deviceCountExceed true. On role 1 it also sends maxLimit
     * 50 and count 51 to every probe. With 50 or fewer devices the flag is set false. A map
     * missing either key makes unboxing throw, which is caught below and leaves both flags
     * unchanged.
     */
    public static void updateDeviceAndIntfCount() {
        try {
            int deviceCount;
            Map<String, Integer> deviceDetails = getAvailableDeviceDetails();
            deviceCount = deviceDetails.get("availableDeviceOrMonitorCnt");
            int maxDeviceCnt = deviceDetails.get("maxEntityCnt");
            if (NmsUtil.getServerRole() == 2) {
                checkLicenseVersion(maxDeviceCnt);
            }
            String deviceMaxLimit = LicenseUtil.getInstance().getMaxDeviceCountAllowed();
            int interfaceCount = getAvailableInterfaceCount();
            String interfaceMaxLimit = LicenseUtil.getInstance().getMaxInterfacesCountAllowed();
            if (LicenseUtil.isNetworkEdition()) {
                // intfCountExceed is set false only for an unlimited interface limit and set true
                // only when the count is above a numeric limit; otherwise it keeps its previous
                // value.
                if (interfaceMaxLimit.equalsIgnoreCase("unlimited")) {
                    intfCountExceed = false;
                } else {
                    int noOfInterfaces = Integer.parseInt(interfaceMaxLimit);
                    if (interfaceCount > noOfInterfaces) {
                        intfCountExceed = true;
                    }
                }
            } else {
                if (deviceMaxLimit.equalsIgnoreCase("unlimited")) {
                    deviceCountExceed = false;
                } else {
                    int noOfDevices = Integer.parseInt(deviceMaxLimit);
                    if (deviceCount > Integer.parseInt(deviceMaxLimit)) {
                        deviceCountExceed = true;
                    } else {
                        deviceCountExceed = false;
                    }
                    if (deviceCountExceed && NmsUtil.getServerRole() == 1) {
                        sendLicenseExceedInfoToAllProbes(noOfDevices, deviceCount);
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(" Exception while calculating device / interface count :: " + ex);
        }

    }
    
    /**
     * The local limit ("unlimited" counted as Integer.MAX_VALUE) is compared with the central
     * maxEntityCnt. Example: a local "100" against a central 200 differs, so the license is
     * downloaded from the central server again. Always returns true, whatever the download result.
     */
    public static boolean checkLicenseVersion(int maxEntityCnt) {
        int maxAllowedDevice = 0;
        String deviceMaxLimit = LicenseUtil.getInstance().getMaxDeviceCountAllowed();
        if (deviceMaxLimit.equalsIgnoreCase("unlimited")) {
            maxAllowedDevice = Integer.MAX_VALUE;
        } else {
            maxAllowedDevice = Integer.parseInt(deviceMaxLimit);
        }
        if (maxAllowedDevice != maxEntityCnt) {
            if (LicenseQueryUtil.getInstance().downloadAndValidateLicense()) {
                System.out.println("Regional server License is updated with Central server. ");
            }
        }
        return true;
    }
    
    /**
     * Sets the flag only when availableDeviceCnt exceeds maxLimit and never clears it. A missing
     * key makes unboxing throw, which is printed.
     */
    public static void updateDeviceCountStatusInfo(Map<String,Integer> licenseInfo){
        try{
            if ((licenseInfo.get("availableDeviceCnt")) > (licenseInfo.get("maxLimit"))) {
                deviceCountExceed = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * True only when the serverRole entry of the interfaces list names the probe init class and
     * conf/NOCDownloads.xml exists relative to the working directory. Errors give false.
     */
    public boolean isProbeServer() {
        try {
            File nocServerDetails = new File("."+File.separator+"conf"+File.separator+"NOCDownloads.xml");
            String serverRoleImplName = NmsUtil.loadInterfacesList().getProperty("serverRole", "");
            return serverRoleImplName.equals("com.me.opmanager.extranet.remote.operations.probe.InitializeProbe")&&nocServerDetails.exists();
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * HTTPS is used only when the trimmed InitImpl property names the HTTPS probe init class. The
     * license under classes is then fetched from the central host and port by POST. The download
     * helper's result is returned, and false is returned on any exception.
     */
    public boolean downloadAndValidateLicense(){
        try {
            SPPCommParser commInfoParser = SPPCommParser.getInstance();
            String initImpl = commInfoParser.getMainProperty("InitImpl");
            boolean isHttps = false;
            if(initImpl != null && initImpl.trim().equals("com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit")){
                isHttps = true;
            }
            NOCServerCommAPI commAPI = NOCServerCommAPI.getInstance();
            String licenseFile = "classes"+File.separator+"AdventNetLicense.xml";        
            return FailOverUtil.downloadFile(commAPI.getNOCServerName(), Integer.toString(commAPI.getNOCServerPort()), "POST", isHttps, licenseFile);
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Returns null unless the data type is 1, data is present and the tag occurs. Otherwise every
     * attribute of the first matching element whose value parses as an int is stored under its
     * trimmed name. Example: a="25" b="ok" yields {a=25}, with b silently dropped. An element
     * without numeric attributes gives an empty map.
     */
    private Map<String, Integer> parseLicenseXML(DataObject dataObj, String attrName) {
        Map<String, Integer> rspPros = null;
        if (dataObj.getDataType() == 1) {
            if(dataObj.isDataAvailable()) {
                Element root = dataObj.getElementData();
                NodeList nl = root.getElementsByTagName(attrName);
                Node node = nl.item(0);
                if (node != null) {
                    rspPros = new java.util.HashMap<String, Integer>();
                    NamedNodeMap rspAttributes = node.getAttributes();
                    if (rspAttributes != null && rspAttributes.getLength() > 0) {
                        int length = rspAttributes.getLength();
                        for (int i=0; i<length; i++) {
                            Node respAttrNode = rspAttributes.item(i);
                            if (respAttrNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                                String licenseCount = respAttrNode.getNodeValue();
                                if(licenseCount != null){
                                    try{
                                        int value = Integer.parseInt(respAttrNode.getNodeValue());
                                        rspPros.put( respAttrNode.getNodeName().trim(), value);
                                    }
                                    catch(Exception ex){

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return rspPros;
    }
    /**
     * Returns -1 when the virtual devices module has no properties. NumberOfVirtualHosts set to
     * "unlimited" (ignoring case) maps to Integer.MAX_VALUE. Any other value is parsed, and a
     * non-numeric one throws NumberFormatException to the caller.
     */
    public static int getAllowedVHostsCount() {
        int cnt = -1;
        Properties virtualDevicesLicenseProps = LicenseUtil.getInstance().getModuleProperties(VIRTUAL_DEVICES_MONITORING);
        if(virtualDevicesLicenseProps != null) {
            String noOfVIDevices = virtualDevicesLicenseProps.getProperty("NumberOfVirtualHosts");
            if(noOfVIDevices.equalsIgnoreCase("unlimited")) {
                cnt = Integer.MAX_VALUE;
            } else {
                cnt = Integer.parseInt(noOfVIDevices);
            }
        }
       return cnt;
    }
}
