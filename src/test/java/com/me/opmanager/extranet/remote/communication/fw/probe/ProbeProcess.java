package com.me.opmanager.extranet.remote.communication.fw.probe;

import static org.junit.Assert.assertTrue;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsServer;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.CentralTestServer;
import com.me.opmanager.extranet.TestRoots;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * A probe in a child JVM on a copy of install/probe (free ports, database test.probe.db, 1 s read and
 * write intervals), its console and logs read back as text. The child runs main below: the host, then
 * commands read from stdin, each answered on the console as "<< command = result".
 */
public class ProbeProcess
{
    private static final String DB_URL = "jdbc:postgresql://localhost:5432/" + System.getProperty("test.probe.db", "probe");
    public final File root;
    public final int rmiPort;
    public String id;
    private Process process;
    private Writer commands;
    private int runs;

    public ProbeProcess(String dmsID, int centralPort) throws Exception
    {
        root = TestRoots.copy("probe", Files.createTempDirectory("probe"));
        // server-side COPY of a migration writes below the root as the database server's OS user
        root.setExecutable(true, false);
        rmiPort = freePort();
        write("conf/Ports.properties", "WEBSERVER_PORT=" + freePort() + "\nRMI_PORT=" + rmiPort + "\n");
        edit("conf/database_params.conf", "URL=.*", "URL=" + DB_URL);
        edit("conf/CommunicationInfo.xml", "Value=\"5\"", "Value=\"1\"");
        central(dmsID, centralPort);
    }

    /** Sets the central server's port and the DMS ID in NOCServerDetails.xml. */
    public void central(String dmsID, int port) throws Exception
    {
        id = dmsID;
        edit("conf/NOCServerDetails.xml", "NOCServerPort=\"\\d+\" DMSID=\"\\w+\"", "NOCServerPort=\"" + port + "\" DMSID=\"" + dmsID + "\"");
    }

    /**
     * Starts the probe (umask 000, for server-side COPY), or with args another main class in the copy;
     * the output of earlier runs is kept as out<n>.txt and logs<n>.
     */
    public void start(String... args) throws Exception
    {
        new File(root, "out.txt").renameTo(new File(root, "out" + runs + ".txt"));
        new File(root, "logs").renameTo(new File(root, "logs" + runs++));
        List<String> cmd = new ArrayList<String>(Arrays.asList("sh", "-c", "umask 000; exec \"$@\"", "sh"));
        cmd.addAll(TestRoots.java(args.length > 0 ? args : new String[] { ProbeProcess.class.getName(), "." }));
        process = new ProcessBuilder(cmd).directory(root).redirectErrorStream(true).redirectOutput(new File(root, "out.txt")).start();
        commands = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    }

    /** Starts the probe and waits until the host has started its modules (RemoteProbe). */
    public void startAndWait() throws Exception
    {
        start();
        waitFor(() -> {
            assertTrue(output(), process.isAlive());
            return read("out.txt").contains("EXTRANET initialized");
        });
    }

    public boolean isAlive()
    {
        return process != null && process.isAlive();
    }

    /** Ends the probe as a stop of its server does (the shutdown hooks run). */
    public void stop() throws Exception
    {
        process.destroy();
        process.waitFor();
    }

    public int exitCode() throws Exception
    {
        waitFor(() -> !process.isAlive());
        return process.exitValue();
    }

    /** The console, then the logs, of the current run. */
    public String output() throws Exception
    {
        return read("out.txt") + read("logs/distout.txt") + read("logs/disterr.txt");
    }

    /** Sends a command to the running probe and returns its answer. */
    public String call(String command) throws Exception
    {
        int from = read("out.txt").length();
        commands.write(command + "\n");
        commands.flush();
        String mark = "<< " + command + " = ";
        String[] answer = new String[1];
        waitFor(() -> {
            String out = read("out.txt");
            int at = out.indexOf(mark, from), end = at < 0 ? -1 : out.indexOf('\n', at);
            answer[0] = end < 0 ? null : out.substring(at + mark.length(), end);
            return end >= 0;
        });
        return answer[0];
    }

    public String read(String path) throws Exception
    {
        return text(new File(root, path));
    }

    /** The file's text, empty when it does not exist. */
    public static String text(File f) throws Exception
    {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : "";
    }

    public void write(String path, String text) throws Exception
    {
        Files.write(new File(root, path).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Replaces each match of the regular expression. */
    public void edit(String path, String regex, String to) throws Exception
    {
        write(path, read(path).replaceAll(regex, to));
    }

    /**
     * Job 4 on the running probe: stopped, the central server reports it lost once twice its poll
     * interval (set to 2 s) has passed without news of it; started again, reestablished.
     */
    public void stopAndComeBack(CentralTestServer central) throws Exception
    {
        stop();
        pollInterval(2);
        String events = "select max(ID) from Event where ENTITY=? and EVENTTYPE=?", lost = "Probe Communication Lost";
        waitFor(() -> central.query(events, id, lost) != null);
        long lostAt = Long.parseLong(central.query("select TTIME from Event where ID=(" + events + ")", id, lost));
        assertTrue(lostAt - SPPNOCHandler.getInstance().getSession(id).getLastUpdateTime() >= 4000);
        startAndWait();
        waitFor(() -> central.query(events + " and ID>(" + events + ")", id, "Probe Communication Reestablished", id, lost) != null);
        // again should the central server's status check have written the region back meanwhile
        do
        {
            pollInterval(60);
            Thread.sleep(1500);
        }
        while (NmsWrapperUtil.getTopoAPI().getByName(id).getPollInterval() != 60);
    }

    /** Sets the poll interval of the probe's region on the central server. */
    private void pollInterval(int seconds) throws Exception
    {
        ManagedObject region = NmsWrapperUtil.getTopoAPI().checkOut(id);
        region.setPollInterval(seconds);
        NmsWrapperUtil.getTopoAPI().updateObject(region, false, true);
    }

    /** The probe's database: test.probe.db, by default probe. */
    public static Connection db() throws Exception
    {
        return DriverManager.getConnection(DB_URL, "nms", "nms");
    }

    public static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    public static void waitFor(Callable<Boolean> check) throws Exception
    {
        for (long end = System.currentTimeMillis() + 90000; !check.call(); Thread.sleep(200))
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** The probe: the host, then the commands; the end of stdin (the test is gone) ends it. */
    public static void main(String[] args) throws Exception
    {
        NmsServer.main(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
        {
            String[] w = line.split(" ");
            Object result = switch (w[0])
            {
                case "send" -> NOCServerCommAPI.getInstance().sendData(DataObjectUtil.getDataObject(XmlParseUtil.createDocElement(
                        XmlParseUtil.createNodeFromProperties(new Properties() {{ setProperty("n", w[2]); }}, "Data"))), 99, Integer.parseInt(w[1])) + " " + Arrays.toString(
                        new File(FileHandler.getFilePath("communication/" + (w[1].equals("1") ? "high" : "low") + "priority")).list((d, n) -> n.startsWith("BUF")));
                case "mark" -> SPPConfDownload.getInstance().updateXmlWithUploadInfo(w[1], w[2], w[3]);
                case "count" -> LicenseQueryUtil.getAvailableDeviceCount();
                case "exceed" -> LicenseQueryUtil.isDeviceCountExceed();
                default -> NmsUtil.getProbeKey();
            };
            System.out.println("<< " + line + " = " + result);
        }
        System.exit(0);
    }
}
