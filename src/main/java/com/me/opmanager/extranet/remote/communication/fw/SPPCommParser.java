/*
 * Loads the single Communication entry of conf/CommunicationInfo.xml under the product root into
 * two property maps, and serves lookups from them through one lazily created shared instance.
 * Attributes of MainProps become communicationProps, and each Property child of UserProps adds a
 * trimmed Name/Value pair to userProps. The constructor does the first load, getters reload only
 * when a map is null, and editInitImpl rewrites the InitImpl attribute on disk and then reloads
 * both maps. Load failures are printed and logged, not thrown to callers, so a bad file leaves the
 * maps empty or partly filled.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.management.log.SystemUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.File;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SPPCommParser
{
    /**
     * Path built from PureUtils.rootDir; loadFile and editInitImpl both read it, and editInitImpl
     * also writes it back.
     */
    private String fileName = PureUtils.rootDir +"conf"+ File.separator +"CommunicationInfo.xml";
	  /**
	   * Shared instance, created once by getInstance while holding the class lock.
	   */
	  private static SPPCommParser sppUtil = null; 
	  private Properties communicationProps = null;
    private Properties userProps = null;
    
    private SPPCommParser() 
    {
      loadFile();
    }
    
	  /**
	   * Synchronized so two concurrent first callers cannot each construct an instance and load
	   * the file twice; later calls return the same object.
	   */
	  public static synchronized SPPCommParser getInstance()
	  {
      if(sppUtil == null)
      {
        sppUtil = new SPPCommParser();
      }
		
      return sppUtil;
  	}

    /**
     * Builds a fresh Properties from the main entries and then the user entries, so for a key
     * present in both the user value wins; changes to the result do not touch the stored maps.
     */
    public Properties getCommunicationProps()
    {
        Properties toReturn = new Properties();
        toReturn.putAll(communicationProps);
        toReturn.putAll(userProps);
        return toReturn;
    }

    /**
     * Returns the stored map itself rather than a merged copy, so a caller's changes affect later
     * lookups through this instance.
     */
    public Properties getMainProps()
    {
        return communicationProps;
    }

    public Properties getUserProps()
    {
        return userProps;
    }
	  
    private void loadFile() 
    {
      try
      {
          // Both maps are replaced before parsing starts, so a failed reload leaves new, possibly
          // partly filled maps instead of the previous contents.
          communicationProps = new Properties();
          userProps = new Properties();
          File file = new File(fileName);
          Element root = XmlParseUtil.getXmlDocument(file, true);
          NodeList commNode = root.getElementsByTagName("Communication");
          
          // Exactly one Communication element is accepted; zero or several raise
          // IllegalArgumentException, which the catch below logs instead of propagating.
          if(commNode.getLength()==0)
          {
              SystemUtil.cout.println("");
              SystemUtil.cout.println(NmsUtil.GetString("CommunicationInfo.xml contains no entries. Please configure the CommunicationInfo.xml properly and restart")); //NO I18N
              throw new IllegalArgumentException("CommunicationInfo Xml contains no entries");
          }
          if(commNode.getLength() > 1)
          {
              SystemUtil.cout.println("");
              SystemUtil.cout.println(NmsUtil.GetString("CommunicationInfo.xml contains duplicate entries. Please configure the CommunicationInfo.xml properly and restart")); //NO I18N
              throw new IllegalArgumentException("CommunicationInfo Xml contains duplicate entries or more than one two way communication in Central server is not supported");
          }
          Element comm = (Element)commNode.item(0);
          NodeList mainNode = comm.getElementsByTagName("MainProps");
          NodeList userNode = comm.getElementsByTagName("UserProps");

          // Only the first MainProps element is read, and each of its XML attributes becomes one
          // entry keyed by attribute name, with the value stored untrimmed.
          Node mainElement = mainNode.item(0);
          NamedNodeMap mainMap = mainElement.getAttributes();
          int size = mainMap.getLength();
          for(int i=0;i<size;i++)
          {
              Node prop = mainMap.item(i);
              communicationProps.put(prop.getNodeName(),prop.getNodeValue());
          }
          
          // Only the first UserProps element is read; keys and values are trimmed, so Name=" port
          // " Value=" 80 " is stored as port=80, and a later Property with the same Name
          // overwrites an earlier one.
          Element userElement = (Element)userNode.item(0);
          NodeList childProperties = userElement.getElementsByTagName("Property");
          size = childProperties.getLength();
          for(int i=0;i<size;i++)
          {
              Element prop = (Element)childProperties.item(i);
              String key = prop.getAttribute("Name");
              String value = prop.getAttribute("Value");
              userProps.put(key.trim(), value.trim());
          }
      }
      catch(Exception excp)
      {
        // Any parse or structure error ends here: the message is printed and logged, and the
        // caller of loadFile sees no exception.
        SystemUtil.cout.println("");
        SystemUtil.cout.println(NmsUtil.GetString("Please configure the CommunicationInfo.xml properly and restart")); //NO I18N
        DistributedLogManager.DISTERR.fail("Cannot load CommunicationConf ",excp); //NO I18N
      }
    }
	  
    public String getMainProperty(String key)
    {
      String value = null;
      try
      {
        // Reloads only when the map is null; otherwise the answer comes from the cached map, and
        // the method returns null for an absent key.
        if(communicationProps == null)
        {
          loadFile();
        }
        value = (String)communicationProps.get(key);
      }
      catch(Exception e)
      {
          SystemUtil.cout.println("");
          SystemUtil.cout.println(NmsUtil.GetString("Please configure the CommunicationInfo.xml properly and restart")); //NO I18N
          DistributedLogManager.DISTERR.fail("Error in loading file and the error is :"+e.getMessage(),null); //NO I18N
      }
      return value;
    }
    
    public String getUserProperty(String key)
    {
      String value = null;
      try
      {
        if(userProps == null)
        {
          loadFile();
        }
        value = (String)userProps.get(key);
      }
      catch(Exception e)
      {
          SystemUtil.cout.println("");
          SystemUtil.cout.println(NmsUtil.GetString("Please configure the CommunicationInfo.xml properly and restart")); //NO I18N
          DistributedLogManager.DISTERR.fail("Error in loading file and the error is :"+e.getMessage(),null); //NO I18N
      }
      return value;
    }

    public String getCommunicationProperty(String key)
    {
        String value = null;
        try
        {
            if(userProps == null || communicationProps ==null)
            {
                loadFile();
            }
            // Checks the main map first and falls back to the user map only when the key is
            // missing there, the reverse of getCommunicationProps, where user values take
            // precedence.
            value = (String)communicationProps.get(key);
            if(value == null)
            {
                value = (String)userProps.get(key);
            }
        }
        catch(Exception e)
      {
          SystemUtil.cout.println("");
          SystemUtil.cout.println(NmsUtil.GetString("Please configure the CommunicationInfo.xml properly and restart")); //NO I18N
          DistributedLogManager.DISTERR.fail("Error in loading file and the error is :"+e.getMessage(),null); //NO I18N
      }
        return value;
    }

    /**
     * Sets the InitImpl attribute of the first MainProps element to implName and writes the whole
     * document back to the same file.
     */
    public void editInitImpl(String implName)
    {
        try
        {
            File file = new File(fileName);
            Element root = XmlParseUtil.getXmlDocument(file, true);
            NodeList commNode = root.getElementsByTagName("Communication");
            if(commNode.getLength()==0)
            {
                SystemUtil.cout.println("");
                SystemUtil.cout.println(NmsUtil.GetString("CommunicationInfo.xml contains no entries. Please configure the CommunicationInfo.xml properly and restart")); //NO I18N
                throw new IllegalArgumentException("CommunicationInfo Xml contains no entries");
            }
            if(commNode.getLength() > 1)
            {
                SystemUtil.cout.println("");
                SystemUtil.cout.println(NmsUtil.GetString("CommunicationInfo.xml contains duplicate entries. Please configure the CommunicationInfo.xml properly and restart")); //NO I18N
                throw new IllegalArgumentException("CommunicationInfo Xml contains duplicate entries or more than one two way communication in Central server is not supported");
            }
            Element comm = (Element)commNode.item(0);
            NodeList mainNode = comm.getElementsByTagName("MainProps");
            Node mainElement = mainNode.item(0);
            NamedNodeMap mainMap = mainElement.getAttributes();
            int size = mainMap.getLength();
            for(int i=0;i<size;i++)
            {
                Node prop = mainMap.item(i);
                String nodeName = prop.getNodeName();
                // Only an existing InitImpl attribute is changed; none is added, but the file is
                // still rewritten.
                if(nodeName.equals("InitImpl"))
                {
                    prop.setNodeValue(implName);
                }
            }
            try
            {
            	// Writes from the root element with indentation, a DOCTYPE system id and UTF-8
            	// encoding; a write failure is printed here and does not skip the reload below.
            	TransformerFactory fac = TransformerFactory.newInstance();
            	Transformer trans = fac.newTransformer();
            	trans.setOutputProperty(OutputKeys.INDENT, "yes"); //NO I18N
            	trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "CommunicationInfo.dtd"); //NO I18N
            	trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //NO I18N
                DOMSource domSource = new DOMSource(root);
                StreamResult result = new StreamResult(new File(fileName));
                trans.transform(domSource, result);
            }
            catch (Exception e)
            {
				e.printStackTrace();
			}
        }catch(Exception e){
            e.printStackTrace();
        }
        finally{
            // Runs even after a failure so that the cached maps match whatever the file now holds.
            loadFile();
        }
    }
}
