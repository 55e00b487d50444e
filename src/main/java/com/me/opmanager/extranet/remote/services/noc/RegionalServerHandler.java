/*
 * Registers, refreshes and removes regional probe servers on the central server, keeping topology
 * objects, customer records, FailOverDetails rows and status polls in step. addRegionalServer is
 * the main entry point. It either refreshes an existing region's topology object, or builds a new
 * one with a generated start ID, links it to a customer and starts a thread that writes the
 * failover row and the probe poll. deleteRegionalServer runs the opposite path across customer
 * rows, the topology object, authorization, map symbol, session, config directories and network
 * objects. The remaining methods read or patch the same tables through JDBC, and add and update
 * are synchronized on the one shared instance.
 */
package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.poll.Collector;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.store.UserStorageAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class RegionalServerHandler {
    String ownerName = "NULL";
    /**
     * ID of the pooled prepared statement that the constructor registers and getProbeURL fetches.
     * It is static, so it is shared by all instances, and getInstance only ever builds one.
     */
    private static int prepareStmtForGetProbeURL;
    /**
     * Topology API, filled lazily by updateRegionalServer and getRegionalServerInfo.
     * addRegionalServer does not use it and looks the API up on each call instead.
     */
    TopoAPI tapi =null;
    static RegionalServerHandler singletonInstance = null;

    /**
     * Registers the FailOverDetails query once, so getProbeURL can fetch the statement by ID. The
     * query returns the rows for one ID sorted by SERVERMODE.
     */
    private RegionalServerHandler() {
        String sqlStringForGetProbeURL = "select  * from FailOverDetails where ID=? order by SERVERMODE";
        prepareStmtForGetProbeURL = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetProbeURL);
    }

    /**
     * Synchronized so that two concurrent first calls cannot each build an instance and each
     * register the statement.
     */
    public static synchronized RegionalServerHandler getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new RegionalServerHandler();
        }
        return singletonInstance;
    }

    /**
     * Consumes warmStart, regionID and regionTime from rsProp with remove(...).toString(), so a
     * missing key throws NullPointerException before any work is done. It returns merged region,
     * customer and failover properties, or null for a repeated cold start. Whatever is left in
     * rsProp becomes the region's properties, so the caller's Properties object is changed.
     */
    public synchronized Properties addRegionalServer(Properties rsProp) throws Exception {
        String warmStart = rsProp.remove("warmStart").toString();
        String name = rsProp.remove("regionID").toString();
        
        String regionTime = rsProp.remove("regionTime").toString();
        String serverMode = "PRIMARY";
        // serverMode defaults to PRIMARY and is only used when a new region is registered, where
        // it becomes the mode of the FailOverDetails row.
        if(rsProp.get("serverMode")!=null)
           serverMode=rsProp.remove("serverMode").toString();

        TopoAPI api = (TopoAPI) getAPI("TopoAPI");
        ManagedObject regionMO = api.getByName(name);
        // The flag is read but not removed, so it stays in rsProp and goes into the region's
        // properties whenever setProperties(rsProp) runs.
        String RegisteredInCentralNotInProbe=rsProp.getProperty("RegisteredInCentralNotInProbe");
    
        // Exactly one branch runs. Warm start of a known region, or a request for a known region
        // flagged RegisteredInCentralNotInProbe, updates the region. A repeated cold start of a
        // known region returns null. A warm start of an unknown region is rejected. Anything else
        // is a fresh registration.
        if ((warmStart.equals("true") && regionMO != null) ||(RegisteredInCentralNotInProbe != null && RegisteredInCentralNotInProbe.equals("true") && regionMO != null) ) {

            RegionalServerInfo regionalObj = ((RegionalServerInfo)regionMO);
            // isInstall is "true" exactly when the RegisteredInCentralNotInProbe flag is set.
            String isInstall = (RegisteredInCentralNotInProbe != null && RegisteredInCentralNotInProbe.equals("true")) ? "true": "false";
            // NAT fields survive only when the flag is set and warmStart is "true". For example, a
            // plain warm start (flag absent) drops them, and so does the flag with warmStart
            // "false". Only the flag with a warm start keeps the probe's NAT values.
            if(!isInstall.equals("true") || warmStart.equals("false"))
            {
              // not to update the nat which is given by probe while installation
              rsProp.remove("natName");
              rsProp.remove("natPort");
              rsProp.remove("natProtocol");
            }
          
            // These setters change the fetched object in place, but updateObject below only runs
            // when a tracked field differs.
            regionalObj.setName(name);
            regionalObj.setType("Region");
            regionalObj.setDisplayName(name);
            regionalObj.setWebNMS(name);
            
            // propComparisonForUpdate takes the incoming values first and the stored ones second.
            // A missing incoming value never counts as a change.
            if(propComparisonForUpdate(rsProp,regionMO.getProperties()))
            {
              regionalObj.setProperties(rsProp);
              api.updateObject(regionalObj, true, false);
           
            }
            



            // addCustomerInfo returns null when CustomerName is missing or empty, which the null
            // check below handles by logging and continuing with empty properties.
            Properties returnProps = addCustomerInfo((String) rsProp.remove("CustomerName"),
                                                     (String) rsProp.remove("Organisation"),
                                                     (String) rsProp.remove("ContactPerson"),
                                                     (String) rsProp.remove("ContactEmail"),name);
            
            if(returnProps==null)
            {
              returnProps=new Properties();
              DistributedLogManager.DISTERR.log("Error : unable to get customer details of probe : " +name, 3);
            }
            
            
            
            // Region properties are copied over the customer info, so any shared key takes the
            // region's value. Failover details, added next, override both.
            returnProps.putAll(regionalObj.getProperties());
            addFailoverDetails(returnProps);
            return returnProps;
        } else if (warmStart.equals("false") && regionMO != null) {
            //No need of returning properties on already registred requests
            return null;
        } else if ((warmStart.equals("true")) && (regionMO == null)) {
            throw new Exception(
                    NmsUtil.GetString("This DMS may not be a registered one with the Central Server or would have been deleted from the Central Server.\nPlease reinitialize and start the DMS."));
            
            
        } else {
            // regionTime is put back because getTimeDiff removes it. As a result the stored
            // properties keep timeDiff but not regionTime.
            rsProp.setProperty("name", name);
            rsProp.setProperty("regionTime", regionTime);
            String timeDiff = getTimeDiff(rsProp);
            rsProp.setProperty("timeDiff", timeDiff);
            //return regional server time difference

            if (!CustomerHandler.getInstance().isValidCustomer(rsProp.getProperty("CustomerName"))) {
                throw new Exception(NmsUtil.GetString("Unable to register with Central Server. Registered DMS ID is found in the Central Server with the given CustomerName. Please change the CustomerName in NOCServerDetails.xml"));
            }
            if(!CustomerHandler.getInstance().isValidRegion(name)){
                throw new Exception(NmsUtil.GetString("Unable to register with Central Server. Registered DMS ID/CustomerName is found in the Central Server with the given DMS ID. Please change the DMS ID in NOCServerDetails.xml"));
            } 
            // This path needs a non-empty CustomerName, because the parse below reads CustomerID
            // from the returned Properties.
            Properties customerInfo = addCustomerInfo((String) rsProp.remove("CustomerName"),
                                                     (String) rsProp.remove("Organisation"),
                                                     (String) rsProp.remove("ContactPerson"),
                                                     (String) rsProp.remove("ContactEmail"),name);
            
            // addCustomerInfo stores CustomerID as a decimal string, so it is parsed back here. A
            // non-numeric value throws NumberFormatException.
            long customerID = Long.parseLong((String)customerInfo.get("CustomerID"));
            // Any startID sent by the caller is discarded, so the generated value is the one
            // stored in the properties.
            rsProp.remove("startID");
            long startID = getStartID();
            
            RegionalServerInfo regionalInfoObj = new RegionalServerInfo();
            // One generated value serves as MO ID, probe ID and start ID, and deleteCustomerInfo
            // later reads it back as probeID.
            regionalInfoObj.setMoID(startID);
            regionalInfoObj.setProbeID(startID);
            regionalInfoObj.setStartID(startID);
            regionalInfoObj.setSiteID(customerID);
            regionalInfoObj.setName(name);
            regionalInfoObj.setType("Region");
            
            regionalInfoObj.setProperties(rsProp);
            regionalInfoObj.setDisplayName(name);
            regionalInfoObj.setWebNMS(name);
            regionalInfoObj.setPollInterval(NmsWrapperUtil.getProbeStatusUpdateInterval());
            regionalInfoObj.setTester("usertest");
            regionalInfoObj.setUClass("com.me.opmanager.extranet.remote.topo.server.noc.RegionalServerTester");
            regionalInfoObj.setLastUpdateTime(System.currentTimeMillis());
            
            // Built-in status polling is turned off. addProbeDetails schedules a separate
            // PROBE_SPOLL poll for the region.
            regionalInfoObj.setStatusPollEnabled(false);
            api.addObject(regionalInfoObj);
            // Maps the new start ID to the customer ID so the region can later be resolved to its
            // customer.
            addCustomerToRegionalServerMap(startID, customerID);
            DistributedLogManager.DISTOUT.log("Added a new DMS with name : " + name, 1);
            
            // Runs on its own thread, so this method returns before the FailOverDetails row and
            // the poll exist, and any failures there are not reported to the caller.
            addProbeDetails(regionalInfoObj,serverMode);
            Properties info = regionalInfoObj.getProperties();
            info.putAll(customerInfo);
            addFailoverDetails(info);
            return info;
        }

    }
    
    /**
     * putAll overwrites keys already in info with the failover values.
     */
    private void addFailoverDetails(Properties info){
      Properties p = FailOverUtil.getFailoverDetails();
  
      info.putAll(p);
    }
    
    /**
     * Starts a thread that persists the probe's failover row and ManagedObject ID, then registers
     * the "Probe Tester" poll for the region. The thread is started and not joined.
     */
    private void addProbeDetails(final RegionalServerInfo region,final String serverMode)
    {
      Thread addThread = new Thread()
      {
        public void run()
        {
          Long moID = region.getMoID();
          DataObject availDO = new WritableDataObject();
          try
          {
              // Inserts one row with status ACTIVE, using positional values that follow the
              // table's column order. String.valueOf turns a null NAT name or protocol into the
              // text "null".
              PreparedStatement insertStmt = NmsUtil.relapi.getPreparedStatement("Insert into FailOverDetails values (?,?,?,'ACTIVE',?,?)");
              insertStmt.setString(1, String.valueOf(region.getNatName()));
              insertStmt.setString(2, String.valueOf(region.getNatProtocol()));
              // A null, blank or "null" NAT port is bound as SQL NULL instead of failing the
              // parse.
              setLongParameter(insertStmt, 3, region.getNatPort());
              insertStmt.setString(4, serverMode);
              setLongParameter(insertStmt, 5, region.getProbeID());
              insertStmt.executeUpdate();
              // Records the region's MOID in the MANAGEDOBJECTID table through the persistence
              // layer.
              Row row = new Row("MANAGEDOBJECTID");
              row.set("MOID", moID);

              availDO.addRow(row);
              DataAccess.add(availDO);
          }
          catch (DataAccessException dae)
          {
              // A persistence failure ends the thread before the poll is added. Other exceptions
              // are only printed, and poll creation still goes ahead.
              DistributedLogManager.DISTERR.fail("Unable to persist probe details for : " + region.getName(), dae);
              return;
          }
          catch (Exception e1)
          {
            
            e1.printStackTrace();
          }
          // Blocks until the PollAPI is available, since getAPI has no timeout.
          PollAPI pollAPI = (PollAPI)getAPI("PollAPI");
          PolledData pd = new PolledData();
          pd.setAgent(region.getName());
          // The poll name, the OID and the lowercased agent name form the key that
          // deleteProbePoller removes, so these values must stay in step with it.
          pd.setName("Probe Tester");
          pd.setOid("2.2.1.16");
          pd.setParentObj(region.getName());
          PollMgr pollmgr = Collector.pollmgr;
          // Poll IDs come from the shared collector's poll manager, so each poll gets the next
          // free ID.
          pd.setId(pollmgr.getNextPollId());
          pd.setTimeVal(System.currentTimeMillis());
          pd.setActive(true);
          pd.setProtocol("PROBE_SPOLL");
          try
          {
            pollAPI.addPoll(pd);
          }
          catch (Exception e)
          {
            DistributedLogManager.DISTERR.fail("Unable to add PD for probe : " + region.getName(), e);
            e.printStackTrace();
          }
        }
      };
      addThread.start();
    }
    
    /**
     * Binds a BIGINT from any object's trimmed text. For example, " 8443 " binds 8443, while null,
     * "" and "null" bind SQL NULL. Text that is not a number throws NumberFormatException.
     */
    private static void setLongParameter(PreparedStatement ps, int index, Object value) throws SQLException {
        String text = (value == null) ? null : value.toString().trim();
        if (text == null || text.length() == 0 || "null".equals(text)) {
            ps.setNull(index, Types.BIGINT);
        } else {
            ps.setLong(index, Long.parseLong(text));
        }
    }

    private void addCustomerToRegionalServerMap(long moID, long customerID) {
        CustomerHandler.getInstance().addCustomerToRegionalServerMap(moID, customerID);
    }

    /**
     * Returns true on the first tracked field that changed. For writeInterval, dnsName,
     * readInterval, osName, ipAddress and timeZone, only a difference when both values exist
     * counts. For the NAT fields, latitude, longitude and location, a new value for a field that
     * has no stored value also counts. For example, stored natName missing and incoming "gw" gives
     * true, while a missing incoming ipAddress is ignored.
     */
    private boolean propComparisonForUpdate(Properties p1,Properties p2){
       String value1=null;
       String value2=null;
       value1=p1.getProperty("writeInterval");
       value2 = p2.getProperty("writeInterval");
       if(value1!=null && value2!=null && !value1.equals(value2)){
           return true;
       }
      value1=p1.getProperty("dnsName");
      value2 = p2.getProperty("dnsName");
      if(value1!=null && value2!=null && !value1.equals(value2)){
          return true;
      }
      value1=p1.getProperty("readInterval");
      value2 = p2.getProperty("readInterval");
      if(value1!=null && value2!=null && !value1.equals(value2)){
          return true;
      }
      value1=p1.getProperty("osName");
      value2 = p2.getProperty("osName");
      if(value1!=null && value2!=null && !value1.equals(value2)){
          return true;
      }
      value1=p1.getProperty("ipAddress");
      value2 = p2.getProperty("ipAddress");
      if(value1!=null && value2!=null && !value1.equals(value2)){
          return true;
      }
      value1=p1.getProperty("timeZone");
      value2 = p2.getProperty("timeZone");
      if(value1!=null && value2!=null && !value1.equals(value2)){
          return true;
      }
      value1=p1.getProperty("natName");
      value2 = p2.getProperty("natName");
      if((value1!=null && value2==null)|| (value1!=null && value2!=null && !value1.equals(value2))){
          return true;
      }
      value1=p1.getProperty("natPort");
      value2 = p2.getProperty("natPort");
      if((value1!=null && value2==null)|| (value1!=null && value2!=null && !value1.equals(value2))){
          return true;
      }
      value1=p1.getProperty("natProtocol");
      value2 = p2.getProperty("natProtocol");
      if((value1!=null && value2==null)|| (value1!=null && value2!=null && !value1.equals(value2))){
          return true;
      }
      value1=p1.getProperty("latitude");
      value2 = p2.getProperty("latitude");
      if((value1!=null && value2==null)|| (value1!=null && value2!=null && !value1.equals(value2))){
          return true;
      }
      value1=p1.getProperty("longitude");
      value2 = p2.getProperty("longitude");
      if((value1!=null && value2==null)||(value1!=null && value2!=null && !value1.equals(value2))){
          return true;
      }
      value1=p1.getProperty("location");
      value2 = p2.getProperty("location");
      if((value1!=null && value2==null)||(value1!=null && value2!=null && !value1.equals(value2))){
          return true;
      }
      
        return false;
   }

    /**
     * Returns null for a null or empty customer. A customer not yet known is created from the
     * optional contact fields, and its new ID is added as CustomerID. For an existing customer the
     * stored info is returned, and the incoming organisation and contact values are ignored.
     */
    private Properties addCustomerInfo(String customer, String organ, String contact,String email,String region){
      if(customer==null || customer.equals(""))
        return null;
      
        Properties infoForAdd = null;
        if (!CustomerHandler.getInstance().doesCustomerExist(customer)) {
            infoForAdd = new Properties();
            infoForAdd.put("CustomerName", customer);
            if (organ != null) {
                infoForAdd.put("Organisation", organ);
            }
            if (contact != null) {
                infoForAdd.put("ContactPerson", contact);
            }
            if(email!= null){
                infoForAdd.put("ContactEmail", email);
            }
            long customerID = CustomerHandler.getInstance().addCustomer(customer, infoForAdd);
            // Stored as a string because Properties consumers, such as addRegionalServer, parse it
            // with Long.parseLong.
            infoForAdd.put("CustomerID", customerID + "");
            
        } else {
            infoForAdd = CustomerHandler.getInstance().getCustomerInfo(customer);
        }
        return infoForAdd;
    }
    
    /**
     * Polls every 200 ms until the platform returns the named API, with no limit. An interrupt is
     * swallowed, so the loop keeps waiting.
     */
    private static Object getAPI(String clsName) {
        Object api = null;
        while ((api = NmsUtil.getAPI(clsName)) == null) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
                ;
            }
        }
        return api;
    }

    /**
     * Removes regionTime and returns the central-minus-region offset in milliseconds, truncated to
     * whole minutes. For example, central 1,000,000 and region 850,000 give 150,000 ms, then 2
     * minutes, then "120000". A negative offset truncates toward zero. A missing time gives "0",
     * and a non-numeric one throws NumberFormatException back to addRegionalServer.
     */
    private String getTimeDiff(Properties prop) {
        long nocTime = System.currentTimeMillis();
        String rsTime = (String) prop.remove("regionTime");
        if (rsTime == null) {
            rsTime = String.valueOf(nocTime);
        }
        long rsTimeLg = Long.parseLong(rsTime);
        long diff = (nocTime - rsTimeLg) / (1000 * 60);
        return String.valueOf(diff * 60 * 1000);
    }

    private int getRegionalServerCount() {
    	int count = 0;
    	ResultSet rs = null;
        Statement stmt = null;
    	try {
		    String query = "select count(*) from RegionalServerInfo";
		    stmt = ConnectionPool.getInstance().getConnection().createStatement();
		    rs = stmt.executeQuery(query);
		    if (rs.next()) {
		    	count = rs.getInt(1);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		 } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return count;
    }
    
    /**
     * Counts the FailOverDetails rows for the region's MOID. With two rows only the given mode's
     * row is deleted and the region stays. With one row the region is removed entirely. Any other
     * count deletes nothing but still returns true. False is returned only when an exception
     * occurs.
     */
    public boolean deleteRegionalServer(String regionID,String serverMode){
        ResultSet rs = null;
        try
        {
            String query = "select count(*) from FailOverDetails where ID=(select MOID from ManagedObject where NAME=?)";
            PreparedStatement countStmt = NmsUtil.relapi.getPreparedStatement(query);
            countStmt.setString(1, regionID);
            rs = NmsUtil.relapi.executeQuery(countStmt);
            if(rs.next()){
                int count = rs.getInt(1);
                if(count==2){
                    PreparedStatement deleteStmt = NmsUtil.relapi.getPreparedStatement("delete from FailOverDetails where ID=(select MOID from ManagedObject where NAME=?) AND SERVERMODE=?");
                    deleteStmt.setString(1, regionID);
                    deleteStmt.setString(2, serverMode);
                    deleteStmt.executeUpdate();
                }else if (count==1){
                    deleteRegionalServer(regionID);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            try{if(rs!=null)rs.close();}catch(Exception exp){;}
        }
        return true;
    }
   /**
    * deleteCustomerInfo must run before the topology object is deleted, because it reads probeID
    * and siteID from the region's topology properties. The customer name is captured first for the
    * authorization removal. An exception skips all remaining steps, but the removal message below
    * is still logged.
    */
   public void deleteRegionalServer(String regionID) {
      try {
          String customer = CustomerHandler.getInstance().getCustomerForRegion(regionID);
          long probeId = deleteCustomerInfo(regionID);
          ManagedObject regionMO = NmsWrapperUtil.getTopoAPI().getByName(regionID);
          NmsWrapperUtil.getTopoAPI().deleteObject(regionMO, false, false);
          DistributedNocUtil.getInstance().removeAuthorizationForNode(regionID,customer);
          deleteCustomerMapping(regionID);
          deleteRegionalSymbol(regionID);
          SPPNOCHandler.getInstance().removeSession(regionID);
          deleteConfFiles(regionID);
          // Delete Network Objects
          Properties criteria = new Properties();
          // Network objects are matched by the region's probe ID. If deleteCustomerInfo failed,
          // this is "0".
          criteria.put("probeID", String.valueOf(probeId));
          criteria.put("classname", "Network");
          Vector networkNames = NmsWrapperUtil.getTopoAPI().getObjectNamesWithProps(criteria, false);
          // The classname filter is only used to collect network names for map removal. Without
          // it, deleteObjects removes every object carrying this probe ID.
          criteria.remove("classname");
          NmsWrapperUtil.getTopoAPI().deleteObjects(null, criteria);
          deleteNetworkMaps(networkNames);
        }
      catch( Exception e) {  
              e.printStackTrace();
          }
      DistributedLogManager.DISTOUT.log(MessageFormat.format("DMS {0} has been removed.", new String[] {regionID}), 1);
    } 
   
    /**
     * Each map is named after an entry plus ".netmap". A failure on one map is printed and the
     * loop continues. A null vector is a no-op.
     */
    void deleteNetworkMaps(Vector networkNames) {
        if (networkNames == null) {
            return;
        }
        MapAPI mapi = (MapAPI)NmsWrapperUtil.getAPI("MapAPI");
        int size = networkNames.size();
        for (int i = 0; i < size; i++) {
            String netMapName = (String)networkNames.elementAt(i) + ".netmap";
            try {
                if (mapi.doesTheMapExist(netMapName)) {
                    mapi.deleteMap(netMapName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Removes the region's probe config directory and its communication state directory under
     * AIM_ROOT.
     */
    private void deleteConfFiles(String region) {
        String probeStr = NmsUtil.AIM_ROOT + "conf" + File.separator + "probe" + File.separator + region;
        String stateDirStr = NmsUtil.AIM_ROOT + "state" + File.separator + "communication" + File.separator + region;
        deleteDirectory(probeStr);
        deleteDirectory(stateDirStr);
    }

    /**
     * Depth-first, because File.delete does not remove a non-empty directory. Delete results are
     * ignored, and a missing path does nothing. A path that is a plain file has list() return
     * null, so only the final delete runs.
     */
    private void deleteDirectory(String path) {
        File delDirec = new File(path);
        if (delDirec.exists()) {
            String[] listOfFiles = delDirec.list();
            if (listOfFiles != null) {
                int length = listOfFiles.length;
                for (int i = 0; i < length; i++) {
                    String innerFilePath = path + File.separator + listOfFiles[i];
                    File innerFile = new File(innerFilePath);
                    if (innerFile.isDirectory()) {
                        deleteDirectory(innerFilePath);
                    }
                    innerFile.delete();
                }
            }
            delDirec.delete();
        }
    }
  
  /**
   * The user-storage key is customer name, tab, region ID in CustomerToRegionalServerMap. With no
   * customer for the region, nothing is touched.
   */
  private void deleteCustomerMapping(String regionID) {
    String customerName = CustomerHandler.getInstance().getCustomerForRegion(regionID);
    if (customerName == null) {
        return;
    }
    String customerRegion = customerName + '\t' + regionID;
    try
    {
        UserStorageAPI userdb = NmsWrapperUtil.getUserStorageAPI();
        Object cusObj = userdb.getObject(customerRegion,"CustomerToRegionalServerMap");
        if(cusObj!=null){
            userdb.deleteObject(cusObj,customerRegion);
        }
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
  }
  
  /**
   * Removes the region's symbol from the customer's "<customer>_Regional_Map.netmap", if that map
   * exists.
   */
  private void deleteRegionalSymbol(String region) {
    String customer = CustomerHandler.getInstance().getCustomerForRegion(region);
    if (customer == null) 
    {
      return;
    }
    MapAPI mapAPI = (MapAPI)NmsWrapperUtil.getAPI("MapAPI");
    try
    {
      String mapkey = customer + "_Regional_Map.netmap";
      if (mapAPI.doesTheMapExist(mapkey)) {
        mapAPI.deleteSymbol(mapkey, region);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

   /**
    * Derives the next start ID from the largest stored STARTID, stepping by 10000000000. For
    * example, a maximum of 20000000001 gives 30000000001, and a maximum of 1 gets an extra step,
    * giving 20000000001. An empty table, or a maximum of 0, gives 10000000001 plus the central
    * batch ID. If the query fails, 0 is returned.
    */
   private long getStartID() {
   	   long genId = 0;
       long centralBatchId=0;
       ResultSet rs = null;
        Statement stmt = null;
   	try {
		    String query = "select max(STARTID) from RegionalServerInfo";
		    stmt = ConnectionPool.getInstance().getConnection().createStatement();
		    rs = stmt.executeQuery(query);
		    // getLong reads a NULL max (empty table) as 0, which sends it to the else branch.
		    if (rs.next() && (genId = rs.getLong(1)) != 0) {
		    	if(genId == 1){
		    		genId = genId + 10000000000l;
		    	}
		    	genId = genId + 10000000000l;
		    }else {
		    	genId = 10000000001l;
                centralBatchId=getCentralBatchID();
                genId=genId+centralBatchId;
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return genId;
	}
 /**
  * Returns STARTID from the first BatchStartID row, or 0 when the table is empty or the query
  * fails.
  */
 private long getCentralBatchID(){
 	     long startId = 0;
         ResultSet rs = null;
          Statement stmt = null;
 	try {
 		    String query = "select STARTID from BatchStartID";
 		    stmt = ConnectionPool.getInstance().getConnection().createStatement();
 		    rs = stmt.executeQuery(query);
 		    if (rs.next()) {
 		         startId = rs.getLong(1);
 		    }
 		} catch (Exception e) {
 		    e.printStackTrace();
 		} finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

 		return startId;
 	}

    /**
     * Returns the FRESHINST text for the named probe, or null when there is no row or the query
     * fails.
     */
    public String getRegistrationStatus(String probe) {

        String resultStr = null;
        ResultSet rs = null;
        Statement stmt = null;
        try {
            String query = "select FRESHINST from RegionalServerInfo where NAME = ?";
            PreparedStatement pstmt = ConnectionPool.getInstance().getConnection().prepareStatement(query);
            stmt = pstmt;
            pstmt.setString(1, probe);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                resultStr = rs.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally { try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultStr;
    }
    
    
    /**
     * Marks the probe as no longer freshly installed. A name with no row changes nothing, and
     * errors are only printed.
     */
    public void updateRegistrationStatus(String probe) {

        try {
            String query = "update RegionalServerInfo set FRESHINST = 'false' where NAME = ?";
            PreparedStatement ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setString(1, probe);
            System.out.println("About to Execute the PreparedStatement in Central : " + ps);
            ps.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    } 
    
  public String getProbeURL(long probeId)
  {
    PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetProbeURL);
    ResultSet rs = null;
    try
    {
      // This local name shadows the static statement ID used just above.
      PreparedStatement prepareStmtForGetProbeURL = ps.getPreparedStatement();
      prepareStmtForGetProbeURL.setLong(1, probeId);
      rs = NmsUtil.relapi.executeQuery(prepareStmtForGetProbeURL);
      Map<String, String> probeNatDetails = new LinkedHashMap();
      while (rs.next())
      {
        if ("ACTIVE".equals(rs.getString("STATUS")))
        {
          return rs.getString("PROTOCOL") + "://" + rs.getString("HOSTNAME") + ":" + rs.getString("PORTNUMBER");
        }
        probeNatDetails.put(rs.getString("SERVERMODE"), rs.getString("PROTOCOL") + "://" + rs.getString("HOSTNAME") + ":" + rs.getString("PORTNUMBER"));
      }
      if (probeNatDetails.size() > 0)
      {
        return probeNatDetails.get("PRIMARY");
      }
      return null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (rs != null) {
        try
        {
          rs.close();
        }
        catch (SQLException e1)
        {
          e1.printStackTrace();
        }
      }
    }
    return null;
  }
 
  
/**
 * Needs a "name" key (otherwise NullPointerException) and removes it from the caller's Properties.
 * Returns the region's properties, or null if no region has that name. Stored properties are
 * replaced only when propComparisonForUpdate reports a change.
 */
public synchronized Properties updateRegionalServer(Properties rsProp) throws Exception{
  String name = rsProp.remove("name").toString();
  if(tapi == null){
      tapi = (TopoAPI)getAPI("TopoAPI");
  }
  ManagedObject regionMO = tapi.getByName(name);
  if( regionMO != null){
      RegionalServerInfo regionalObj =  (RegionalServerInfo) regionMO;
      regionalObj.setName(name);
      regionalObj.setType("Region");
      regionalObj.setDisplayName(name);
      regionalObj.setWebNMS(name);
    if(propComparisonForUpdate(rsProp,regionMO.getProperties())) {
      regionalObj.setProperties(rsProp);
      tapi.updateObject(regionalObj, false , false);
    }
      return  regionalObj.getProperties();
  }
  return null;
}

  /**
   * Port and probe ID are parsed before any SQL runs, so a missing or non-numeric value returns
   * false with nothing changed. The update matches on mode and ID and rewrites them with the same
   * values. An update that matches no rows still returns true.
   */
  public synchronized boolean updateProbeNATSettings(Properties probeNatProps)
  {
    try
    {
      long natPort = Long.parseLong(probeNatProps.getProperty("natPort"));
      long probeID = Long.parseLong(probeNatProps.getProperty("probeID"));
      PreparedStatement updateStmt = NmsUtil.relapi.getPreparedStatement("Update FailOverDetails set HOSTNAME=?,PROTOCOL = ?,PORTNUMBER = ?,SERVERMODE=?,ID=? where SERVERMODE = ? and ID = ?");
      updateStmt.setString(1, probeNatProps.getProperty("natName"));
      updateStmt.setString(2, probeNatProps.getProperty("natProtocol"));
      updateStmt.setLong(3, natPort);
      updateStmt.setString(4, probeNatProps.getProperty("serverMode"));
      updateStmt.setLong(5, probeID);
      updateStmt.setString(6, probeNatProps.getProperty("serverMode"));
      updateStmt.setLong(7, probeID);
      updateStmt.executeUpdate();
      // Only the PRIMARY mode's NAT values are copied to the topology object. That call needs a
      // "name" key and removes it from probeNatProps.
      if ("PRIMARY".equals(probeNatProps.getProperty("serverMode"))) {
        updateRegionalServer(probeNatProps);
      }
      return true;
    }
    catch (Exception e1)
    {
      DistributedLogManager.DISTERR.fail("Exception while updating ProbeNAT settings : " + probeNatProps, e1);
      e1.printStackTrace();
    }
    return false;
  }

/**
 * Maps each Region topology object's name to its properties. On error, the entries collected so
 * far are returned, possibly none.
 */
public Hashtable getRegionalServerInfo(){
  Hashtable toReturn = new Hashtable();
  try{
    if(tapi == null){
        tapi = (TopoAPI)getAPI("TopoAPI");
    }
    Properties criteria = new Properties();
    criteria.put("type", "Region");
    Vector allrsInfo = tapi.getObjects("RegionalServerInfo", criteria);
       int size = allrsInfo.size();
        for(int i =0 ; i<size ;i++){
            RegionalServerInfo rsInfo = (RegionalServerInfo) allrsInfo.elementAt(i);
            toReturn.put(rsInfo.getName(), rsInfo.getProperties());
        }
  }catch(Exception e){
      e.printStackTrace();
  }
  return toReturn;
    
}

  /**
   * Joins ProbeNATSettings to the Region ManagedObject with the same PROBEID and reads the first
   * match. "name" and "probeName" carry the same value. When nothing matches, or the query fails,
   * an empty Properties is returned, never null.
   */
  public Properties getRegionalServerInfo(String probeID, String serverMode)
  {
    Properties probeDetails = null;
    ResultSet rs = null;
    
    String query = "select mo.NAME, mo.STATUS , probe.ID , probe.PROBENATNAME ,probe.PROBENATPORT  ,probe.PROBENATPROTOCOL ,probe.SERVERMODE , probe.STATUS  as pstatus, probe.PROBEID from  ProbeNATSettings probe INNER JOIN  ManagedObject mo   ON probe.PROBEID=? AND mo.TYPE='Region' AND  probe.PROBEID=mo.PROBEID AND probe.SERVERMODE=?";
    try
    {
      PreparedStatement selectStmt = NmsUtil.relapi.getPreparedStatement(query);
      // probeID arrives as text, so null or "null" binds SQL NULL, which matches no row.
      setLongParameter(selectStmt, 1, probeID);
      selectStmt.setString(2, serverMode);
      rs = NmsUtil.relapi.executeQuery(selectStmt);
      if (rs.next()) {
          probeDetails = new Properties();
          String probeName = rs.getString("NAME");
          probeDetails.put("name", probeName);
          probeDetails.put("probeName", probeName);
          probeDetails.put("natName", rs.getString("PROBENATNAME"));
          probeDetails.put("natPort", rs.getString("PROBENATPORT"));
          probeDetails.put("natProtocol", rs.getString("PROBENATPROTOCOL"));
          probeDetails.put("serverMode", rs.getString("SERVERMODE"));
          probeDetails.put("serverStatus", rs.getString("pstatus"));
          probeDetails.put("probeID", rs.getString("PROBEID"));
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    } finally {
      try{if(rs!=null)rs.close();}catch(Exception exp){//do nothing
      }
    }
    if (probeDetails == null) {
      probeDetails = new Properties();
    }
    return probeDetails;
  }
  
  /**
   * Loads every region on each call, then returns the one named, or null when it is absent.
   */
  public Properties getRegionalServerInfo(String rsName){
      
    Hashtable allrsProps = getRegionalServerInfo();
    return (Properties)allrsProps.get(rsName);
  }
  
  /**
   * Reads the region's probeID and siteID, removes the site's ".netmap" map, the customer rows
   * keyed by the site ID and the region's probe poller, and returns the probe ID. A missing region
   * or unparsable ID is printed and the method returns 0, or the probe ID if only siteID failed.
   */
  private long deleteCustomerInfo(String probeName) { 
    long probeId=0;
      try {
          Properties probeProperties = getRegionalServerInfo(probeName);
          probeId =  Long.parseLong(probeProperties.getProperty("probeID"));
          long siteId = Long.parseLong(probeProperties.getProperty("siteID"));
          Vector v = new Vector();
          v.add(String.valueOf(siteId));
          deleteNetworkMaps(v);
          deleteCustomerDetails("CustomerInfo", siteId);
          deleteCustomerDetails("CustomerToRegionalServerMap", siteId);
          deleteProbePoller(probeName);
      }catch(Exception ex) {
          ex.printStackTrace();
          System.err.println("Unable To delete SiteMap/SiteInfo/ProbePoller Associated with Region : "+probeName);
      }
      return probeId;
  }

  /**
   * Deletes every row in the table whose CUSTOMERID equals siteId, so in
   * CustomerToRegionalServerMap all mappings for that customer go, not just this region's.
   * Failures are printed only.
   */
  private void deleteCustomerDetails(String tableName, long siteId) {
    Criteria condition = new Criteria(new Column(tableName, "CUSTOMERID"), siteId, QueryConstants.EQUAL);
    try {
      DataAccess.delete(condition);
    } catch (Exception e) {
      System.err.println("Unable to Delete SiteInfo from " + tableName);
      e.printStackTrace();
    }
  }

  private void deleteProbePoller(String probeName) {
    PollAPI pollAPI = (PollAPI) getAPI("PollAPI");
    // Key format: poll name, probe name lowercased, OID, separated by tabs. It matches the values
    // addProbeDetails assigns.
    String pollKey = "Probe Tester\t" + probeName.toLowerCase() + "\t" + "2.2.1.16";
    try {
      pollAPI.removePoll(pollKey);
    } catch (Exception e) {
      System.err.println("Unable to Delete ProbePoller for " + probeName);
      e.printStackTrace();
    }
  }

}
