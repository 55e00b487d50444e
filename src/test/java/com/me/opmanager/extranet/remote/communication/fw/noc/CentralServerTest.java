/*
 * Runs the central server's jobs against one in-process CentralTestServer, started with
 * PROBE_STATUS_POLL_INTERVAL 1. A listener registered for module 99 records the n attribute of
 * each DataObject the dispatcher hands it. Each test registers its own probe ID (P2a, P3 … J1) so
 * sessions, buffers and database rows do not mix, then posts or polls over HTTP as a probe would.
 * Methods run in ascending name order, so stopAndRestartJob1, which shuts the central module down
 * and builds a new one, runs after every jobN test. waitFor retries a condition every 100 ms for
 * up to 15 seconds, covering work the server does on its own threads.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import static org.junit.Assert.*;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.CentralTestServer;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.operations.server.noc.CentralServerBE;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.extranet.utils.server.RMEServerUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.crimson.tree.XmlDocument;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.w3c.dom.Element;

/** Central server jobs 1-7 on an in-process server; job 1's stop and restart runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CentralServerTest
{
    /**
     * Started once in startServer and shared by all tests.
     */
    private static CentralTestServer server;
    /** The n attributes of what the dispatcher handed to module 99. */
    private static final StringBuffer received = new StringBuffer();
    /**
     * Appends each n, so the delivery order can be checked as a string such as "125". received is
     * a StringBuffer because the dispatcher appends while the test thread reads.
     */
    private static final ModuleListener RECORDER = new ModuleListener()
    {
        public void setRequest(DataObject d) { received.append(attrs(d).getProperty("n")); }
        public int getModuleID() { return 99; }
        public void shutDown() { }
    };

    @BeforeClass
    public static void startServer() throws Exception
    {
        // The short status poll interval lets job7's status events appear within waitFor's limit.
        server = CentralTestServer.start("PROBE_STATUS_POLL_INTERVAL 1");
        // The new handler after the restart in stopAndRestartJob1 needs this registration repeated
        // there.
        SPPNOCHandler.getInstance().registerForNotification(99, RECORDER);
    }

    /** <root><tag k="v"...>child</tag></root> as a DataObject of the module and priority. */
    private static DataObject xml(int module, int priority, String root, String tag, Element child, String... kv)
    {
        XmlDocument doc = new XmlDocument();
        Element r = doc.createElement(root), e = doc.createElement(tag);
        // appendChild returns the node it appended, so r becomes the document element and e its
        // child.
        doc.appendChild(r).appendChild(e);
        for (String s : kv)
        {
            // split with a limit of 2 cuts at the first '=' only: "k=1" gives name k and value 1,
            // and "a=b=c" gives a and "b=c".
            e.setAttribute(s.split("=", 2)[0], s.split("=", 2)[1]);
        }
        if (child != null)
        {
            // importNode copies child into doc, since DOM refuses to append a node owned by
            // another document.
            e.appendChild(doc.importNode(child, true));
        }
        DataObject d = DataObjectUtil.getDataObject(r);
        d.setNotificationType(module);
        d.setDataPriority(priority);
        return d;
    }

    private static DataObject batch(String dataID, int priority, DataObject... entries)
    {
        // The batch's data is the Vector of entries, while priority and data ID belong to the
        // batch itself.
        DataObject b = DataObjectUtil.getDataObject(new Vector<DataObject>(Arrays.asList(entries)));
        b.setDataPriority(priority);
        b.setDataID(dataID);
        return b;
    }

    private static DataObject data(int n)
    {
        // Data for the recording module 99 at priority 0, tagged with n.
        return xml(99, 0, "R", "Data", null, "n=" + n);
    }

    private static Properties attrs(DataObject d)
    {
        return XmlParseUtil.getProperties(d.getElementData());
    }

    /** The entries of a GET answer (a batch) for the module. */
    private static Vector<DataObject> entries(DataObject answer, int module)
    {
        // A GET answer is a batch; entries for other modules are skipped.
        Vector<DataObject> found = new Vector<DataObject>();
        ((Vector<?>) answer.getData()).forEach(o -> {
            if (((DataObject) o).getNotificationType() == module)
                found.add((DataObject) o);
        });
        return found;
    }

    private static void waitFor(Callable<Boolean> check) throws Exception
    {
        // The check runs before each sleep of 100 ms; after 15 seconds the assertion fails with
        // "timed out". Exceptions thrown by check propagate.
        for (long end = System.currentTimeMillis() + 15000; !check.call(); Thread.sleep(100))
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void job2Registration() throws Exception
    {
        // The first probe gets 10000000001 as both probe ID and MO ID, and the next gets
        // 20000000001.
        Properties a = server.register("P2a", false, "Cust2a");
        assertEquals("success true 10000000001 10000000001", a.getProperty("status") + " " + a.getProperty("freshStart")
                + " " + a.getProperty("probeID") + " " + a.getProperty("moID"));
        assertEquals(a.getProperty("CustomerID"), a.getProperty("siteID"));
        assertEquals("20000000001", server.register("P2b", false, "Cust2b").getProperty("probeID"));
        assertNotNull(SPPNOCHandler.getInstance().getSession("P2a"));
        assertEquals("Region", server.query("select m.TYPE from ManagedObject m, RegionalServerInfo r where r.NAME='P2a'"
                + " and m.NAME=r.NAME and r.STARTID=10000000001"));
        assertEquals(a.getProperty("CustomerID"), server.query("select m.CUSTOMERID from CustomerInfo c, CustomerToRegionalServerMap m"
                + " where c.CUSTOMERNAME='Cust2a' and m.CUSTOMERID=c.CUSTOMERID and m.MOID=10000000001"));
        // These rows are written after the reply, so the test polls for them.
        waitFor(() -> server.query("select MOID from MANAGEDOBJECTID where MOID=10000000001") != null
                && server.query("select SERVERMODE from FailOverDetails where ID=10000000001") != null);

        // A warm start of a known probe succeeds with freshStart false; a cold start of the same
        // ID answers "registered".
        Properties warm = server.register("P2a", true, "Cust2a");
        assertEquals("success false", warm.getProperty("status") + " " + warm.getProperty("freshStart"));
        assertEquals("registered", server.register("P2a", false, "Cust2a").getProperty("status"));
        Properties unknown = server.register("P2x", true, "Cust2x");
        assertEquals("failure", unknown.getProperty("status"));
        assertTrue(unknown.getProperty("message").contains("may not be a registered one"));
        // A customer name equal to an existing probe name is refused, with a message naming
        // CustomerName.
        Properties clash = server.register("P2c", false, "P2a");
        assertEquals("failure", clash.getProperty("status"));
        assertTrue(clash.getProperty("message").contains("CustomerName"));
    }

    @Test
    public void job3PatchVersion() throws Exception
    {
        server.register("P3", false, "Cust3");
        File license = new File(server.root, "temp_license/License.xml");
        license.getParentFile().mkdirs();
        // A pending license file, plus rows for P3 and for another probe, so the test can see
        // which row the patch check consumes.
        Files.write(license.toPath(), "<License key=\"none\"/>".getBytes());
        server.sql("insert into LicenseUpdateDetails values ('P3', 'License.xml'), ('P3other', 'License.xml')");
        Element sp = new XmlDocument().createElement("SP");
        sp.setAttribute("sp_name_version", "SP1");
        // buildNumber 12000 is the central server's own build, so the answer is SUCCESS; the SP
        // child is stored in probeDetails.
        Properties ok = attrs(server.post(xml(0, 0, "PatchVersionRequest", "Element", sp, "notificationType=14", "buildNumber=12000"), "P3"));
        assertEquals("SUCCESS 12000 POSTGRESQL", ok.getProperty("response") + " " + ok.getProperty("buildNumber")
                + " " + ok.getProperty("centralDBName"));
        Map<?, ?> details = (Map<?, ?>) SPPNOCHandler.getInstance().probeDetails.get("P3");
        assertEquals("SP1", ((Map<?, ?>) details.get("SP")).get("sp_name_version"));
        // Only P3other's row is left: P3's pending license was taken by its patch check, and
        // string_agg joins the remaining IDs.
        assertEquals("P3other", server.query("select string_agg(PROBEID, ',') from LicenseUpdateDetails where PROBEID like 'P3%'"));
        // The license then reaches P3 as a module 13 entry on its next GET.
        Properties pushed = attrs(entries(server.get("P3"), 13).get(0));
        assertEquals("true License.xml", pushed.getProperty("isLicenseDownload") + " " + pushed.getProperty("destFileName"));

        // 11999 is below 12000, so the answer is NEEDPATCH with type 14; 12001 is newer and still
        // succeeds, with a message; no buildNumber at all gives UNKNOWN.
        DataObject old = server.post(xml(0, 0, "PatchVersionRequest", "Element", null, "notificationType=14", "buildNumber=11999"), "P3");
        assertEquals(14, old.getNotificationType());
        assertEquals("NEEDPATCH", attrs(old).getProperty("response"));
        Properties newer = attrs(server.post(xml(0, 0, "PatchVersionRequest", "Element", null, "notificationType=14", "buildNumber=12001"), "P3"));
        assertEquals("SUCCESS The probe build 12001 is newer than the Central Server build 12000.",
                newer.getProperty("response") + " " + newer.getProperty("message"));
        assertEquals("UNKNOWN", attrs(server.post(xml(0, 0, "R", "Element", null, "notificationType=14"), "P3")).getProperty("response"));
    }

    @Test
    public void job4BufferedData() throws Exception
    {
        server.register("P4", false, "Cust4");
        received.setLength(0);
        // H and L data IDs are tracked separately. H 1 delivers 1 and 2, the repeated H 1 and the
        // lower H 0 are dropped, and L 1 delivers 5, so the result is "125".
        server.post(batch("H\t1", 1, data(1), data(2)), "P4");
        server.post(batch("H\t1", 1, data(3)), "P4");
        server.post(batch("H\t0", 1, data(4)), "P4");
        server.post(batch("L\t1", 2, data(5)), "P4");
        waitFor(() -> received.length() == 3);
        assertEquals("125", received.toString());
        // Acknowledgements come back as module 17 entries carrying ACK_DATA_ID. acks gathers them
        // across polls until both H 1 and L 1 are seen.
        StringBuffer acks = new StringBuffer();
        waitFor(() -> {
            entries(server.get("P4"), 17).forEach(d -> acks.append(attrs(d).getProperty("ACK_DATA_ID")));
            return acks.indexOf("H\t1") >= 0 && acks.indexOf("L\t1") >= 0;
        });
    }

    @Test
    public void job5CentralToProbe() throws Exception
    {
        server.register("P5", false, "Cust5");
        SPPNOCSession session = SPPNOCHandler.getInstance().getSession("P5");
        assertTrue(SPPNOCHandler.getInstance().sendDataToPeer("P5", xml(0, 0, "R", "Command", null, "k=1"), 201, true));
        // The queued command comes back on P5's next GET, with the region ID set to P5.
        DataObject first = entries(server.get("P5"), 201).get(0);
        assertEquals("P5 1", first.getRegionID() + " " + attrs(first).getProperty("k"));
        // After delivery the session's buffer drains, so the next GET starts with nothing queued.
        waitFor(() -> session.getBuffer().isEmpty());

        long start = System.currentTimeMillis();
        // The second command is sent one second later from another thread while the GET below is
        // waiting. The GET must return k=2, well under 20 seconds.
        Executors.newSingleThreadScheduledExecutor().schedule(() -> SPPNOCHandler.getInstance()
                .sendDataToPeer("P5", xml(0, 0, "R", "Command", null, "k=2"), 201), 1, TimeUnit.SECONDS);
        assertEquals("2", attrs(entries(server.get("P5"), 201).get(0)).getProperty("k"));
        assertTrue(System.currentTimeMillis() - start < 20000);

        // An unregistered region gets notification type 18, both for a GET and for a POST.
        assertEquals(18, server.get("NOSUCH").getNotificationType());
        DataObject refused = server.post(xml(16, 0, "R", "Status", null, "RegionID=NOSUCH"), "NOSUCH");
        assertEquals(18, refused.getNotificationType());
        assertTrue(attrs(refused).getProperty("message").contains("not registered"));
    }

    @Test
    public void job6FilesAndTables() throws Exception
    {
        server.register("P6", false, "Cust6");
        String[] download = {"downloadRequest=true", "warmstart=false", "notificationType=13", "nocPath=conf/probe/",
            "probePath=conf/", "localUpdate=false", "fileName=ProbeSettings.xml"};
        // A download of ProbeSettings.xml from conf/probe/ comes back with its DTD name, encoding
        // and destination name.
        DataObject answer = server.post(xml(13, 0, "DownloadRequest", "Element", null, download), "P6");
        Properties p = attrs(answer);
        assertEquals("13 ProbeSettings.dtd ISO-8859-1 ProbeSettings.xml", answer.getNotificationType() + " "
                + p.getProperty("dtdName") + " " + p.getProperty("encoding") + " " + p.getProperty("destFileName"));
        // The file's root element ProbeSettings is nested two levels down in the answer's element.
        assertEquals("ProbeSettings", XmlParseUtil.getFirstChild(XmlParseUtil.getFirstChild(answer.getElementData())).getTagName());

        // A nocPath with ../../ leaving the server root is refused, and the answer carries no
        // probePath.
        Properties outside = attrs(server.post(xml(13, 0, "R", "Element", null, "downloadRequest=true", "nocPath=../../",
                "fileName=etc/passwd", "probePath=conf/"), "P6"));
        assertTrue(outside.getProperty("message").contains("refused"));
        assertNull(outside.getProperty("probePath"));

        Element content = new XmlDocument().createElement("Up");
        // With localUpdate true, the content is written under the server root as
        // conf/probe/P6/Up.xml, with a DOCTYPE naming Up.dtd.
        Properties up = attrs(server.post(xml(13, 0, "R", "Element", content, "downloadRequest=true", "localUpdate=true",
                "nocPath=conf/probe/P6/", "fileName=Up.xml", "dtdName=Up.dtd"), "P6"));
        assertEquals("true", up.getProperty("localUpdate"));
        String written = new String(Files.readAllBytes(new File(server.root, "conf/probe/P6/Up.xml").toPath()));
        assertTrue(written, written.contains("Up.dtd") && written.contains("<Up"));

        // Rows for ID 7 are seeded so that the startup download has rows to return.
        server.sql("insert into IntfMonitorValues values (7); insert into InterfaceIDMapper values (7);"
                + "insert into IntfUtilThreshold values (7); insert into ManagedObject (MOID, NAME, CLASSNAME) values (7, 'if7', 'com.adventnet.nms.topodb.ManagedObject');"
                + "insert into MANAGEDOBJECTID values (7)");
        DataObject startup = server.post(xml(13, 0, "R", "Element", null, "startupDownloadRequest=true"), "P6");
        assertEquals(13, startup.getNotificationType());
        // A startup download answers with a WritableDataObject of table rows instead of XML.
        WritableDataObject rows = (WritableDataObject) startup.getData();
        assertTrue(rows.getRow("IntfMonitorValues") != null && rows.getRow("InterfaceIDMapper") != null);

        // Notification type 19 asks for a table definition, and the table's name comes back in the
        // user properties.
        DataObject def = server.post(xml(19, 0, "R", "Element", null, "TableName=CustomerInfo"), "P6");
        assertEquals("CustomerInfo", def.getUserProperties().getProperty("tableName"));
        assertTrue(((TableDefinition) def.getData()).getTableName().equalsIgnoreCase("CustomerInfo"));

        // A download request inside a priority-1 batch is answered later, queued for P6's next
        // GET.
        server.post(batch("H\t1", 1, xml(13, 1, "DownloadRequest", "Element", null, download)), "P6");
        Vector<DataObject> answers = new Vector<DataObject>();
        // addAll returns true only once something is added, so waitFor stops at the first
        // non-empty poll.
        waitFor(() -> answers.addAll(entries(server.get("P6"), 13)));
        assertEquals("ProbeSettings.dtd", attrs(answers.get(0)).getProperty("dtdName"));
    }

    @Test
    public void job7Status() throws Exception
    {
        server.register("P7", false, "Cust7");
        TopoAPI topo = NmsWrapperUtil.getTopoAPI();
        waitFor(() -> topo.getByName("P7").getStatus() == 5);
        ManagedObject region = topo.checkOut("P7");
        // Poll interval 2 on the region object; the lost and reestablished events below depend on
        // it.
        region.setPollInterval(2);
        topo.updateObject(region, false, true);
        SPPNOCSession session = SPPNOCHandler.getInstance().getSession("P7");
        long before = System.currentTimeMillis();
        // A status update is answered with an empty body, which post turns into null.
        assertNull(server.post(xml(16, 0, "R", "Status", null, "ProbeStatusUpdate=true"), "P7"));
        assertTrue(session.getLastUpdateTime() >= before);
        assertEquals(String.valueOf(session.getLastUpdateTime()),
                topo.getByName("P7").getProperties().getProperty("lastUpdateTime"));

        String events = "select count(*) from Event where ENTITY='P7' and EVENTTYPE=";
        String lost = events + "'Probe Communication Lost' and SEVERITY=1";
        waitFor(() -> "1".equals(server.query(lost)));
        // After the two-second wait the count is still 1, so the lost event is not raised again
        // while the probe stays silent.
        Thread.sleep(2000);
        assertEquals("1", server.query(lost));
        long lostID = Long.parseLong(server.query("select ID from Event where ENTITY='P7' and EVENTTYPE='Probe Communication Lost'"));
        server.post(xml(16, 0, "R", "Status", null, "ProbeStatusUpdate=true"), "P7");
        String back = events + "'Probe Communication Reestablished' and ID>?";
        // A new update must raise exactly one Reestablished event with a higher ID.
        waitFor(() -> "1".equals(server.query(back, lostID)));
        Thread.sleep(1500);
        // Counting from lostID after a pause: the lost and reestablished events, and nothing more.
        assertEquals("2", server.query("select count(*) from Event where ENTITY='P7' and ID>=?", lostID));
    }

    @Test
    public void stopAndRestartJob1() throws Exception
    {
        assertTrue(NmsUtil.getAPI("SPPCommAPI") instanceof SPPRegionalCommBE);
        assertTrue(NmsWrapperUtil.isServerInitialized() && RMEServerUtil.isModuleInitialized("EXTRANET"));
        String base = "http://localhost:" + server.port;
        assertTrue(new String(new URL(base + "/servlet/com.adventnet.nms.servlets.ConnectionCheckServlet")
                .openStream().readAllBytes()).contains("Successfully"));
        // The servlet answers with serialized Properties whose buildNumber is the same 12000 used
        // in job3.
        try (ObjectInputStream in = new ObjectInputStream(new URL(base
                + "/servlets/com.me.opmanager.extranet.remote.operations.server.fe.SumWrapperServlet").openStream()))
        {
            assertEquals("12000", ((Properties) in.readObject()).getProperty("buildNumber"));
        }
        server.register("J1", false, "Cust1");
        received.setLength(0);
        server.post(batch("H\t3", 1, data(1)), "J1");
        waitFor(() -> received.length() == 1);

        // shutDown must clear both initialized flags and leave DataID.dmp in state/communication.
        CentralServerBE.centralServerBE.shutDown();
        assertFalse(NmsWrapperUtil.isServerInitialized() || RMEServerUtil.isModuleInitialized("EXTRANET"));
        assertTrue(new File(server.root, "state/communication/DataID.dmp").exists());
        // a stopped server answers data with an error, not with an empty success
        assertThrows(IOException.class, () -> server.post(batch("H\t4", 1, data(4)), "J1"));
        // A new CentralServerBE starts the module again, and the module 99 listener must be
        // registered anew.
        new CentralServerBE();
        SPPNOCHandler.getInstance().registerForNotification(99, RECORDER);
        // H 3 was read back from DataID.dmp: the same ID is dropped, the next one passes
        server.post(batch("H\t3", 1, data(2)), "J1");
        server.post(batch("H\t4", 1, data(3)), "J1");
        waitFor(() -> received.length() == 2);
        // "13": data 2 is dropped because H 3 was read back from DataID.dmp, and data 3, under H
        // 4, is delivered.
        assertEquals("13", received.toString());
    }
}
