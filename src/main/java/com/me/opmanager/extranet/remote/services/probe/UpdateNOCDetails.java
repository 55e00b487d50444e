/*
 * Command-line tool that rewrites conf/NOCServerDetails.xml under a given home directory. main
 * splits the arguments into positional values and dash-led options, checks for at least four
 * positionals and an integer port, and stores the first positional in the static homeDir. It then
 * calls updateBaseFile with the other positionals and the options. updateBaseFile parses the file,
 * sets server and customer attributes, and saves it back with the DTD file name from the doctype.
 * The process exits with 0 on success and 2 on a usage error or a failed update; copyFile is a
 * separate line-by-line text copy.
 */
package com.me.opmanager.extranet.remote.services.probe;

import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.crimson.parser.Resolver;
import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Purpose of this class is to write NOC Details to NOCServerDetails.xml
 */
public class UpdateNOCDetails
{
    /**
     * Read on every updateBaseFile call to locate the file, so it has to hold the target home
     * directory before the update runs; main sets it from the first positional argument.
     */
    public static String homeDir = "./";

    /**
     * Delegates unchanged to updateBaseFile; main calls this private entry point.
     */
    private boolean updateNOCDetails(String nocServerName, String nocServerPort, String probeID, Properties customerInfo) {
        return updateBaseFile(nocServerName, nocServerPort, probeID, customerInfo);
    }

    /**
     * Returns true only after the document has been saved. Any exception, including a parse
     * failure or a null root reaching getOwnerDocument, is logged and gives false.
     */
    public boolean updateBaseFile(String nocServerName, String nocServerPort, String probeID, Properties customerInfo) {
        try {
            // homeDir is joined with a separator, so it may end with one or not. The default is "./".
            String fileName = new File(UpdateNOCDetails.homeDir, "conf" + File.separator + "NOCServerDetails.xml").getPath();   //No I18N
            File file = new File(fileName);
            Element root = XmlParseUtil.getXmlDocument(file);

            if (root != null) {
                // The search covers Details elements at any depth, and every match gets the same
                // three attributes; existing values are overwritten.
                NodeList list = root.getElementsByTagName("Details");   //No I18N
                int len = list.getLength();
                for (int i = 0; i < len; i++) {
                    Node node = list.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element elt = (Element) node;
                        elt.setAttribute("NOCServerName", nocServerName);   //No I18N
                        elt.setAttribute("NOCServerPort", nocServerPort);   //No I18N
                        elt.setAttribute("DMSID", probeID);   //No I18N
                    }
                }

                NodeList custInfoList = root.getElementsByTagName("CustomerDetails"); //No I18N
                int length = custInfoList.getLength();
                for (int j = 0; j < length; j++) {
                    Node customerNode = custInfoList.item(j);
                    if (customerNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) customerNode;

                        // Customer attributes are written only when -n was given, so -o, -p or -m
                        // without -n leave CustomerDetails unchanged; each of the other three is
                        // set only if present.
                        String cusName = customerInfo.getProperty("-n"); //No I18N
                        if (cusName != null) {
                            element.setAttribute("CustomerName", cusName); //No I18N

                            String orgzn = customerInfo.getProperty("-o"); //No I18N
                            if(orgzn != null) {
                                element.setAttribute("Organisation", orgzn); //No I18N
                            }

                            String cPerson = customerInfo.getProperty("-p"); //No I18N
                            if(cPerson != null) {
                                element.setAttribute("ContactPerson", cPerson); //No I18N
                            }

                            String mail = customerInfo.getProperty("-m"); //No I18N
                            if(mail != null) {
                                element.setAttribute("ContactEmail", mail); //No I18N
                            }
                        }
                    }
                }
            }
            // The cast to the Crimson XmlDocument lets saveDocument take the same document type
            // the parser produced, and its doctype supplies the DTD reference for the rewritten
            // file.
            XmlDocument doc = (XmlDocument) root.getOwnerDocument();
            InputSource source = Resolver.createInputSource(file);
            DocumentType docType = doc.getDoctype();
            // Keeps only the DTD file name from the system ID, e.g. "conf/dtd/NOC.dtd" becomes
            // "NOC.dtd".
            String dtdName = getDTDName(docType.getSystemId());
            // The encoding reported by the input source is reused for writing, and UTF-8 is used
            // when none is reported.
            String encoding = source.getEncoding();
            if (encoding == null) {
                encoding = "UTF-8";   //No I18N
            }
            XmlParseUtil.saveDocument(doc, file, encoding, dtdName);
            return true;
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Error in loading NOCServerDetails.xml ",e);   //No I18N
            return false;
        }
    }

    /**
     * Cuts after the last '/', or after the last '\' only when no '/' exists: "a/b.dtd" gives
     * "b.dtd", "x\y.dtd" gives "y.dtd", and "a.dtd" is returned as is.
     */
    private String getDTDName(String fileName) {
        int index = fileName.lastIndexOf("/"); //No I18N
        if (index < 0) {
            index = fileName.lastIndexOf("\\");   //No I18N
        }
        if (index >= 0) {
            fileName = fileName.substring(index + 1);
        }
        return fileName;
    }

    /**
     * Copies text line by line with the platform's default charset and line separator; it returns
     * false when either file is null or when reading or writing throws, and true after the whole
     * source is written.
     */
    public boolean copyFile(File source, File dest) {
        if (source != null && dest != null) {
            try (BufferedReader bufferedreader = new BufferedReader(new FileReader(source));
                    PrintWriter printwriter = new PrintWriter(new BufferedWriter(new FileWriter(dest)))) {
                String line;
                while ((line = bufferedreader.readLine()) != null) {
                    printwriter.println(line);
                }
                bufferedreader.close();
                printwriter.flush();
                printwriter.close();
                return true;
            }
            catch (Exception ex) {
                DistributedLogManager.DISTERR.fail("Exception while coping the file " + source.getAbsolutePath(), ex);   //No I18N
                return false;
            }
        }
        return false;
    }

    public static void main(String[] args) {
        Properties       options = new Properties();
        ArrayList        remArgs = new ArrayList();
        // Options with values go into options and every other argument into remArgs, in order.
        parseArgs(args, options, remArgs);
        String usage = "\n"
                + "java com.me.opmanager.extranet.remote.services.probe.UpdateNOCDetails \n"
                + "<NMS_HOME> <NOCServerName> <NOCServerPort> <PROBE_ID>\n"
                + "[-n customer_name] [-o customer_organisation] \n"
                + "[-p contact_person] [-m contact_email] \n";

        int size = remArgs.size();
        // usage_error calls System.exit, so with fewer than four positionals nothing below runs.
        if (size < 4) {
            usage_error(usage);
        }

        try {
                // Only checks that the port parses as an int; the original string is what gets
                // written to the file.
                Integer.parseInt((String)remArgs.get(2));
        } catch (Exception e) {
                usage_error("Invalid port: " + remArgs.get(2) + usage);
        }

        homeDir = (String)remArgs.get(0);
        final UpdateNOCDetails nocDetails = new UpdateNOCDetails();
        if (nocDetails.updateNOCDetails((String)remArgs.get(1), (String)remArgs.get(2), (String)remArgs.get(3), options)) {
            System.exit(0);
        } else {
            System.exit(2);
        }
    }

    /**
     * Prints the message to stderr and exits with 2, the same code main uses for a failed update.
     */
    private static void usage_error(String usage) {
        System.err.println(usage);
        System.exit(2);
    }

    /**
     * A "-" argument takes the next argument as its value unless it is the last one or the next
     * also starts with "-", in which case it is dropped. Example: "home srv 8080 id -n cust -m"
     * gives remArgs [home, srv, 8080, id] and options {-n=cust}. A repeated option keeps its last
     * value, and a value beginning with "-" is read as an option.
     */
    private static void parseArgs(String args[], Properties options, ArrayList remArgs) {
        if (args.length == 0) {
            return;
        }

        /* Store positional args and '-' led args  */
        for (int i = 0; i < args.length; i++) {
            String opt = args[i];
            if (opt.startsWith("-")) {
                if ((i + 1 != args.length) && !(args[i + 1].startsWith("-"))) {
                    options.setProperty(opt, args[++i]);
                }
            } else {
                remArgs.add(opt);
            }
        }
    }
}
