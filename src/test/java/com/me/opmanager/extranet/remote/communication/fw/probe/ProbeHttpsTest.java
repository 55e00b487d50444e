/*
 * Checks how probe child JVMs behave when the in-process central server serves only HTTPS. Class
 * setup works in a temp folder, where the JDK keytool makes a key store, exports its certificate
 * and imports it into a trust store. It then starts the central server with that key store and
 * HTTPS settings and empties the probe database schema. Each test builds probe copies through
 * probe(), which swaps the communication init class for the HTTPS one and can copy the trust store
 * in. It then starts them and checks their exit codes and their console or log text.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import static com.me.opmanager.extranet.remote.communication.fw.probe.ProbeProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.opmanager.extranet.CentralTestServer;
import com.me.opmanager.extranet.remote.operations.server.probe.InitRMEProbe;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Probe jobs 2, 11 and 12 against a central server in-process that serves HTTPS from a key store made
 * here with keytool; the probes trust it through conf/OpManager.truststore, made from its certificate.
 */
public class ProbeHttpsTest
{
    /**
     * Temp folder holding central.keystore, central.cer and the trust store; keytool runs with
     * this as its working folder, so the bare file names in its arguments resolve here.
     */
    private static File keys;
    private static CentralTestServer central;

    @BeforeClass
    public static void startCentral() throws Exception
    {
        keys = Files.createTempDirectory("keys").toFile();
        keytool("-genkeypair -alias central -keyalg RSA -dname CN=localhost -validity 2 -keystore central.keystore -keypass changeit");
        keytool("-exportcert -alias central -keystore central.keystore -file central.cer");
        // The -noprompt flag stops keytool from waiting for a yes on the console, which would
        // block the setup.
        keytool("-importcert -noprompt -alias central -file central.cer -storetype JKS -keystore OpManager.truststore");
        // The file array hands the key store to the server, whose settings refer to it as
        // conf/central.keystore with the same changeit password used by keytool.
        central = CentralTestServer.start(new File[] {new File(keys, "central.keystore")}, "WEBSERVER_PROTOCOL https",
                "KEYSTORE_FILE conf/central.keystore", "KEYSTORE_PASSWORD changeit", "PROBE_STATUS_POLL_INTERVAL 1");
        // Empties the probe database once per class; probes started later in this class share
        // whatever the earlier ones write to it.
        CentralTestServer.query(ProbeProcess.db(), "DROP SCHEMA public CASCADE; CREATE SCHEMA public");
    }

    private static void keytool(String args) throws Exception
    {
        // The store password is put before every argument list, and the command is split on single
        // spaces, so no argument may contain a space (CN=localhost has none).
        String cmd = new File(System.getProperty("java.home"), "bin/keytool") + " -storepass changeit " + args;
        // Setup fails unless keytool exits with 0; inheritIO shows keytool's messages in the test
        // output.
        assertEquals(0, new ProcessBuilder(cmd.split(" ")).directory(keys).inheritIO().start().waitFor());
    }

    /** A probe copy whose InitImpl is HTTPSProbeCommInit, with the trust store or without. */
    private static ProbeProcess probe(String dmsID, boolean trusting) throws Exception
    {
        ProbeProcess probe = new ProbeProcess(dmsID, central.port);
        // Replaces the HTTP init class name with the HTTPS one in the copy's communication
        // settings.
        probe.edit("conf/CommunicationInfo.xml", "http.probe.HTTPProbeCommInit", "https.probe.HTTPSProbeCommInit");
        if (trusting)
        {
            // Without this copy the probe has no store holding the central certificate, which the
            // NoTrust case relies on to fail registration.
            Files.copy(new File(keys, "OpManager.truststore").toPath(), new File(probe.root, "conf/OpManager.truststore").toPath());
        }
        return probe;
    }

    @Test
    public void job02BuildCheck() throws Exception
    {
        // The expected message names central build 12000, so a probe at 12001 is newer and must
        // shut itself down with exit code 0.
        ProbeProcess newer = probe("Build12001", true);
        newer.write("html/About.properties", "BUILD_NUMBER 12001\n");
        newer.start();
        assertEquals(0, newer.exitCode());
        assertTrue(newer.output().contains("Central build number 12000 is not compatible with Probe build number 12001. Hence shutting down the probe"));

        ProbeProcess older = probe("Build11999", true);
        older.write("html/About.properties", "BUILD_NUMBER 11999\n");
        // The older build turns smart update on; the update is then expected to fail and the probe
        // to quit with exit code 0.
        older.edit("conf/SmartUpdateManager.xml", "SmartUpdate=\"false\"", "SmartUpdate=\"true\"");
        older.start();
        assertEquals(0, older.exitCode());
        assertTrue(older.output().contains("Problem while performing SmartUpdate with the Central Server. Hence, the DMS will be quitting."));
    }

    /** With jobs 1 and 4 over HTTPS. */
    @Test
    public void job11Https() throws Exception
    {
        ProbeProcess untrusting = probe("NoTrust", false);
        untrusting.start();
        assertEquals(0, untrusting.exitCode());
        assertTrue(untrusting.output().contains("Attempts to registed DMS with Central Server failed."));

        ProbeProcess byAddress = probe("ByAddress", true); // the certificate names localhost only
        byAddress.edit("conf/NOCServerDetails.xml", "NOCServerName=\"localhost\"", "NOCServerName=\"127.0.0.1\"");
        byAddress.start();
        assertEquals(0, byAddress.exitCode());
        assertTrue(byAddress.output().contains("Attempts to registed DMS with Central Server failed."));

        ProbeProcess probe = probe("Secure1", true);
        probe.startAndWait();
        // Read after startAndWait, so the wait below passes only once a later status has reached
        // the central over HTTPS.
        long registered = DistributedNocUtil.getInstance().getUpdateTime(probe.id);
        assertTrue(probe.read("conf/ProbeSettings.xml").contains("<ProbeSettings"));
        waitFor(() -> DistributedNocUtil.getInstance().getUpdateTime(probe.id) > registered);
        // Job 4 over HTTPS: the central must record the probe as lost after the stop and as
        // reestablished after the restart.
        probe.stopAndComeBack(central);
        probe.stop();
    }

    @Test
    public void job12InitRMEProbe() throws Exception
    {
        ProbeProcess tool = probe("Tool", true);
        // Every row reuses the one copy and runs InitRMEProbe as the main class; for example, row
        // two writes build 12001 against central 12000 and expects exit 0 with the 'greater than'
        // message.
        String[][] cases = { // probe build, probe product, exit code, message
            {"12000", "NetworkMonitor", "1", "both central and probe are in the same version"},
            {"12001", "NetworkMonitor", "0", "Probe Build Number is greater than Central Build Number."},
            {"11999", "NetworkMonitor", "0", "Problem while performing SmartUpdate with the Central Server. Hence, the DMS will be quitting."},
            {"12000", "Other", "0", "Both Central and Probe are from Different product."}};
        for (String[] c : cases)
        {
            tool.write("html/About.properties", "BUILD_NUMBER " + c[0] + "\n");
            // The \w+ pattern matches whatever product name the previous row left, so each row can
            // overwrite it.
            tool.edit("conf/SmartUpdateManager.xml", "ProductName=\"\\w+\"", "ProductName=\"" + c[1] + "\"");
            // javax.net.ssl.trustStore is the standard JSSE property for the default trust store;
            // the central is named by host, port and protocol arguments.
            tool.start("-Djavax.net.ssl.trustStore=" + new File(tool.root, "conf/OpManager.truststore"), InitRMEProbe.class.getName(),
                    "ROOT_DIR", tool.root.getPath(), "nocServer", "localhost", "nocPort", String.valueOf(central.port), "nocProtocol", "https");
            // The expected message doubles as the assertion text, so a failure shows which row
            // broke.
            assertEquals(c[3], Integer.parseInt(c[2]), tool.exitCode());
            assertTrue(tool.output(), tool.output().contains(c[3]));
        }
        // by an address the certificate does not name
        tool.edit("conf/SmartUpdateManager.xml", "ProductName=\"\\w+\"", "ProductName=\"NetworkMonitor\"");
        tool.start("-Djavax.net.ssl.trustStore=" + new File(tool.root, "conf/OpManager.truststore"), InitRMEProbe.class.getName(),
                "ROOT_DIR", tool.root.getPath(), "nocServer", "127.0.0.1", "nocPort", String.valueOf(central.port), "nocProtocol", "https");
        assertEquals(0, tool.exitCode());
        assertTrue(tool.output(), tool.output().contains("Problem while performing SmartUpdate with the Central Server. Hence, the DMS will be quitting."));
        // The https protocol value must still be saved in SmartUpdateManager.xml even though the
        // run failed.
        assertTrue(tool.read("conf/SmartUpdateManager.xml").contains("Value=\"https\""));
    }
}
