package com.me.opmanager.extranet.remote.operations.server.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        String port = String.valueOf(freePort());
        File host = copyRoot("central", "host");
        new File(host, "conf/database_params.conf").delete();
        write(new File(host, "conf/serverparameters.conf"), "SERVER_ROLE 0\n");
        write(new File(host, "conf/Ports.properties"), "WEBSERVER_PORT=" + port + "\nRMI_PORT=" + freePort() + "\n");
        File tool = copyRoot("probe", "tool");
        write(new File(tool, "conf/Ports.properties"), "WEBSERVER_PORT=" + port + "\n");

        Process startup = java(tool, ConnectToServer.class.getName(), "-waitForStartup", "localhost", port, "conf/truststore", "30", "1",
                "nocServer", "localhost", "nocPort", port, "nocProtocol", "http");
        Process server = java(host, "com.adventnet.nms.util.NmsServer", ".");
        try
        {
            assertEquals(0, startup.waitFor());
            assertEquals(11111 & 0xFF, java(tool, ConnectToServer.class.getName(), "-waitForShutdown", "conf/truststore", "1", "1").waitFor());
        }
        finally
        {
            server.destroy();
            server.waitFor();
        }
        assertEquals(0, java(tool, ConnectToServer.class.getName(), "-reStart", "localhost", port, "conf/truststore", "5", "1",
                "nocServer", "localhost", "nocPort", port, "nocProtocol", "http").waitFor());
    }

    @Test
    public void wrongOptionPrintsUsage() throws Exception
    {
        File tool = copyRoot("probe", "tool");
        Process p = java(tool, ConnectToServer.class.getName(), "-waitFor", "conf/truststore", "1", "1");
        p.waitFor();
        String out = new String(Files.readAllBytes(new File(tool, "out.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(out, out.contains("Usage : "));
        assertEquals(-11111 & 0xFF, p.exitValue());
    }

    private static int freePort() throws Exception
    {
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
        Path src = Paths.get("install", name);
        Path dest = tmp.newFolder(as).toPath();
        for (Path p : (Iterable<Path>) Files.walk(src)::iterator)
        {
            if (!Files.isDirectory(p))
            {
                Files.createDirectories(dest.resolve(src.relativize(p)).getParent());
                Files.copy(p, dest.resolve(src.relativize(p)));
            }
        }
        return dest.toFile();
    }

    /** A child JVM in dir, its output in dir/out.txt. */
    private static Process java(File dir, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                "-Djavax.xml.parsers.DocumentBuilderFactory=com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl",
                "-Djavax.xml.parsers.SAXParserFactory=com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "out.txt"))).start();
    }
}
