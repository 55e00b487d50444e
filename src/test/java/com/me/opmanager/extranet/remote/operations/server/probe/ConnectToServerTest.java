/*
 * Checks the connect tool end to end by running it, and a host, in separate child JVMs, each
 * working in its own copy of a test root under a temporary folder. Config files in the copies are
 * rewritten first so that the tool and the host agree on one free web port. Tests then assert on
 * the child exit codes.
 */
package com.me.opmanager.extranet.remote.operations.server.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.opmanager.extranet.TestRoots;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool in child JVMs from a copy of the probe root against a host stand-in (server role 0,
 * no database) started in its own JVM. Exit codes are seen modulo 256.
 */
public class ConnectToServerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void waitsForStartupAndShutdownOfHost() throws Exception
    {
        // The same port goes into both copies so the tool reaches the host's web server. RMI gets
        // a second free port.
        String port = String.valueOf(freePort());
        File host = copyRoot("central", "host");
        new File(host, "conf/database_params.conf").delete();
        write(new File(host, "conf/serverparameters.conf"), "SERVER_ROLE 0\n");
        write(new File(host, "conf/Ports.properties"), "WEBSERVER_PORT=" + port + "\nRMI_PORT=" + freePort() + "\n");
        File tool = copyRoot("probe", "tool");
        write(new File(tool, "conf/Ports.properties"), "WEBSERVER_PORT=" + port + "\n");

        // The tool starts before the host, so its startup wait begins with nothing listening. It
        // can only exit 0 once the host comes up later.
        Process startup = java(tool, ConnectToServer.class.getName(), "-waitForStartup", "localhost", port, "conf/truststore", "30", "1",
                "nocServer", "localhost", "nocPort", port, "nocProtocol", "http");
        Process server = java(host, "com.adventnet.nms.util.NmsServer", ".");
        try
        {
            assertEquals(0, startup.waitFor());
            // While the host is still running, the shutdown wait is expected to end with 11111.
            // Since 11111 = 43 × 256 + 103, the parent sees 103.
            assertEquals(11111 & 0xFF, java(tool, ConnectToServer.class.getName(), "-waitForShutdown", "conf/truststore", "1", "1").waitFor());
        }
        finally
        {
            // Destroying the host and then waiting for it stops it before the restart check, even
            // when an assertion above fails.
            server.destroy();
            server.waitFor();
        }
        assertEquals(0, java(tool, ConnectToServer.class.getName(), "-reStart", "localhost", port, "conf/truststore", "5", "1",
                "nocServer", "localhost", "nocPort", port, "nocProtocol", "http").waitFor());
    }

    @Test
    public void failedCheckExitsAsFailure() throws Exception
    {
        // Port 0 lets the OS pick a port. Every request gets a 503 with no body (length -1), so
        // the tool never sees the host ready.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> { x.sendResponseHeaders(503, -1); x.close(); });
        server.start();
        try
        {
            String port = String.valueOf(server.getAddress().getPort());
            assertEquals(11111 & 0xFF, java(copyRoot("probe", "tool"), ConnectToServer.class.getName(), "-waitForStartup", "localhost", port,
                    "conf/truststore", "1", "1", "nocServer", "localhost", "nocPort", port, "nocProtocol", "http").waitFor());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void wrongOptionPrintsUsage() throws Exception
    {
        File tool = copyRoot("probe", "tool");
        // -waitFor is not an option the tool takes, so the tool prints its usage text and exits
        // with -11111.
        Process p = java(tool, ConnectToServer.class.getName(), "-waitFor", "conf/truststore", "1", "1");
        // Waiting first means the child has finished writing out.txt before it is read.
        p.waitFor();
        String out = new String(Files.readAllBytes(new File(tool, "out.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(out, out.contains("Usage : "));
        // -11111 + 44 × 256 = 153, which is the low byte the parent sees.
        assertEquals(-11111 & 0xFF, p.exitValue());
    }

    private static int freePort() throws Exception
    {
        // The socket closes on return, so the caller can pass the number on to a child process.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    private static void write(File f, String text) throws Exception
    {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private File copyRoot(String name, String as) throws Exception
    {
        return TestRoots.copy(name, tmp.newFolder(as).toPath());
    }

    /** A child JVM in dir, its output in dir/out.txt. */
    private static Process java(File dir, String... args) throws Exception
    {
        // Merging stderr lets text printed on either stream be found in out.txt. Appending keeps
        // the output of several runs in one folder.
        return new ProcessBuilder(TestRoots.java(args)).directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "out.txt"))).start();
    }
}
