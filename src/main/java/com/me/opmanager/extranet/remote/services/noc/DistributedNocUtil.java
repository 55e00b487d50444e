/*
 * Provides a lazily created singleton for central-database lookups about regional servers, managed
 * objects and customers. It also creates and removes authorization entries for customer tree
 * nodes. The constructor registers five queries with the connection pool and keeps their ids. Each
 * lookup fetches a statement wrapper by id, binds the parameter, reads the first row and returns
 * the wrapper in finally. On failure the error is printed and a default is returned: null, 0 or an
 * empty collection. The update-time methods work on RegionalServerInfo objects through TopoAPI
 * instead of SQL.
 */
package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.security.authorization.AuthorizationAdmin;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.common.model.RegionalServerInfo;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

public class DistributedNocUtil {

    private ConnectionPool pool = null;
    /**
     * Each id stays -1 until its query is registered. If the constructor throws partway through,
     * the ids after the failing step keep -1.
     */
    private int idToGetRegionName = -1;
    private int idToGetIpAddress = -1;
    private int idToGetAllRegions = -1;
    private int idToGetCustomerID = -1;
    private int idToGetTimeDiff = -1;

    public DistributedNocUtil() {
        try {
            pool = NmsWrapperUtil.getConnectionPool();
            // Finds the region of a managed object by matching its PROBEID to the regional
            // server's STARTID.
            String query = "select RegionalServerInfo.NAME from RegionalServerInfo,ManagedObject where ManagedObject.PROBEID=RegionalServerInfo.STARTID and ManagedObject.NAME = ?";
            idToGetRegionName = pool.getPreparedStatementID(query);
            query = "select IPADDRESS from TopoObject where NAME = ?";
            idToGetIpAddress = pool.getPreparedStatementID(query);
            query = "select NAME from RegionalServerInfo";
            idToGetAllRegions = pool.getPreparedStatementID(query);
            query = "select CUSTOMERID from CustomerInfo where CUSTOMERNAME = ?";
            idToGetCustomerID = pool.getPreparedStatementID(query);
            query = "select TIMEDIFF from RegionalServerInfo where NAME = ?";
            idToGetTimeDiff = pool.getPreparedStatementID(query);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    private static DistributedNocUtil handle = null;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized DistributedNocUtil getInstance() {
        if (handle == null) {
            handle = new DistributedNocUtil();
        }
        return handle;
    }

    /**
     * Returns the IPADDRESS of the first TopoObject row with this name. Returns null when there is
     * no row or the query fails.
     */
    public String getIpAddressForMOName(String moName) {
        String ipAddress = null;
        ResultSet rs = null;
        PreparedStatementWrapper wrapper = null;
        try {
            wrapper = pool.fetchPreparedStatement(idToGetIpAddress);
            PreparedStatement stmtToGetIpAddress = wrapper.getPreparedStatement();
            stmtToGetIpAddress.setString(1, moName);
            rs = stmtToGetIpAddress.executeQuery();
            if (rs.next()) {
                ipAddress = rs.getString("IPADDRESS");
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
            // The wrapper is returned in finally, so the pool gets it back even when the query
            // throws.
            pool.returnPreparedStatement(wrapper);
        }
        return ipAddress;
    }

    /**
     * Returns the NAME of the first regional server linked to the managed object, or null when
     * none matches.
     */
    public String getRegionName(String moName) {
        String regionName = null;
        ResultSet rs = null;
        PreparedStatementWrapper wrapper = null;
        try {
            wrapper = pool.fetchPreparedStatement(idToGetRegionName);
            PreparedStatement stmtToGetRegionName = wrapper.getPreparedStatement();
            stmtToGetRegionName.setString(1, moName);
            rs = stmtToGetRegionName.executeQuery();
            if (rs.next()) {
                regionName = rs.getString(1);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
            pool.returnPreparedStatement(wrapper);
        }
        return regionName;
    }

    /**
     * Checks the object out, sets its last update time and writes it back. Synchronized, so calls
     * on this instance update one at a time. If the object is not a RegionalServerInfo, the cast
     * throws and the error is printed.
     */
    public synchronized void setUpdateTime(String regionID, long time) {
        try {
            TopoAPI api = NmsWrapperUtil.getTopoAPI();
            ManagedObject obj = api.checkOut(regionID);
            if (obj != null) {
                RegionalServerInfo regionalServerObj = (RegionalServerInfo) obj;
                regionalServerObj.setLastUpdateTime(time);
                api.updateObject(regionalServerObj, false, true);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Reads with getByName, without a checkout. Returns 0 when no object has that name or the read
     * fails.
     */
    public long getUpdateTime(String regionID) {
        long updateTime = 0;
        try {
            TopoAPI api = NmsWrapperUtil.getTopoAPI();
            ManagedObject obj = api.getByName(regionID);
            if (obj != null) {
                updateTime = ((RegionalServerInfo) obj).getLastUpdateTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return updateTime;
    }

    /**
     * Unlike the other lookups, this one checks rs and wrapper for null before cleanup. Returns 0
     * when the region has no row.
     */
    public long getTimeDiff(String regionID) {
        long timediff = 0;
        ResultSet rs = null;
        PreparedStatementWrapper wrapper = null;
        try {
            wrapper = pool.fetchPreparedStatement(idToGetTimeDiff);
            PreparedStatement stmtToGetTimeDiff = wrapper.getPreparedStatement();
            stmtToGetTimeDiff.setString(1, regionID);
            rs = stmtToGetTimeDiff.executeQuery();
            if (rs.next()) {
                timediff = rs.getLong("TIMEDIFF");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            if (wrapper != null) {
                pool.returnPreparedStatement(wrapper);
            }
        }

        return timediff;
    }

    /**
     * Builds names from nodeName; for "East" they are "East Operation", "East_View",
     * "East_Users_View" and "East Users". The node's operation is added under "Customer Management
     * Operation" and given to the users view.
     */
    public void authorizeNode(String nodeName, String parentNode, boolean isParentNode) {
        try {
            AuthorizationAdmin authAdmin
                    = (AuthorizationAdmin) NmsUtil.getAPI("NmsAuthAdminAPI");
            String operation = nodeName + " Operation";
            String adminView = nodeName + "_View";
            String usersView = nodeName + "_Users_View";
            String usersGroup = nodeName + " Users";
            authAdmin.addOperation(operation, "Customer Management Operation");
            // A parent node also gets Maps, Events and Alerts sub-operations under its own
            // operation. Its users view and admin view get the customer-wide operations.
            if (isParentNode) {
                authAdmin.addOperation(nodeName + " Maps", operation);
                authAdmin.addOperation(nodeName + " Events", operation);
                authAdmin.addOperation(nodeName + " Alerts", operation);
                authAdmin.assignOperationToView("Customers Node Operation", usersView);
                authAdmin.assignOperationToView("Customer Administration", adminView);
            }
            authAdmin.assignOperationToView(operation, usersView);

            // The admin view gets this fixed set of thirteen operations.
            Vector operationVec = new Vector();
            operationVec.addElement("Administrative Operation");
            operationVec.addElement("Events");
            operationVec.addElement("Topology");
            operationVec.addElement("Policy");
            operationVec.addElement("Trap Parsers And Filters");
            operationVec.addElement("Alerts");
            operationVec.addElement("Configuration");
            operationVec.addElement("Maps");
            operationVec.addElement("Polling Units");
            operationVec.addElement("Polling Object");
            operationVec.addElement("Threshold Object");
            operationVec.addElement("Poll Filters");
            operationVec.addElement("Provisioning");
            
            authAdmin.assignOperationToView(operationVec, adminView);
            authAdmin.assignOperationToView("Security Administration", adminView, true);
            // The group named after the node gets both views, while the users group gets only the
            // users view.
            authAdmin.assignViewToGroup(nodeName, adminView);
            authAdmin.assignViewToGroup(nodeName, usersView);
            authAdmin.assignViewToGroup(usersGroup, usersView);
            String domainName = "";
            // Creates a user named after the node in the empty domain, with a fresh random UUID
            // string as the third argument, and puts it in the node's users group.
            authAdmin.createUser(nodeName, domainName, UUID.randomUUID().toString());
            authAdmin.assignUserToGroup(nodeName, domainName, usersGroup);
            // Runs only for a child node, that is, when a non-empty parent name is given.
            if (parentNode != null && !parentNode.equals("")) {
                // Parent nodes already got "Customers Node Operation" above, so here it is added
                // only for non-parent nodes.
                if (!isParentNode) {
                    authAdmin.assignOperationToView("Customers Node Operation", usersView);
                }
                authAdmin.assignOperationToView(parentNode + " Operation", usersView);
                // The parent's Maps, Events and Alerts operations are passed as one list with the
                // true flag.
                Vector operationsToExclude = new Vector();
                operationsToExclude.addElement(parentNode + " Maps");
                operationsToExclude.addElement(parentNode + " Events");
                operationsToExclude.addElement(parentNode + " Alerts");
                authAdmin.assignOperationToView(operationsToExclude, usersView, true);
                // The parent's user joins both the node group and the node's users group, and the
                // parent's users group gets the node's users view.
                authAdmin.assignUserToGroup(parentNode, domainName, nodeName);
                authAdmin.assignUserToGroup(parentNode, domainName, usersGroup);
                authAdmin.assignViewToGroup(parentNode + " Users", usersView);
            }
        } catch (Exception e) {
            // Any exception stops the remaining steps, and the steps already done stay in place.
            DistributedLogManager.DISTERR.fail("Exception while authorizing tree node " + nodeName, e);
        }
    }

    /**
     * Clears the node group and its users group with removeGroup, then removes the node's user and
     * its operation. Errors are printed, and any later steps are skipped.
     */
    public void removeAuthorizationForNode(String nodeName) {
        try {
            AuthorizationAdmin authAdmin
                    = (AuthorizationAdmin) NmsUtil.getAPI("NmsAuthAdminAPI");
            String operation = nodeName + " Operation";
            String usersGroup = nodeName + " Users";
            removeGroup(nodeName, authAdmin);
            removeGroup(usersGroup, authAdmin);
            authAdmin.removeUser(nodeName, "NULL", true);
            authAdmin.removeOperation(operation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the base removal first, then detaches the node's users view from the parent's users
     * group.
     */
    public void removeAuthorizationForNode(String nodeName, String parent) {
        removeAuthorizationForNode(nodeName);
        AuthorizationAdmin authAdmin = null;
        try {
            authAdmin = (AuthorizationAdmin) NmsUtil.getAPI("NmsAuthAdminAPI");
            String usersView = nodeName + "_Users_View";
            authAdmin.removeViewFromGroup(parent + " Users", usersView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every user from the group first. Then, for each of its views, it removes every
     * operation and detaches the view from the group. An exception ends the whole cleanup at that
     * point.
     */
    private void removeGroup(String groupName, AuthorizationAdmin authAdmin) {
        try {
            Vector users = authAdmin.getUsers(groupName);
            Vector views = authAdmin.getAllViewNames(groupName);
            String domainName = "";
            for (int j = 0, usersSize = users.size(); j < usersSize; j++) {
                authAdmin.removeUserFromGroup((String) users.elementAt(j), domainName, groupName);
            }
            for (int i = 0, size = views.size(); i < size; i++) {
                String viewName = (String) views.elementAt(i);
                Hashtable operations = authAdmin.getOperationsForViewInHash(viewName);
                Enumeration en = operations.keys();
                while (en.hasMoreElements()) {
                    authAdmin.removeOperationFromView((String) en.nextElement(), viewName);
                }
                authAdmin.removeViewFromGroup(groupName, viewName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every regional server name in query order, or an empty Vector when there are none or
     * the query fails.
     */
    public Vector getAllRegions() {
        Vector regions = new Vector();
        ResultSet rs = null;
        PreparedStatementWrapper wrapper = null;
        try {
            wrapper = pool.fetchPreparedStatement(idToGetAllRegions);
            PreparedStatement stmtToGetRegions = wrapper.getPreparedStatement();
            rs = stmtToGetRegions.executeQuery();
            while (rs.next()) {
                regions.addElement(rs.getString(1));
            }
        } catch (Exception ex) {
            System.err.println("Unable To get Regions from Central DB." + "Exception is as follows ");
            ex.printStackTrace();
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
            pool.returnPreparedStatement(wrapper);
        }
        return regions;
    }

    /**
     * Runs a plain query through a local pool, not a registered statement id. Keys are the
     * customer ids boxed as Long and values are the names, so a repeated id keeps only the last
     * name. Returns an empty table on failure.
     */
    public Hashtable getAllCustomersFromDB() {
        Hashtable customerTable = new Hashtable();
        String customerName = "";
        Long customerID = new Long(0);
        String query = "select CUSTOMERID , CUSTOMERNAME from CustomerInfo";
        ConnectionPool pool = NmsWrapperUtil.getConnectionPool();
        ResultSet rs = null;
        try {
            rs = pool.executeQueryStmt(query);
            while (rs.next()) {
                customerID = rs.getLong(1);
                customerName = rs.getString(2);
                customerTable.put(customerID, customerName);
            }
        } catch (Exception ex) {
            System.err.println("Exception occured in getAllCustomersFromDB " + ex.getMessage());
        } finally {
            try {
                rs.close();
            } catch (Exception ex) {
            }
        }
        System.out.println("Customer Vector : " + customerTable);
        return customerTable;
    }

    /**
     * Returns 0 when the name is not found or the query fails, so the caller cannot tell that
     * apart from a stored id of 0.
     */
    public Long getCustomerID(String customerName) {
        Long custID = new Long(0);
        ResultSet rs = null;
        PreparedStatementWrapper wrapper = null;
        try {
            wrapper = pool.fetchPreparedStatement(idToGetCustomerID);
            PreparedStatement stmtToGetCustomerID = wrapper.getPreparedStatement();
            stmtToGetCustomerID.setString(1, customerName);
            System.out.println("stmtToGetRegions : " + stmtToGetCustomerID);
            rs = stmtToGetCustomerID.executeQuery();
            if (rs.next()) {
                custID = Long.valueOf(rs.getLong("CUSTOMERID"));
            }
        } catch (Exception ex) {
            System.err.println("Unable To get Regions from Central DB." + "Exception is as follows ");
            ex.printStackTrace();
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
            pool.returnPreparedStatement(wrapper);
        }
        return custID;
    }
}
