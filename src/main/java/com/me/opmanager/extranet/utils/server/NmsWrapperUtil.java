/*
 * Gathers static helpers for server code that runs inside the NMS framework. Lookups such as
 * getAPI, getUserStorageAPI and registerWithTopoAPI poll every 200 ms until the framework has
 * published the requested object, so during startup they block rather than fail. Process-wide
 * state lives in static fields: cached APIs, the severity info, prepared-statement ids held in the
 * relational connection pool, and mode flags and probe settings. On server role 1, those setters
 * also write to the ManagedObject table and send to the region probes. The remaining methods read
 * the database, parse a properties file and normalise SMB paths.
 */
package com.me.opmanager.extranet.utils.server;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.severity.SeverityAPI;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.store.UserStorageAPI;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoActionListener;
import com.adventnet.nms.topodb.TopoObserver;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.RunProcessInterface;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class NmsWrapperUtil {

    /**
     * Cached after the first non-null lookup, so later calls skip the polling loop.
     */
    private static UserStorageAPI storeApi = null;
    /**
     * Set only after each run-process module reports initialized, so later waits return at once.
     */
    private static boolean nms_started = false;

    /**
     * Filled lazily by getSeverityInfo, and stays null for as long as creation keeps failing.
     */
    public static SeverityInfo sevInfo = null;
    /**
     * Prepared-statement ids registered with the relational pool; -1 means not yet registered, and
     * first use then registers the query.
     */
    private static int idToQueryEvent = -1;
    private static int idToQueryAlert = -1;
    private static int idToQueryMaxEventTime = -1;  

    private static boolean initialized = false;
    /**
     * Defaults returned by getIdleTimeValues until a positive argument rewrites the array in
     * place.
     */
    private static int[] idleTimeValues = {600, 1200, 1800, 2400};

    /**
     * If the lookup or getInstance throws, the exception is swallowed and null is returned, so the
     * next call tries again.
     */
    public static SeverityInfo getSeverityInfo() {
        if (sevInfo == null) {
            SeverityAPI sevAPI = (SeverityAPI) NmsUtil.getAPI("SeverityAPI");
            try {
                sevInfo = sevAPI.getInstance();
            } catch (Exception e) {

            }
        }
        return sevInfo;
    }

    /**
     * Blocks the caller and polls every 50 ms, first until the framework's started flag is set and
     * then until each registered run-process module is initialized. Interrupts are ignored, so the
     * call only returns once everything is ready.
     */
    public static void waitTillWebNMSModulesAreStarted() {
        if (nms_started) {
            return;
        }
        while (!NmsUtil.webNMSModulesStarted) {
            try {
                Thread.sleep(50);
            } catch (Exception ex) {

            }
        }
        Enumeration e = NmsUtil.runProcessModules.elements();

        while (e.hasMoreElements()) {
            RunProcessInterface rpi = (RunProcessInterface) e.nextElement();

            while (!rpi.isInitialized()) {
                try {
                    Thread.sleep(50);
                } catch (Exception exp) {
                }
            }
        }
        nms_started = true;
    }

    public static boolean isServerInitialized() {
        return initialized;
    }

    public static void setIsServerInitialized(boolean init) {
        initialized = init;
    }

    /**
     * Returns the framework's static topology database as it stands, which may still be null;
     * registerWithTopoAPI waits for it to appear.
     */
    public static TopoAPI getTopoAPI() {
        return DBServer.topodb;
    }

    /**
     * Polls every 200 ms until the framework returns the API, then caches it. The result is never
     * null, but the call can block without limit during startup.
     */
    public static UserStorageAPI getUserStorageAPI() {
        if (storeApi == null) {
            while ((storeApi = (UserStorageAPI) NmsUtil.getAPI("UserStorageAPI")) == null) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                }
            }
        }

        return storeApi;
    }

    /**
     * Waits for the topology API as described for getTopoAPI, then registers the observer; any
     * exception from register is swallowed.
     */
    public static void registerWithTopoAPI(TopoObserver arg) {

        TopoAPI topoAPI = null;
        while ((topoAPI = getTopoAPI()) == null) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
            }
        }
        try {
            topoAPI.register(arg);
        } catch (Exception ex) {
        }
    }

    /**
     * Same wait-then-register sequence, using the register overload for a TopoActionListener.
     */
    public static void registerWithTopoAPI(TopoActionListener arg) {

        TopoAPI topoAPI = null;
        while ((topoAPI = getTopoAPI()) == null) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
            }
        }
        try {
            topoAPI.register(arg);
        } catch (Exception ex) {
        }
    }

    /**
     * Generic form of the blocking lookup: the returned object is never null, and the caller casts
     * it to the type registered under clsName.
     */
    public static Object getAPI(String clsName) {
        Object api = null;
        while ((api = NmsUtil.getAPI(clsName)) == null) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ie) {
            }
        }
        return api;
    }
    /**
     * Flag written only through setDistributed and read only through isDistributed.
     */
    private static boolean distributed = false;

    public static boolean isDistributed() {
        return distributed;
    }

    public static void setDistributed(boolean dist) {
        distributed = dist;
    }

    /**
     * Pool from ConnectionPool.getInstance; getContainersOfNetwork takes connections from it,
     * while getSeverityForEntity uses the relational API's pool instead.
     */
    public static ConnectionPool getConnectionPool() {
        return ConnectionPool.getInstance();
    }

    /**
     * Returns the SEVERITY of the first Alert row whose ENTITY equals the argument, or -1 when no
     * row matches or any step fails. The statement is borrowed from the pool by id, registered on
     * the first call, and handed back in finally.
     */
    public static int getSeverityForEntity(String entity) {
        int severity = -1;
        ResultSet rs = null;
        ConnectionPool pool = NmsUtil.relapi.getConnectionPool();
        PreparedStatementWrapper wrapper = null;
        try {
            if (idToQueryAlert == -1) {
                prepareAlertQueryStatement();
            }
            wrapper = pool.fetchPreparedStatement(idToQueryAlert);

            PreparedStatement stmt = wrapper.getPreparedStatement();
            stmt.setString(1, entity);
            rs = stmt.executeQuery();
            if (rs.next()) {
                severity = rs.getInt("SEVERITY");

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
            }
            pool.returnPreparedStatement(wrapper);
        }
        return severity;
    }

    /**
     * Registers the query text with the pool and keeps only the id it returns; statements are
     * later fetched by that id.
     */
    private static void prepareAlertQueryStatement() {
        String query = "select SEVERITY from Alert where "
                + "ENTITY = ?";
        idToQueryAlert = NmsUtil.relapi.getConnectionPool().getPreparedStatementID(query);
    }

    /**
     * Registers two Event queries, one for an entity's latest TTIME and one for the severity at a
     * given entity and time, and stores both ids.
     */
    private static void prepareEventQueryStatement() {
        String maxTimeQuery = "select MAX(TTIME) from Event where "
                + "ENTITY = ? ";

        idToQueryMaxEventTime = NmsUtil.relapi.getConnectionPool().getPreparedStatementID(maxTimeQuery);

        String query = "select SEVERITY from Event where "
                + "ENTITY = ? and TTIME = ?";
        idToQueryEvent = NmsUtil.relapi.getConnectionPool().getPreparedStatementID(query);
    }

    /**
     * Lists the PARENTNODE of each IP address in the given network whose parent managed object is
     * a container. Column names go through RelationalUtil.getAlias so they match the mapped
     * schema. The query has no DISTINCT, so a container with several addresses in the network
     * appears once per address. Errors are swallowed, and any rows read so far are returned.
     */
    public static Vector getContainersOfNetwork(String network) {


        String sqlString = "select " + RelationalUtil.getAlias("PARENTNODE") + " from IpAddress, ManagedObject where "
                + "IpAddress." + RelationalUtil.getAlias("PARENTNODE") + " = ManagedObject." + RelationalUtil.getAlias("NAME") + " and "
                + "ManagedObject." + RelationalUtil.getAlias("ISCONTAINER") + " ='true' and IpAddress." + RelationalUtil.getAlias("PARENTNET") + " = ?;";


        Vector containers = new Vector();
        ResultSet resultSet = null;
        PreparedStatement stmt = null;
        Connection con = null;
        try {
            con = getConnectionPool().getConnection();
            stmt = con.prepareStatement(sqlString);
            stmt.setString(1, network);
            resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                containers.addElement(resultSet.getString(1));
            }
            resultSet.close();
            stmt.close();

        } catch (Exception e) {

        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }

                // When the reported database name contains solid or flowengine, the connection is
                // committed after the read if auto-commit is on; other databases skip this step.
                boolean isSolidDB = false;
                String dbProduct = PureServerUtils.getDatabaseName().trim().toLowerCase();
                if ((dbProduct.indexOf("solid") != -1) || (dbProduct.indexOf("flowengine") != -1)) {
                    isSolidDB = true;
                }
                if (isSolidDB && con.getAutoCommit()) {
                    con.commit();
                }
                if (stmt != null) {
                    stmt.close();
                }

            } catch (Exception e) {
            }

        }
        return containers;
    }

    /**
     * Rewrites the shared array as value times 1, 2, 3 and 4, so 300 gives 300, 600, 900 and 1200.
     * The static array itself is returned, so a non-positive value returns whatever the defaults
     * or the last positive call left. Changes a caller makes to the returned array are seen by
     * every later caller.
     */
    public static int[] getIdleTimeValues(int value) {
        if (value > 0) {
            int idleTimeLength = idleTimeValues.length;

            for (int i = 0; i < idleTimeLength; i++) {
                idleTimeValues[i] = value + (value * i);
            }
        }

        return idleTimeValues;
    }
    /**
     * Flag stored by setIsDMS; no logic in this class depends on it.
     */
    private static boolean isDMS = false;

    public static void setIsDMS(boolean DMS) {
        isDMS = DMS;
    }

    public static boolean isDMS() {
        return isDMS;
    }

    /**
     * Scans rootDir/html/About.properties line by line, skipping comments and blank lines, and
     * splits each line at its first space or, if there is none, its first tab. The key
     * BUILD_NUMBER matches in any case. Its trimmed value is kept unless it is empty or NULL, and
     * a later match overwrites an earlier one. For "BUILD_NUMBER 1234" the result is 1234; with no
     * match or on an IO error it is null.
     */
    public static String getBuildNumber() {
        String buildNumber = null;
        String file = PureUtils.rootDir + "/html/About.properties";
        try {
            File txtfile = new File(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(txtfile)));
            String s = null;
            while ((s = reader.readLine()) != null) {
                if (s.startsWith("#") || s.trim().equals("")) {
                    continue;
                }
                int space = s.indexOf(" ");

                if (space == -1) {
                    space = s.indexOf("\t");
                }
                if (space == -1) {
                    continue;
                }
                String parameter = s.substring(0, space);
                String value = s.substring(space).trim();

                if (value != null && !value.equalsIgnoreCase("") && !value.equalsIgnoreCase("NULL")) {
                    if (parameter.equalsIgnoreCase("BUILD_NUMBER")) {
                        buildNumber = value;
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buildNumber;
    }

    public static String smbFileFormat(String fileName) {
        if (fileName.startsWith("smb:\\")) {
            fileName = fileName.replace('\\', '/');
            fileName = fileName.replace("smb:/", "smb://");
        } else {
            fileName = fileName.replace('\\', '/');
        }
        return fileName;
    }

    public static String smbFileFormatForDirectory(String dirName) {
        if (dirName.startsWith("smb:\\")) {
            dirName = dirName.replace('\\', '/');
            dirName = dirName.replace("smb:/", "smb://");
            dirName = dirName.endsWith("/") ? dirName : dirName + "/";
        } else {
            dirName = dirName.replace('\\', '/');
            dirName = dirName.endsWith("/") ? dirName : dirName + "/";
        }
        return dirName;
    }

    /**
     * Example: 25000000123 / 10^10 = 2, so the result is 20000000001.
     */
    public static long getProbeIDForUID(long id) {
        // first ID of the 10^10 block the given UID belongs to
        return ((id / 10000000000l) * 10000000000l + 1l);

    }

    /**
     * Server roles 1 and 2 use STATE_FOLDER_PATH from the framework parameters when it is set.
     * Every other role, a missing parameter or an exception falls back to rootDir with state
     * appended directly, with no separator inserted.
     */
    public static String getStateFolderPath() {
        try {
            switch (NmsUtil.getServerRole()) {
                case 1:
                case 2:
                {
                    String stateFolderPath = NmsUtil.getParameter("STATE_FOLDER_PATH");
                    if (stateFolderPath != null) {
                        return stateFolderPath;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return PureUtils.rootDir + "state";
    }

    /**
     * Primary mode means conf/primaryserver.properties is absent under rootDir. If the file is
     * present the result is false, and an exception while checking gives true.
     */
    public static boolean isInPrimaryMode() {
        try {
            File primaryConfFile = new File(PureUtils.rootDir + "conf" + File.separator + "primaryserver.properties");

            if (!primaryConfFile.exists()) {
                return true;
            } else {
                return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * For the region named probeName, first switches every ACTIVE FailOverDetails row to SHUTDOWN,
     * matched by its SERVERMODE. It then marks the row whose SERVERMODE equals serverRole as
     * ACTIVE, so that mode ends up active even if it already was. Any exception gives false;
     * otherwise the result is true.
     */
    public static boolean updateProbeNATSettings(String probeName, String serverRole) {
        ResultSet rs = null;
        try {
            PreparedStatement activeStmt = NmsUtil.relapi.getPreparedStatement("SELECT * from FailOverDetails where ID=(SELECT mo.MOID  from RegionalServerInfo reg INNER JOIN ManagedObject mo ON mo.TYPE='Region' AND mo.NAME =? AND mo.NAME=reg.NAME) AND STATUS='ACTIVE'");
            activeStmt.setString(1, probeName);
            rs = NmsUtil.relapi.executeQuery(activeStmt);
            while (rs.next()) {
                PreparedStatement shutdownStmt = NmsUtil.relapi.getPreparedStatement("UPDATE FailOverDetails SET STATUS='SHUTDOWN' where ID=(Select Moid from ManagedObject where type='Region' and name=?) and SERVERMODE=?");
                shutdownStmt.setString(1, probeName);
                shutdownStmt.setString(2, rs.getString("SERVERMODE"));
                shutdownStmt.executeUpdate();
            }
            String sqlQry = "UPDATE FailOverDetails SET STATUS='ACTIVE' where ID=(SELECT mo.MOID  from RegionalServerInfo reg INNER JOIN ManagedObject mo ON mo.TYPE='Region' AND mo.NAME =? AND mo.NAME=reg.NAME) AND SERVERMODE=?";
            PreparedStatement updateStmt = NmsUtil.relapi.getPreparedStatement(sqlQry);
            updateStmt.setString(1, probeName);
            updateStmt.setString(2, serverRole);
            updateStmt.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
        return true;
    }
    /**
     * In-memory failure threshold; defaults to 1 until setFailureThreshold runs.
     */
    private static int consecutiveFailure = 1;

    public static int getFailureThreshold() {
        return consecutiveFailure;
    }

    /**
     * Always updates the in-memory value. On server role 1 it also reads the stored
     * FAILURETHRESHOLD through getPreviousValue and rewrites it on all Region objects only when
     * the stored value is nonzero and different. A stored 0 means no row or a read error, so
     * nothing is written. Example: stored 3 and new 5 updates the table; stored 5 and new 5 does
     * not.
     */
    public static void setFailureThreshold(int failureCnt) {
        consecutiveFailure = failureCnt;
        if (1 == NmsUtil.getServerRole()) {
            int prevThreshold = getPreviousValue("mo.FAILURETHRESHOLD");
            if (prevThreshold != 0 && prevThreshold != consecutiveFailure) {
                try {
                    NmsUtil.relapi.execute("UPDATE ManagedObject SET FAILURETHRESHOLD=" + failureCnt + " WHERE TYPE='Region'");
                } catch (Exception ex) {
                }
            }
        }
    }
    /**
     * Probe status update interval, default 60; this is the value sendToAllProbes writes and
     * sends.
     */
    private static int probeStatusUpdateInterval = 60;

    public static int getProbeStatusUpdateInterval() {
        return probeStatusUpdateInterval;
    }

    /**
     * Works like setFailureThreshold, but when the value differs from the stored POLLINTERVAL it
     * pushes the new value from a new thread. The caller therefore returns without waiting for the
     * database update or the per-probe sends.
     */
    public static void setProbeStatusUpdateInterval(int interval) {
        probeStatusUpdateInterval = interval;
        if (1 == NmsUtil.getServerRole()) {
            int previousInterval = getPreviousValue("mo.POLLINTERVAL");
            if (previousInterval != 0 && probeStatusUpdateInterval != previousInterval) {
                Thread updater = new Thread() {
                    @Override
                    public void run() {
                        sendToAllProbes();
                    }
                };
                updater.start();
            }
        }
    }

    /**
     * columnName is pasted into the select list, so it must name a column through the mo or rsi
     * alias. Returns the integer from the first joined row. It returns 0 when there is no row,
     * when the value is SQL NULL, or when the query fails, and the setters treat 0 as no stored
     * value.
     */
    public static int getPreviousValue(String columnName) {
        ResultSet rs = null;
        int value = 0;
        try {
            String query = "select " + columnName + " from ManagedObject mo INNER JOIN RegionalServerInfo rsi ON rsi.NAME=mo.NAME";
            rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(query));
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception ex) {
            DistributedLogManager.DISTOUT.log("[NmsWrapperUtil] Error while retriveing polling interval. " + ex.getMessage(), 3);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
        return value;
    }

    /**
     * Returns moID and siteID as strings for the Region object named probeName. If nothing matches
     * or the query fails, the Properties object comes back empty.
     */
    public static Properties getRegionIDProps(String probeName) {
        Properties p = new Properties();
        ResultSet rs = null;
        try {
            String query = "select MOID,SITEID from ManagedObject where TYPE = 'Region' and NAME = ?";
            PreparedStatement stmt = NmsUtil.relapi.getPreparedStatement(query);
            stmt.setString(1, probeName);
            rs = NmsUtil.relapi.executeQuery(stmt);
            if (rs.next()) {
                long moId = rs.getLong(1);
                long siteId = rs.getLong(2);
                p.setProperty("moID", moId + "");
                p.setProperty("siteID", siteId + "");
            }
        } catch (Exception ex) {
            DistributedLogManager.DISTOUT.log("[NmsWrapperUtil] Error while retriveing MO Props " + ex.getMessage(), 3);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
        return p;
    }

    /**
     * Writes the current interval to every Region object in the local table. It then sends each
     * region a request carrying an UPDATE of that region's own ManagedObject row plus the
     * interval. One map is reused and overwritten for each region before being wrapped in a
     * DataObject addressed to it. An exception stops the loop, so regions after a failed send
     * receive nothing.
     */
    private static void sendToAllProbes() {
        try {
            Vector probeNames = DistributedNocUtil.getInstance().getAllRegions();
            NmsUtil.relapi.execute("UPDATE ManagedObject SET POLLINTERVAL=" + getProbeStatusUpdateInterval() + " WHERE TYPE='Region'");
            Map request = new HashMap();
            request.put("requestType", LicenseQueryUtil.PROBE_STATUS_POLL_UPDATE);
            for (int i = 0; i < probeNames.size(); i++) {
                String probeName = (String) probeNames.get(i);
                // The probe name sits inside a quoted SQL literal, so its single quotes are
                // doubled first.
                String sqlQuery = "UPDATE ManagedObject SET POLLINTERVAL=" + getProbeStatusUpdateInterval() + " WHERE NAME='" + quoteSqlLiteral(probeName) + "'"; //No I18N
                request.put("query", sqlQuery);
                request.put("interval", NmsWrapperUtil.getProbeStatusUpdateInterval());
                DataObject dataObj = DataObjectUtil.getDataObject(request);
                dataObj.setRegionID(probeName);
                SPPNOCHandler.getInstance().sendDataToPeer(probeName, dataObj, 201, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Doubles each single quote so the text can sit inside a SQL string literal; for example, a'b
     * becomes a''b, and null stays null.
     */
    private static String quoteSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
