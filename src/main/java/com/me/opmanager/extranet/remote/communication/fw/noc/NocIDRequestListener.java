/*
 * Turns a probe's ID request into a registration. The request's attributes become a Properties
 * passed to RegionalServerHandler.addRegionalServer. A successful registration also opens or
 * stamps the region's session in SPPNOCHandler before the answer is built. The answer is an
 * IDResponse document with one Element child holding the answer properties. Exceptions become a
 * failure answer instead of propagating.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.util.Map;
import java.util.Properties;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Registration of a probe (ID request): adds or updates the region and answers with its IDs.
 */
public class NocIDRequestListener
{
    private static final NocIDRequestListener INSTANCE = new NocIDRequestListener();

    private NocIDRequestListener()
    {
    }

    public static NocIDRequestListener getInstance()
    {
        return INSTANCE;
    }

    /**
     * request: the ID request's first child, whose attributes are the region's properties.
     * Answers status success (with the region's properties and freshStart), registered (a
     * repeated cold start) or failure (with the message).
     */
    DataObject processRequest(Element request)
    {
        // Each attribute becomes one property of the same name, so the region ID must come as a
        // regionID attribute; without it regionID is null here and in the calls below.
        Properties props = new Properties();
        NamedNodeMap attrs = request.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            Node attr = attrs.item(i);
            props.setProperty(attr.getNodeName(), attr.getNodeValue());
        }
        String regionID = props.getProperty("regionID");
        Properties answer = new Properties();
        try
        {
            RegionalServerHandler rsHandler = RegionalServerHandler.getInstance();
            Properties result = rsHandler.addRegionalServer(props);
            if (result == null)
            {
                answer.setProperty("status", "registered");
            }
            else
            {
                // The session is made before the answer is sent, so data later sent to this region
                // through sendDataToPeer finds a session instead of being refused.
                SPPNOCHandler.getInstance().addSession(regionID);
                for (Map.Entry e : result.entrySet())
                {
                    answer.setProperty(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
                answer.setProperty("status", "success");
                // The stored status is read before updateRegistrationStatus changes it, so
                // swapping the two calls would change the answer. A stored "TRUE" gives freshStart
                // true; null or any other value gives false.
                answer.setProperty("freshStart",
                        String.valueOf("true".equalsIgnoreCase(rsHandler.getRegistrationStatus(regionID))));
                rsHandler.updateRegistrationStatus(regionID);
            }
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.log("Registration of " + regionID + " failed: " + e.getMessage(), 2);
            answer.setProperty("status", "failure");
            // String.valueOf turns a null exception message into "null", because Properties, being
            // a Hashtable, rejects null values.
            answer.setProperty("message", String.valueOf(e.getMessage()));
        }
        DistributedLogManager.DISTOUT.log("ID request of " + regionID + " answered " + answer.getProperty("status"), 2);
        XmlDocument doc = new XmlDocument();
        Element root = doc.createElement("IDResponse");
        doc.appendChild(root);
        root.appendChild(doc.importNode(XmlParseUtil.createNodeFromProperties(answer, "Element"), true));
        return DataObjectUtil.getDataObject(root);
    }
}
