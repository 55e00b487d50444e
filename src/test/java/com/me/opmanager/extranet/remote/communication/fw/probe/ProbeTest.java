/*
 * Drives one shared probe copy in a child JVM against a central server running in this JVM. Setup
 * starts the central server and registers a module 99 listener that appends the n property of each
 * delivered data object to received. It then empties the probe database schema and creates the
 * probe copy without starting it. Tests share that probe and the central server, and depend on
 * each other's leftovers. running() restarts the probe when an earlier job stopped it, and
 * shutDownByCentralJob9 sorts after every job name. Checks combine console commands sent through
 * call, files under both roots and queries on both databases.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import static com.me.opmanager.extranet.CentralTestServer.query;
import static com.me.opmanager.extranet.remote.communication.fw.probe.ProbeProcess.waitFor;
import static org.junit.Assert.*;

import com.adventnet.nms.topodb.ManagedObject;
import com.me.opmanager.extranet.CentralTestServer;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Probe jobs 1, 3-10: a probe in a child JVM (ProbeProcess) joins a central server started in-process.
 * The methods run in name order on one probe copy; job 9 ends the probe, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProbeTest
{
    /**
     * DMS ID of the shared probe, also used as the region name on the central server and as the
     * prefix of the migration backup names.
     */
    private static final String ID = "Probe1";
    private static CentralTestServer central;
    private static ProbeProcess probe;
    /** The n of each data object that reached the central server's module 99. */
    private static final StringBuffer received = new StringBuffer(" ");

    @BeforeClass
    public static void startCentral() throws Exception
    {
        central = CentralTestServer.start("PROBE_STATUS_POLL_INTERVAL 1");
        // server-side COPY of the archives reads below the central's root
        central.root.setExecutable(true, false);
        // Each delivered n is appended with a trailing space, so after 51 and 52 the buffer reads
        // " 51 52 ", which job05 compares exactly.
        SPPNOCHandler.getInstance().registerForNotification(99, new ModuleListener()
        {
            public void setRequest(DataObject d) { received.append(XmlParseUtil.getProperties(d.getElementData()).getProperty("n") + " "); }
            public int getModuleID() { return 99; }
            public void shutDown() { }
        });
        query(ProbeProcess.db(), "DROP SCHEMA public CASCADE; CREATE SCHEMA public");
        // Only the copy is made here; job01 is the first to start it.
        probe = new ProbeProcess(ID, central.port);
    }

    private static void running() throws Exception
    {
        // Starts the probe only when a previous job left it stopped, so jobs after job01, job03 or
        // job08 still find it running.
        if (!probe.isAlive())
        {
            probe.startAndWait();
        }
    }

    private static String centralFile(String path) throws Exception
    {
        return ProbeProcess.text(new File(central.root, path));
    }

    /** The BUF files in the probe's highpriority and lowpriority folders. */
    private static String buffers()
    {
        File dir = new File(probe.root, "state/communication");
        // Each list prints as [] when empty, so "[][]" means both priority queues have drained;
        // job05 also maps this string onto send answers.
        return Arrays.toString(new File(dir, "highpriority").list((d, n) -> n.startsWith("BUF")))
                + Arrays.toString(new File(dir, "lowpriority").list((d, n) -> n.startsWith("BUF")));
    }

    /** The region's last update time as the central server stores it: only a status moves it. */
    private static long statusTime()
    {
        return DistributedNocUtil.getInstance().getUpdateTime(ID);
    }

    @Test
    public void job01Start() throws Exception
    {
        // Nothing listens on a fresh free port, so registration cannot succeed and the probe must
        // exit with code 0.
        ProbeProcess unregistered = new ProbeProcess("Unreg1", ProbeProcess.freePort());
        unregistered.start();
        assertEquals(0, unregistered.exitCode());
        assertTrue(unregistered.output(), unregistered.output().contains("Attempts to registed DMS with Central Server failed."));

        probe.startAndWait();
        // Taken after startup, so the wait at the end of this block passes only when a later
        // status arrives.
        long registered = statusTime();
        String out = probe.output();
        assertTrue(out, out.contains("DMS has successfully registered with the Central Server.")
                && out.contains("Validation of Build Number has been successfully done")
                && out.contains("EXTRANET initialized: true, successful: true"));
        assertTrue(probe.read("conf/ProbeSettings.xml").contains("<ProbeSettings"));
        assertTrue(centralFile("conf/probe/ProbeInfo.xml").contains("<ProbeInfo"));
        // The (?s) flag lets .* cross line breaks, so the ProbeInfo.xml entry with localUpdate
        // false can sit anywhere in the file.
        assertTrue(probe.read("conf/NOCDownloads.xml").matches("(?s).*fileName=\"ProbeInfo.xml\"[^>]*localUpdate=\"false\".*"));
        waitFor(() -> statusTime() > registered);

        // registered, central server down: it starts on the IDs in its own database
        String moID = String.valueOf(NmsWrapperUtil.getTopoAPI().getByName(ID).getMoID());
        probe.stop();
        // Points the already registered probe at a port with no server; it must still start from
        // the IDs stored in its own database.
        probe.central(ID, ProbeProcess.freePort());
        probe.startAndWait();
        // The default console command answers the probe key, which must equal the region's MO ID
        // read from the central before the stop.
        assertEquals(moID, probe.call("key"));
        assertTrue(probe.output().contains("DMS has successfully registered with the Central Server."));
        probe.stop();
        // Restores the real central port for the later jobs.
        probe.central(ID, central.port);
    }

    @Test
    public void job03ConfigurationFiles() throws Exception
    {
        running();
        // The probe's RMI registry listens on the rmiPort that ProbeProcess wrote into
        // Ports.properties.
        ConfUploadAPI api = (ConfUploadAPI) LocateRegistry.getRegistry("localhost", probe.rmiPort).lookup("ConfUploadAPI");
        probe.write("conf/Up3.xml", "<?xml version=\"1.0\"?>\n<Up3 rev=\"1\"/>\n");
        // The probe's conf/Up3.xml must arrive under the central root as
        // conf/probe/Probe1/Up3.xml.
        assertTrue(api.uploadFile("Up3.xml", "conf", "conf/probe/" + ID));
        assertTrue(centralFile("conf/probe/" + ID + "/Up3.xml").contains("<Up3 rev=\"1\""));
        // Central conf/probe/ProbeSettings.xml must be saved on the probe under the new name
        // conf/Down3.xml.
        assertTrue(api.downloadFile("ProbeSettings.xml", "Down3.xml", "conf/probe", "conf"));
        assertTrue(probe.read("conf/Down3.xml").contains("<ProbeSettings"));
        // written in the encoding it declares, whatever the probe's default charset
        Files.write(new File(central.root, "conf/probe/Enc3.xml").toPath(),
                "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<Enc3>caf\u00e9</Enc3>\n".getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(api.downloadFile("Enc3.xml", "Enc3.xml", "conf/probe", "conf"));
        // The e-acute is one byte in ISO-8859-1, and read() decodes ISO-8859-1 too, so a file
        // rewritten in UTF-8 would show two characters and fail here.
        assertTrue(probe.read("conf/Enc3.xml"), probe.read("conf/Enc3.xml").contains("<Enc3>caf\u00e9</Enc3>"));

        // marked for upload: the next start, a warm one, uploads it and downloads nothing
        assertEquals("true", probe.call("mark ProbeInfo.xml conf conf/probe"));
        probe.write("conf/ProbeInfo.xml", "<?xml version=\"1.0\"?>\n<ProbeInfo rev=\"3\"/>\n");
        // Removing the central copy and the probe's ProbeSettings.xml shows both directions: the
        // upload must recreate the first, and with no download the second stays missing.
        new File(central.root, "conf/probe/ProbeInfo.xml").delete();
        new File(probe.root, "conf/ProbeSettings.xml").delete();
        probe.stop();
        probe.startAndWait();
        assertTrue(centralFile("conf/probe/ProbeInfo.xml").contains("<ProbeInfo rev=\"3\""));
        assertFalse(new File(probe.root, "conf/ProbeSettings.xml").exists());
    }

    @Test
    public void job04Status() throws Exception
    {
        running();
        // Taken before stopAndComeBack, so the final wait needs a status from the new run.
        long persisted = statusTime();
        probe.stopAndComeBack(central);
        // the first status of the new run
        waitFor(() -> statusTime() > persisted);
    }

    @Test
    public void job05BufferedData() throws Exception
    {
        running();
        // Priority 1 lists the highpriority folder and 2 the lowpriority one, so each answer is
        // true followed by the BUF files present just after the send.
        assertTrue(probe.call("send 1 51").matches("true \\[BUF\\d+\\.dmp\\]"));
        assertTrue(probe.call("send 2 52").matches("true \\[BUF\\d+\\.dmp\\]"));
        // Both values must arrive in send order and both folders must drain.
        waitFor(() -> received.toString().equals(" 51 52 ") && buffers().equals("[][]"));

        // Takes the central web side down so the next two sends stay buffered.
        central.web(false);
        try
        {
            String sent = probe.call("send 1 53") + probe.call("send 2 54");
            waitFor(() -> probe.output().contains("Communication with the Central Server lost"));
            Thread.sleep(2000);
            // For example, buffers "[BUF1.dmp][BUF2.dmp]" becomes "true [BUF1.dmp]true
            // [BUF2.dmp]", which must equal the two send answers, so every file seen at send time
            // is still queued.
            assertEquals(sent, "true " + buffers().replace("][", "]true ["));
        }
        finally
        {
            // In finally, so the link comes back for later jobs even when an assertion fails.
            central.web(true);
        }
        waitFor(() -> probe.output().contains("Communication with the Central Server restored"));
        waitFor(() -> received.toString().equals(" 51 52 53 54 ") && buffers().equals("[][]"));
        Thread.sleep(2000);
        // Checked again after a pause, so a value delivered twice after the link returns would
        // fail here.
        assertEquals(" 51 52 53 54 ", received.toString());
    }

    @Test
    public void job06Commands() throws Exception
    {
        if (probe.isAlive())
        {
            // Stops any running probe so the start below begins a new run.
            probe.stop();
        }
        // before the new run's first status, so the next one already comes after 5 s
        probe.startAndWait();
        // The probe database's ManagedObject POLLINTERVAL shows when the probe has taken the new
        // interval of 5.
        NmsWrapperUtil.setProbeStatusUpdateInterval(5);
        String interval = "select POLLINTERVAL from ManagedObject where NAME=?";
        waitFor(() -> "5".equals(query(ProbeProcess.db(), interval, ID)));
        TreeSet<Long> statuses = new TreeSet<Long>(List.of(statusTime()));
        // Collects distinct status times until there are four, the first being the time read
        // before the change.
        waitFor(() -> {
            statuses.add(statusTime());
            return statuses.size() == 4;
        });
        // Gap between the two newest statuses; for example 10000 and 15200 give 5200, inside the
        // 4000 to 7000 window allowed for a 5 s interval.
        long gap = statuses.last() - statuses.lower(statuses.last());
        assertTrue(statuses.toString(), gap >= 4000 && gap <= 7000);
        // Puts back 60 and waits until the probe database shows it.
        NmsWrapperUtil.setProbeStatusUpdateInterval(60);
        waitFor(() -> "60".equals(query(ProbeProcess.db(), interval, ID)));
    }

    @Test
    public void job07Archives() throws Exception
    {
        running();
        // Creates the archive table and its MetaTable row with lookup name Arch, into which the
        // probe's zip must load.
        central.sql("CREATE TABLE Arch_1 (ID BIGINT, VAL VARCHAR(20)); INSERT INTO MetaTable"
                + " (ARCHIVETABLENAME, LOOKUPTABLENAME, FROMTIME, ENDTIME, PROBEID) VALUES ('Arch_1', 'Arch', 1000, -1, 0)");
        File tmp = new File(probe.root, "Arch.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp)))
        {
            out.putNextEntry(new ZipEntry("data.txt"));
            // One tab-separated row: ID 7, value seven.
            out.write("7\tseven\n".getBytes());
        }
        File zip = new File(probe.root, "state/communication/archivedata/archives/Arch,2000,3000.zip");
        zip.getParentFile().mkdirs();
        // Written elsewhere and then moved into the archives folder, so the probe never finds a
        // half-written zip there.
        Files.move(tmp.toPath(), zip.toPath());
        // The probe must remove the zip once handled, and the row must appear in the central's
        // Arch_1.
        waitFor(() -> !zip.exists() && "seven".equals(central.query("select VAL from Arch_1 where ID=7")));
    }

    @Test
    public void job08Licence() throws Exception
    {
        running();
        // two devices on the central server, one in the probe's database
        for (int i = 1; i <= 3; i++)
        {
            // Rows 1 and 2 go to the central database and row 3 to the probe's, with MOIDs 91 to
            // 93.
            query(i < 3 ? central.db() : ProbeProcess.db(), "INSERT INTO ManagedObject (MOID, NAME, CLASSNAME, TYPE) VALUES (?, ?, ?, 'Router')",
                    90 + i, "router" + i, ManagedObject.class.getName());
        }
        // With the link up, count answers 2, the central's devices rather than the probe's one.
        assertEquals("2", probe.call("count"));

        assertEquals("false", probe.call("exceed"));
        // Exceed turns true on the central only after it recounts; the probe's answer is polled
        // until it follows.
        LicenseQueryUtil.updateDeviceAndIntfCount();
        assertTrue(LicenseQueryUtil.isDeviceCountExceed());
        waitFor(() -> probe.call("exceed").equals("true"));

        new File(central.root, "temp_license").mkdirs();
        Files.write(new File(central.root, "temp_license/License.xml").toPath(), "<License Devices=\"25\"/>".getBytes());
        assertTrue(LicenseQueryUtil.getInstance().sendLicenseFileToAllProbe("License.xml"));
        // The license file must reach the probe's temp_license folder, and the probe must log it
        // as refused.
        waitFor(() -> probe.read("temp_license/License.xml").contains("Devices=\"25\"")
                && probe.output().contains("temp_license/License.xml refused"));

        central.web(false);
        try
        {
            // With the web side down, count answers 1, the device in the probe's own database.
            assertEquals("1", probe.call("count"));
        }
        finally
        {
            central.web(true);
        }
        // the next job starts it again, with the link up
        probe.stop();
    }

    @Test
    public void job10Migration() throws Exception
    {
        running();
        TreeMap<String, String> csvs = migrate("ManagedObject,RegionalServerInfo");
        // TreeMap sorts the entries by name, so the first entry is 1_ManagedObject.csv, which must
        // hold the probe's ID.
        assertTrue(csvs.firstEntry().getValue().contains(ID));
        assertEquals("[Probe1_ConfigData_Backup/1_ManagedObject.csv, Probe1_ConfigData_Backup/2_RegionalServerInfo.csv]", csvs.keySet().toString());
        // The backup folder must be gone from the probe root once its zip is sent.
        assertFalse(new File(probe.root, ID + "_ConfigData_Backup").exists());
        // a failed backup sends nothing and leaves no CSV for the next request's zip
        SPPNOCHandler.getInstance().sendDataToPeer(ID, migrationRequest("ManagedObject,NoSuchTable"), 1111);
        // The unknown table name shows up in lower case; waiting for it makes sure the failed
        // request is handled before the next one.
        waitFor(() -> probe.output().contains("\"nosuchtable\""));
        // Only Event's CSV may be in the next zip, so no file from the failed request is left
        // over.
        assertEquals("[Probe1_ConfigData_Backup/1_Event.csv]", migrate("Event").keySet().toString());
    }

    private static DataObject migrationRequest(String tableNames) throws Exception
    {
        DataObject request = DataObjectUtil.getDataObject("backup");
        Properties tables = new Properties();
        tables.setProperty("tableNames", tableNames);
        request.setUserProperties(tables);
        return request;
    }

    /** Sends a migration request and returns the entries, with their text, of the zip the central stores for it. */
    private static TreeMap<String, String> migrate(String tableNames) throws Exception
    {
        File zip = new File(central.root, "migration/" + ID + "_ConfigData_Backup.zip");
        // Deleted first, so exists() below signals this request's zip and not an older one.
        zip.delete();
        SPPNOCHandler.getInstance().sendDataToPeer(ID, migrationRequest(tableNames), 1111);
        TreeMap<String, String> csvs = new TreeMap<String, String>();
        waitFor(zip::exists);
        // Gives the writer a second to finish the zip after it first appears.
        Thread.sleep(1000);
        try (ZipFile z = new ZipFile(zip))
        {
            for (ZipEntry e : Collections.list(z.entries()))
            {
                // Entry text is decoded with the platform default charset.
                csvs.put(e.getName(), new String(z.getInputStream(e).readAllBytes()));
            }
        }
        return csvs;
    }

    @Test
    public void shutDownByCentralJob9() throws Exception
    {
        running();
        // Deleting the region makes the central disown the probe, which must exit with 0 and log
        // that it is not registered.
        assertTrue(RegionalServerHandler.getInstance().deleteRegionalServer(ID, "PRIMARY"));
        assertEquals(0, probe.exitCode());
        assertTrue(probe.output().contains("This DMS is not registered with this Central Server."));
    }
}
