package com.me.opmanager.extranet.utils.common;

import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.io.File;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.crimson.parser.Resolver;
import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Class to update the SmartUpdateManager.xml's protocol value 
 */
public class SmartUpdateManager {

    private static SmartUpdateManager smartUpdate = null;

    /**
     * The path is built once, when the class loads, from PureUtils.rootDir at that moment. Later
     * changes to rootDir are not seen.
     */
    private static String fileToUpdate = PureUtils.rootDir+"conf"+ File.separator +"SmartUpdateManager.xml";     //No I18N


    /**
     * The instance is created lazily on the first call.
     */
    public static SmartUpdateManager getInstance(){
        if (smartUpdate == null)
            smartUpdate = new SmartUpdateManager();
            return smartUpdate;
    }

    private static void SmartUpdateManager(){
    }

    /**
     * This method will be used to update the Protocol value in SmartUpdateManager.xml
     * @param protocol protocol name to be seted in the SmartUpdateManager.xml file
     */
    public static void UpdateProtocol(String protocol){
        boolean updateProtocol = false;
        try {
            File sumFile = new File(fileToUpdate);
            Element root =  getXmlDocument(sumFile,true);                       // get the element tree of the specified xml file
            NodeList commNode = root.getElementsByTagName("UpdateManagerClient");  //No I18N
            Element updNode = (Element)commNode.item(0);
            NodeList transport = updNode.getElementsByTagName("Transport");        //No I18N
            Element tranNode = (Element)transport.item(0);
            NodeList props = tranNode.getElementsByTagName("Properties");        //No I18N
            // getElementsByTagName returns descendants in document order, so index 2 is the third
            // Properties element anywhere under Transport. Fewer than three elements makes this
            // null, which ends in the outer catch.
            Node proNode = props.item(2);
            NamedNodeMap proMap = proNode.getAttributes();
            int size = proMap.getLength();
            for(int i=0;i<size;i++) {
                Node key = proMap.item(i);
                String nodeName = key.getNodeName();
                if (nodeName.equals("Value"))  { //No I18N
                    String curProtocol = key.getNodeValue();
                    if(!protocol.equals(curProtocol)){
                        key.setNodeValue(protocol);
                        updateProtocol = true;
                    }
                }
            }
            // The file is rewritten only when the value actually differs, so an unchanged protocol
            // leaves it untouched.
            if(updateProtocol){
                try{
                    TransformerFactory fac = TransformerFactory.newInstance(); 
                    Transformer trans = fac.newTransformer();                                 
                    // Output is indented, declares SmartUpdateManager.dtd and uses ISO-8859-1. It
                    // overwrites the file that was read.
                    trans.setOutputProperty(OutputKeys.INDENT,"yes");               //No I18N
                    trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,"SmartUpdateManager.dtd");    //No I18N
                    trans.setOutputProperty(OutputKeys.ENCODING,"ISO-8859-1");          //No I18N
    
                    DOMSource domSource = new DOMSource(root);
                    StreamResult result = new StreamResult (new File (fileToUpdate));
                    trans.transform(domSource, result);
                    DistributedLogManager.DISTOUT.log("Protocol in SmartUpdateManager Updated Successfully",3);  //No I18N
                }
                catch(Exception ex){
                    DistributedLogManager.DISTERR.fail("Unable to Update Protocol in SmartUpdateManager.xml ",ex);  //No I18N
                }
            }
        }
        catch(Exception ex){
            DistributedLogManager.DISTERR.fail("Unable to Update Protocol in SmartUpdateManager.xml",ex);   //No I18N
        }
    }

    /**
    * Used for creating xmldocument, Retreives the Element Tree corresponding to the specified file 
    * @param file the source file.
    * @param validating not used; the document is always parsed with validation.
    * @return root element of the parsed document.
    */
    public static Element getXmlDocument(File file,boolean validating) throws Exception {

        Element root = null;

        try{
            InputSource input = Resolver.createInputSource(file); 
            XmlDocument doc = XmlDocument.createXmlDocument(input, true);
            root = doc.getDocumentElement();
        }
        catch(Exception e){
            // The rethrown Exception carries only the message. The original type and stack trace
            // are not kept.
            throw new Exception(e.getMessage());
        }
        return root;

    }
}
