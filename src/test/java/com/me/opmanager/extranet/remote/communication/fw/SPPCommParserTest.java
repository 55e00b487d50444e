/*
 * Works on a copy of install/probe/conf in a temporary folder, with PureUtils.rootDir pointing
 * there so the code under test reads and writes the copy. The first test reads
 * CommunicationInfo.xml through SPPCommParser, changes InitImpl and checks the file and its
 * DOCTYPE on disk. It then writes an empty and a duplicated Communication section and checks that
 * each is reported on SystemUtil.cout, empties the main properties and leaves the file byte for
 * byte unchanged. The second test checks that SmartUpdateManager.UpdateProtocol writes the
 * protocol and does not rewrite the file when given the same value again.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.management.log.SystemUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.utils.common.SmartUpdateManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * Communication settings of a copy of the probe root: conf/CommunicationInfo.xml and
 * conf/SmartUpdateManager.xml.
 */
public class SPPCommParserTest
{
    /**
     * Expected InitImpl values: the plain HTTP probe initializer here, and the HTTPS one on the
     * next line.
     */
    private static final String HTTP = "com.me.opmanager.extranet.remote.communication.http.probe.HTTPProbeCommInit";
    private static final String HTTPS = "com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit";

    /**
     * As a ClassRule, one folder serves the whole class and is deleted after all its tests have
     * run.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by both tests, which edit files inside it but never the same file.
     */
    private static File conf;

    @BeforeClass
    public static void copyRoot() throws Exception
    {
        // A relative path, resolved against the working directory, so the tests must run from the
        // repository root.
        Path src = Paths.get("install/probe/conf");
        conf = tmp.newFolder("conf");
        // Only the top level is copied; for a subfolder, Files.copy creates an empty folder
        // without its contents.
        for (File f : src.toFile().listFiles())
        {
            Files.copy(f.toPath(), new File(conf, f.getName()).toPath());
        }
        // rootDir is set with a trailing separator, in the form the code under test expects.
        PureUtils.rootDir = tmp.getRoot().getAbsolutePath() + File.separator;
    }

    @Test
    public void readsEditsAndRefusesCommunicationInfo() throws Exception
    {
        // Before any edit, the values come from the copied file: HTTP as InitImpl and 5 for both
        // intervals.
        SPPCommParser parser = SPPCommParser.getInstance();
        assertEquals(HTTP, parser.getMainProps().getProperty("InitImpl"));
        assertEquals("5", parser.getUserProps().getProperty("ReadInterval"));
        assertEquals(HTTP, parser.getCommunicationProps().getProperty("InitImpl"));
        assertEquals("5", parser.getCommunicationProps().getProperty("WriteInterval"));

        File file = new File(conf, "CommunicationInfo.xml");
        // editInitImpl must change both the in-memory value and the file on disk, and the two
        // checks below test each.
        parser.editInitImpl(HTTPS);
        assertEquals(HTTPS, parser.getMainProperty("InitImpl"));
        Element root = XmlParseUtil.getXmlDocument(file, true);
        assertEquals(HTTPS, ((Element) root.getElementsByTagName("MainProps").item(0)).getAttribute("InitImpl"));
        // The rewritten file must keep its DOCTYPE naming CommunicationInfo.dtd.
        assertEquals("CommunicationInfo.dtd", XmlParseUtil.getDTDName(file));

        String comm = "<Communication><MainProps InitImpl=\"" + HTTP + "\"/><UserProps/></Communication>";
        // Each case pairs the body of CommunicationInfo with the phrase expected in the message:
        // an empty body has no entries, and two Communication elements are duplicates.
        String[][] cases = { { "", "contains no entries" }, { comm + comm, "contains duplicate entries" } };
        // The original stream is saved so the finally block can restore it even if editInitImpl
        // throws.
        PrintStream cout = SystemUtil.cout;
        for (String[] c : cases)
        {
            Files.write(file.toPath(), ("<?xml version=\"1.0\"?><!DOCTYPE CommunicationInfo SYSTEM \"CommunicationInfo.dtd\">"
                    + "<CommunicationInfo>" + c[0] + "</CommunicationInfo>").getBytes(StandardCharsets.UTF_8));
            // The snapshot is taken after the bad file is written, so the check at the end proves
            // that editInitImpl did not rewrite it.
            byte[] before = Files.readAllBytes(file.toPath());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Output is captured with autoflush so the message is in the buffer when it is read.
            SystemUtil.cout = new PrintStream(out, true);
            try
            {
                parser.editInitImpl(HTTPS);
            }
            finally
            {
                SystemUtil.cout = cout;
            }
            String text = out.toString();
            assertTrue(text, text.contains("CommunicationInfo.xml " + c[1] + ". Please configure the CommunicationInfo.xml properly and restart"));
            // A refused file must leave the main properties empty rather than keeping the earlier
            // HTTPS value.
            assertTrue(parser.getMainProps().isEmpty());
            assertArrayEquals(before, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void smartUpdateProtocolIsRewrittenOnlyWhenItChanges() throws Exception
    {
        File file = new File(conf, "SmartUpdateManager.xml");
        SmartUpdateManager.UpdateProtocol("https");
        Element root = XmlParseUtil.getXmlDocument(file, true);
        // The protocol sits in the third Properties element of the copied file, so this index
        // depends on that file's order.
        Element protocol = (Element) root.getElementsByTagName("Properties").item(2);
        assertEquals("https", protocol.getAttribute("Value"));
        assertEquals("SmartUpdateManager.dtd", XmlParseUtil.getDTDName(file));

        byte[] before = Files.readAllBytes(file.toPath());
        long modified = file.lastModified();
        // Waiting over a second matters because file times may have one-second resolution;
        // otherwise an unchanged lastModified would not prove that no write happened.
        Thread.sleep(1100);
        SmartUpdateManager.UpdateProtocol("https");
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
        // Unchanged bytes alone could hide a rewrite of identical content; the unchanged timestamp
        // rules that out.
        assertEquals(modified, file.lastModified());
    }
}
