// Stand-in for the smart-update manager API: reads the product name (UpdateManagerClient attribute ProductName) from conf/SmartUpdateManager.xml.
package com.adventnet.tools.sum.common.api;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class UpdateManagerAPIImpl {

    private File file;

    public void init(Properties props) {
        File conf = new File(props.getProperty("ConfPath", "conf"));
        if (!conf.isAbsolute()) {
            String root = props.getProperty("RootDir", "");
            conf = new File(root.isEmpty() ? null : root, conf.getPath());
        }
        file = new File(conf, "SmartUpdateManager.xml");
    }

    /** The first UpdateManagerClient element of a SmartUpdateManager.xml, read without its DTD; null when absent. */
    public static Element readClient(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return (Element) builder.parse(file).getElementsByTagName("UpdateManagerClient").item(0);
    }

    /** The ProductName attribute of the first UpdateManagerClient element; "" when absent. */
    public String getProductName() throws IOException {
        try {
            Element client = readClient(file);
            return client == null ? "" : client.getAttribute("ProductName");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read " + file + ": " + e.getMessage());
        }
    }
}
