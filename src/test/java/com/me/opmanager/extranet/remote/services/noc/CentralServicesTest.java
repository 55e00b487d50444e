/*
 * Drives the central server in-process through one CentralTestServer, started once for the whole
 * class, so every test shares its database, files and singletons. Each test therefore uses its own
 * region, customer and probe names, and restores any global flag it changes. Background work is
 * checked by polling: waitFor retries a condition for about 20 seconds, and find reads a region's
 * queued data up to five times for a matching DataObject. Probes are simulated through
 * server.register, post, postArchive and get.
 */
package com.me.opmanager.extranet.remote.services.noc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.security.authorization.AuthorizationAdmin;
import com.me.opmanager.extranet.CentralTestServer;
import com.me.opmanager.extranet.remote.communication.di.noc.NOCMonitorsDataHandler;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.topo.server.noc.RegionalServerTester;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.extranet.utils.server.SharedFileImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jcifs.smb.SmbException;
import org.apache.crimson.tree.XmlDocument;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Central server jobs: archives, licence messages, region management, the status interval push,
 * the migration upload and the product information servlet.
 */
public class CentralServicesTest
{
    /**
     * Set once in startServer and read by every test and helper.
     */
    private static CentralTestServer server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = CentralTestServer.start();
        // the temporary root is private; server-side COPY reads the unzipped archives under it as
        // the database server's OS user
        server.root.setExecutable(true, false);
    }

    @Test
    public void archivesAreCopiedIntoTheirArchiveTable() throws Exception
    {
        // The archive table the MetaTable row below points to. Rows in a zip are tab-separated to
        // match its two columns.
        server.sql("CREATE TABLE Sample_1 (ID BIGINT, VAL VARCHAR(20))");
        // Maps lookup table Sample to Sample_1 for probe 0 from FROMTIME 1000 with ENDTIME -1. The
        // zips below name Sample with the times 2000 and 3000.
        server.sql("INSERT INTO MetaTable (ARCHIVETABLENAME, LOOKUPTABLENAME, FROMTIME, ENDTIME, PROBEID) VALUES ('Sample_1', 'Sample', 1000, -1, 0)");
        // The file name carries the table name and span. "arch1" is the probe the archive is
        // posted as.
        assertEquals(200, server.postArchive(zip(new File(server.root, "Sample,2000,3000.zip"), "1\tone\n2\ttwo\n"), "arch1"));
        File posted = new File(server.root, "state/archivedata/zip/arch1/Sample,2000,3000.zip");
        // The load is done only when both rows are in Sample_1 and the stored copy under the
        // probe's zip folder has been removed.
        waitFor(() -> "2".equals(server.query("select count(*) from Sample_1")) && !posted.exists());

        // a zip left from before the start is sent on, once, when the handler starts
        File left = new File(server.root, "state/archivedata/zip/arch2/Sample,4000,5000.zip");
        left.getParentFile().mkdirs();
        zip(left, "3\tthree\n");
        // Shutting the handler down and fetching it again starts a new instance. The second
        // getInstance must not resend the zip, which the disterr check at the end verifies.
        NOCMonitorsDataHandler.getInstance().shutDown();
        NOCMonitorsDataHandler.getInstance();
        NOCMonitorsDataHandler.getInstance();
        waitFor(() -> "1".equals(server.query("select count(*) from Sample_1 where VAL = 'three'")) && !left.exists());

        // no MetaTable row for the span: nothing is loaded, the zip is dropped with a log line
        server.postArchive(zip(new File(server.root, "Other,2000,3000.zip"), "9\tnine\n"), "arch1");
        // The "Other" zip has no MetaTable row. It is expected to be deleted, while Sample_1 keeps
        // its three rows.
        waitFor(() -> !new File(server.root, "state/archivedata/zip/arch1/Other,2000,3000.zip").exists());
        assertEquals("3", server.query("select count(*) from Sample_1"));
        String log = new String(Files.readAllBytes(new File(server.root, "logs/distout.txt").toPath()));
        assertTrue(log.contains("No Table present in the Metatable for the Timeframe"));

        // an archive that cannot be stored is an error to the probe, which keeps it and posts it again
        new File(server.root, "state/archivedata/zip/arch3").createNewFile();
        try
        {
            server.postArchive(zip(new File(server.root, "Sample,6000,7000.zip"), "4\tfour\n"), "arch3");
            fail("stored");
        }
        catch (IOException e)
        {
            // The failure reaches the caller as an IOException whose message carries the 500
            // status.
            assertTrue(e.getMessage(), e.getMessage().contains(" 500"));
        }
        // arch2's zip was not sent a second time
        Thread.sleep(2000);
        String err = new String(Files.readAllBytes(new File(server.root, "logs/disterr.txt").toPath()));
        assertFalse(err.contains("Problem while persisting archived data from Probe : arch2"));
    }

    @Test
    public void licenceIsPushedCountedAndExceedInfoQueued() throws Exception
    {
        // Two probes in contact, each with its own customer.
        server.register("lic1", false, "LicCust1");
        server.register("lic2", false, "LicCust2");
        // A last update time of 0 puts lic2 out of contact. The push is then expected to reach
        // lic1 only, and lic2 is recorded in LicenseUpdateDetails instead.
        SPPNOCHandler.getInstance().getSession("lic2").setLastUpdateTime(0, false);
        new File(server.root, "temp_license").mkdirs();
        Files.write(new File(server.root, "temp_license/License.xml").toPath(), "<License Devices=\"25\"/>".getBytes());

        assertTrue(LicenseQueryUtil.getInstance().sendLicenseFileToAllProbe("License.xml"));
        // Notification type 13 carries the pushed licence. Its first child is the License element
        // from temp_license.
        Element push = XmlParseUtil.getFirstChild(find("lic1", d -> d.getNotificationType() == 13).getElementData());
        assertEquals("true", push.getAttribute("isLicenseDownload"));
        assertEquals("25", XmlParseUtil.getFirstChild(push).getAttribute("Devices"));
        assertEquals("lic2", server.query("select string_agg(PROBEID, ',') from LicenseUpdateDetails where PROBEID in ('lic1', 'lic2')"));

        ManagedObject device = new ManagedObject();
        device.setName("router-lic");
        device.setType("Router");
        // Adds a device so the count below is not just what the shared server already holds.
        NmsWrapperUtil.getTopoAPI().addObject(device);
        // Expected count: every ManagedObject except Region rows.
        int devices = Integer.parseInt(server.query("select count(*) from ManagedObject where TYPE not in ('Region')"));
        // Request type 1 with id 77 asks for the counts; notification type 15 routes it as a
        // licence query.
        DataObject request = DataObjectUtil.getDataObject(element("<LicenseQuery><Request requestType=\"1\" requestId=\"77\"/></LicenseQuery>"));
        request.setNotificationType(15);
        // The answer is not returned from the post. It is queued for lic1 as type 15 with data
        // type 1.
        assertNull(server.post(request, "lic1"));
        Element response = XmlParseUtil.getFirstChild(find("lic1", d -> d.getNotificationType() == 15 && d.getDataType() == 1).getElementData());
        assertEquals("77", response.getAttribute("requestId"));
        assertEquals(String.valueOf(devices), response.getAttribute("availableDeviceOrMonitorCnt"));
        // The server reports a limit of 0 here, so after a recount the device count is expected to
        // exceed it.
        assertEquals("0", response.getAttribute("maxEntityCnt"));

        LicenseQueryUtil.updateDeviceAndIntfCount();
        assertTrue(LicenseQueryUtil.isDeviceCountExceed());
        // The exceed notice is queued as type 15, data type 0, holding a map whose data map gives
        // maxLimit 0 and the device count.
        Map<?, ?> exceed = (Map<?, ?>) find("lic1", d -> d.getNotificationType() == 15 && d.getDataType() == 0).getData();
        assertEquals(1, exceed.get("requestType"));
        assertEquals(0, ((Map<?, ?>) exceed.get("data")).get("maxLimit"));
        assertEquals(devices, ((Map<?, ?>) exceed.get("data")).get("availableDeviceCnt"));
    }

    @Test
    public void regionsAreManagedAndLookedUp() throws Exception
    {
        RegionalServerHandler handler = RegionalServerHandler.getInstance();
        DistributedNocUtil util = DistributedNocUtil.getInstance();
        // regionTime lies 300000 ms (5 minutes) behind this JVM's clock. No probe id is given, so
        // the returned Properties supply probeID and siteID.
        Properties info = handler.addRegionalServer(props("warmStart", "false", "regionID", "mgmt1", "CustomerName", "CustM",
                "regionTime", String.valueOf(System.currentTimeMillis() - 300000), "ipAddress", "127.0.0.11"));
        long probeID = Long.parseLong(info.getProperty("probeID"));
        // The failover row is written in the background, so the test polls for it.
        waitFor(() -> "1".equals(server.query("select count(*) from FailOverDetails where ID = ?", probeID)));

        // The stored difference is exactly the 300000 ms offset given at registration.
        assertEquals(300000, util.getTimeDiff("mgmt1"));
        assertEquals("CustM", CustomerHandler.getInstance().getCustomerForRegion("mgmt1"));
        assertEquals(Long.valueOf(info.getProperty("siteID")), util.getCustomerID("CustM"));
        assertTrue(util.getAllCustomersFromDB().containsValue("CustM"));
        assertTrue(util.getAllRegions().contains("mgmt1"));
        ManagedObject node = new ManagedObject();
        node.setName("node-mgmt");
        node.setType("Node");
        node.setProbeID(probeID);
        NmsWrapperUtil.getTopoAPI().addObject(node);
        // TopoObject supplies the IP address that getIpAddressForMOName returns for the node.
        server.sql("INSERT INTO TopoObject VALUES ('node-mgmt', '127.0.0.17')");
        assertEquals("mgmt1", util.getRegionName("node-mgmt"));
        assertEquals("127.0.0.17", util.getIpAddressForMOName("node-mgmt"));
        util.setUpdateTime("mgmt1", 12345L);
        assertEquals(12345L, util.getUpdateTime("mgmt1"));
        assertEquals("true", handler.getRegistrationStatus("mgmt1"));
        // The status reads "true" right after registration; one update flips it to "false".
        handler.updateRegistrationStatus("mgmt1");
        assertEquals("false", handler.getRegistrationStatus("mgmt1"));

        // With no NAT settings stored for the mode, the lookup gives empty Properties, not null.
        assertTrue(handler.getRegionalServerInfo(String.valueOf(probeID), "PRIMARY").isEmpty());
        assertEquals("127.0.0.19", handler.updateRegionalServer(props("name", "mgmt1", "ipAddress", "127.0.0.19")).getProperty("ipAddress"));
        assertTrue(handler.updateProbeNATSettings(props("name", "mgmt1", "natName", "nat.example", "natPort", "8443",
                "natProtocol", "https", "serverMode", "PRIMARY", "probeID", String.valueOf(probeID))));
        assertEquals("https://nat.example:8443", handler.getProbeURL(probeID));
        Properties stored = handler.getRegionalServerInfo("mgmt1");
        assertEquals("127.0.0.19", stored.getProperty("ipAddress"));
        assertEquals("nat.example", stored.getProperty("natName"));
        assertEquals("300000", stored.getProperty("timeDiff"));
        Properties nat = handler.getRegionalServerInfo(String.valueOf(probeID), "PRIMARY");
        assertEquals("mgmt1 nat.example 8443 https ACTIVE", nat.getProperty("name") + " " + nat.getProperty("natName") + " "
                + nat.getProperty("natPort") + " " + nat.getProperty("natProtocol") + " " + nat.getProperty("serverStatus"));

        // two failover rows: each mode reads its own, and only the given mode's row goes
        server.sql("INSERT INTO FailOverDetails VALUES ('standby.example', 'https', 8443, 'SHUTDOWN', 'STANDBY', ?)", probeID);
        assertEquals("standby.example", handler.getRegionalServerInfo(String.valueOf(probeID), "STANDBY").getProperty("natName"));
        // a switch to STANDBY shuts the active PRIMARY row down
        assertTrue(NmsWrapperUtil.updateProbeNATSettings("mgmt1", "STANDBY"));
        // Ordered by mode, the aggregate reads PRIMARY first. The ACTIVE status moved to STANDBY
        // and PRIMARY is now SHUTDOWN.
        assertEquals("PRIMARY SHUTDOWN,STANDBY ACTIVE", server.query("select string_agg(SERVERMODE || ' ' || STATUS, ',' order by SERVERMODE) from FailOverDetails where ID = ?", probeID));
        // Deleting STANDBY while PRIMARY remains removes only that row; the region stays.
        assertTrue(handler.deleteRegionalServer("mgmt1", "STANDBY"));
        assertEquals("PRIMARY", server.query("select string_agg(SERVERMODE, ',') from FailOverDetails where ID = ?", probeID));
        assertEquals("mgmt1", handler.getRegionalServerInfo("mgmt1").getProperty("name"));

        // one row: the whole region goes
        AuthorizationAdmin auth = (AuthorizationAdmin) NmsUtil.getAPI("NmsAuthAdminAPI");
        // The views and users created at registration must exist before the delete, so their
        // absence afterwards means something.
        assertTrue(auth.getAllViewNames("CustM Users").contains("mgmt1_Users_View"));
        assertTrue(auth.getUsers("mgmt1 Users").contains("mgmt1"));
        File conf = new File(server.root, "conf/probe/mgmt1");
        File state = new File(server.root, "state/communication/mgmt1");
        conf.mkdirs();
        state.mkdirs();
        // A file inside conf makes the removal cover non-empty folders.
        Files.write(new File(conf, "x.xml").toPath(), new byte[1]);
        // Deleting the last mode removes the region's objects, rows, customer, folders, view and
        // users, as the checks below require.
        assertTrue(handler.deleteRegionalServer("mgmt1", "PRIMARY"));
        assertNull(handler.getRegionalServerInfo("mgmt1"));
        assertEquals("0", server.query("select count(*) from ManagedObject where PROBEID = ?", probeID));
        assertEquals("0", server.query("select count(*) from RegionalServerInfo where NAME = 'mgmt1'"));
        assertEquals("0", server.query("select count(*) from CustomerInfo where CUSTOMERNAME = 'CustM'"));
        assertEquals("0", server.query("select count(*) from CustomerToRegionalServerMap where MOID = ?", probeID));
        assertFalse(conf.exists() || state.exists());
        assertFalse(auth.getAllViewNames("CustM Users").contains("mgmt1_Users_View"));
        assertTrue(auth.getUsers("mgmt1 Users").isEmpty());
    }

    @Test
    public void statusIntervalIsPushedToProbesInContact() throws Exception
    {
        // Same setup as the licence test: poll2 is put out of contact so it gets no push.
        server.register("poll1", false, "PollCust1");
        server.register("poll2", false, "PollCust2");
        SPPNOCHandler.getInstance().getSession("poll2").setLastUpdateTime(0, false);
        NmsWrapperUtil.setProbeStatusUpdateInterval(90);
        // Every Region row must carry the new interval before the queued command is looked at.
        waitFor(() -> "0".equals(server.query("select count(*) from ManagedObject where TYPE = 'Region' and POLLINTERVAL <> 90")));
        // Notification type 201 carries the command as a map with requestType 8, the interval, and
        // the SQL the probe should run.
        Map<?, ?> command = (Map<?, ?>) find("poll1", d -> d.getNotificationType() == 201).getData();
        assertEquals(8, command.get("requestType"));
        assertEquals(90, command.get("interval"));
        assertEquals("UPDATE ManagedObject SET POLLINTERVAL=90 WHERE NAME='poll1'", command.get("query"));
        // Waits so that a late push to poll2 would show before checking it has no stored data.
        Thread.sleep(1000);
        assertNull(SPPNOCHandler.getInstance().getSession("poll2").getStoredData());

        // a name that fails does not stop the poll of the names after it
        new RegionalServerTester().collectData(new Vector<Object>(Arrays.asList("nosuch", "poll2")));
        // poll2's STATUS becomes "1" even though "nosuch" was polled before it.
        assertEquals("1", server.query("select STATUS from ManagedObject where NAME = 'poll2'"));
    }

    @Test
    public void migrationZipIsStoredAndProductInfoServed() throws Exception
    {
        // zipFileName is given without ".zip"; the server stores the body as
        // migration/backup1.zip.
        HttpURLConnection con = http("/servlet/MigrateCentralData?operation=downloadFileFromProbe&zipFileName=backup1");
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/zip");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream())
        {
            out.write(new byte[] {1, 2, 3});
        }
        assertEquals(200, con.getResponseCode());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(server.root, "migration/backup1.zip").toPath()));

        con = http("/servlets/com.me.opmanager.extranet.remote.operations.server.fe.SumWrapperServlet");
        // The servlet answers with a serialized Properties object read straight from the response
        // body.
        Properties product = (Properties) new ObjectInputStream(con.getInputStream()).readObject();
        assertEquals("NetworkMonitor", product.getProperty("productName"));
        assertEquals("12000", product.getProperty("buildNumber"));
    }

    @Test
    public void errorPaths() throws Exception
    {
        RegionalServerHandler handler = RegionalServerHandler.getInstance();
        // Creates region errR and customer errC for the two clashes below.
        handler.addRegionalServer(props("warmStart", "false", "regionID", "errR", "regionTime", "0", "CustomerName", "errC"));
        // A customer name equal to an existing region name is refused with a message naming
        // CustomerName.
        expectFailure(props("warmStart", "false", "regionID", "errR2", "regionTime", "0", "CustomerName", "errR"), "CustomerName");
        // A region id equal to an existing customer name is refused with a message naming DMS ID.
        expectFailure(props("warmStart", "false", "regionID", "errC", "regionTime", "0", "CustomerName", "other"), "DMS ID");
        // A non-numeric natPort makes the update report false.
        assertFalse(handler.updateProbeNATSettings(props("name", "errR", "natPort", "port", "probeID", "1", "serverMode", "PRIMARY")));
        assertNull(handler.updateRegionalServer(props("name", "nosuch")));
        assertNull(handler.getRegionalServerInfo("nosuch"));
        assertTrue(handler.getRegionalServerInfo("999", "PRIMARY").isEmpty());
        assertNull(handler.getProbeURL(999));
        assertNull(handler.getRegistrationStatus("nosuch"));

        // The name decodes to ../conf/x. The server must refuse it with 400 and write nothing
        // outside the migration folder.
        HttpURLConnection con = http("/servlet/MigrateCentralData?operation=downloadFileFromProbe&zipFileName=..%2Fconf%2Fx");
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.getOutputStream().close();
        assertEquals(400, con.getResponseCode());
        assertFalse(new File(server.root, "conf/x.zip").exists());

        // a local rename that fails is reported
        SharedFileImpl missing = new SharedFileImpl();
        missing.getSharedFileInstance(new File(server.root, "nosuch.zip").getPath());
        try
        {
            missing.renameTo(new File(server.root, "renamed.zip"));
            fail("renamed a missing file");
        }
        catch (SmbException expected)
        {
        }

        // With the server marked uninitialised the product info servlet answers 500. The finally
        // block restores the flag because the server is shared.
        NmsWrapperUtil.setIsServerInitialized(false);
        try
        {
            assertEquals(500, http("/servlets/com.me.opmanager.extranet.remote.operations.server.fe.SumWrapperServlet").getResponseCode());
        }
        finally
        {
            NmsWrapperUtil.setIsServerInitialized(true);
        }
    }

    private static void expectFailure(Properties request, String message)
    {
        try
        {
            // Any exception passes if its message holds the text. fail throws an AssertionError,
            // which is an Error and is not caught here.
            RegionalServerHandler.getInstance().addRegionalServer(request);
            fail("registered " + request);
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    /** Reads the region's queued batches until one holds matching data. */
    private static DataObject find(String region, Predicate<DataObject> match) throws Exception
    {
        // Up to five reads of the region's data. Each read is a Vector of DataObjects, scanned in
        // order for the first match.
        for (int i = 0; i < 5; i++)
        {
            for (Object o : (Vector<?>) server.get(region).getData())
            {
                if (match.test((DataObject) o))
                {
                    return (DataObject) o;
                }
            }
        }
        throw new AssertionError("no matching data for " + region);
    }

    private static HttpURLConnection http(String path) throws Exception
    {
        return (HttpURLConnection) new URL("http://localhost:" + server.port + path).openConnection();
    }

    private static Element element(String xml) throws Exception
    {
        // Parses with validation off, so the snippet needs no DTD.
        return XmlDocument.createXmlDocument(new InputSource(new StringReader(xml)), false).getDocumentElement();
    }

    private static File zip(File file, String rows) throws Exception
    {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
        {
            // One entry, data.txt, whose bytes are the rows in the platform's default charset.
            out.putNextEntry(new ZipEntry("data.txt"));
            out.write(rows.getBytes());
        }
        return file;
    }

    private static Properties props(String... keyValues)
    {
        Properties p = new Properties();
        // Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keyValues.length; i += 2)
        {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Up to 200 tries, 100 ms apart, about 20 seconds. The last call decides: a condition
        // still false fails the test.
        for (int i = 0; i < 200 && !condition.call(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }
}
