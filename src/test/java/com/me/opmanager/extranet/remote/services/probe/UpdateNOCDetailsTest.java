/*
 * Checks the tool that rewrites the probe's conf/NOCServerDetails.xml from command-line arguments:
 * home folder, central server name, port, probe id, and the optional -n and -o pairs. Each test
 * runs the tool in a child JVM inside a fresh copy of the probe root. It then reads the file back
 * to check attributes, or checks that bad input leaves the file byte for byte unchanged.
 */
package com.me.opmanager.extranet.remote.services.probe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.opmanager.extranet.TestRoots;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * Runs the tool as its users do: in a child JVM whose working folder is a copy of the probe root.
 */
public class UpdateNOCDetailsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rewritesDetailsAndCustomerOnlyWithName() throws Exception
    {
        File root = copyProbeRoot();
        File xml = new File(root, "conf/NOCServerDetails.xml");
        // a DTD named with a path is saved back by its file name
        String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        // Points the DTD at a relative path so the test can check that the tool saves only the
        // file name back.
        Files.write(xml.toPath(), text.replace("\"NOCServerDetails.dtd\"", "\"../conf/NOCServerDetails.dtd\"")
                .getBytes(StandardCharsets.UTF_8));

        // "./" is the copy root, since run uses the copy as the child's working folder.
        assertEquals(0, run(root, "./", "central.example", "9443", "DMS7", "-n", "Acme", "-o", "AcmeOrg").exitValue());
        Element root1 = XmlParseUtil.getXmlDocument(xml, true);
        Element details = (Element) root1.getElementsByTagName("Details").item(0);
        assertEquals("central.example", details.getAttribute("NOCServerName"));
        assertEquals("9443", details.getAttribute("NOCServerPort"));
        assertEquals("DMS7", details.getAttribute("DMSID"));
        Element customer = (Element) root1.getElementsByTagName("CustomerDetails").item(0);
        assertEquals("Acme", customer.getAttribute("CustomerName"));
        assertEquals("AcmeOrg", customer.getAttribute("Organisation"));
        assertEquals("NOCServerDetails.dtd", XmlParseUtil.getDTDName(xml));

        // without -n the customer attributes stay as they are
        assertEquals(0, run(root, "./", "other", "80", "DMS8", "-o", "Ignored").exitValue());
        Element root2 = XmlParseUtil.getXmlDocument(xml, true);
        assertEquals("DMS8", ((Element) root2.getElementsByTagName("Details").item(0)).getAttribute("DMSID"));
        assertEquals("AcmeOrg", ((Element) root2.getElementsByTagName("CustomerDetails").item(0)).getAttribute("Organisation"));

        // a home given without a trailing separator
        assertEquals(0, run(root, ".", "third", "81", "DMS9").exitValue());
        assertEquals("DMS9", ((Element) XmlParseUtil.getXmlDocument(xml, true).getElementsByTagName("Details").item(0)).getAttribute("DMSID"));
    }

    @Test
    public void badPortOrTooFewArgumentsPrintUsageAndLeaveFile() throws Exception
    {
        File root = copyProbeRoot();
        Path xml = new File(root, "conf/NOCServerDetails.xml").toPath();
        byte[] before = Files.readAllBytes(xml);
        // Two bad cases: a non-numeric port, and only three positional arguments with no probe id.
        for (String[] args : new String[][] { { "./", "central.example", "94x3", "DMS7" }, { "./", "central.example", "9443" } })
        {
            Process p = run(root, args);
            // stderr is read after the child has ended; run discards stdout.
            String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            // Both cases exit with 2 and print the usage line to stderr.
            assertEquals(2, p.exitValue());
            assertTrue(err, err.contains("<NMS_HOME> <NOCServerName> <NOCServerPort> <PROBE_ID>"));
            // The file is compared with the bytes read before any run, so even a partial rewrite
            // would fail the test.
            assertArrayEquals(before, Files.readAllBytes(xml));
        }
    }

    private File copyProbeRoot() throws Exception
    {
        return TestRoots.copy("probe", tmp.newFolder("probe").toPath());
    }

    private static Process run(File dir, String... args) throws Exception
    {
        List<String> cmd = TestRoots.java(UpdateNOCDetails.class.getName());
        cmd.addAll(Arrays.asList(args));
        // stdout is discarded while stderr stays piped for the usage check. Waiting before
        // returning lets callers read exitValue at once.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        p.waitFor();
        return p;
    }
}
