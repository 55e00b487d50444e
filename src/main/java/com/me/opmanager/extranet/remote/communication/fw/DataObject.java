package com.me.opmanager.extranet.remote.communication.fw;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Properties;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The unit of data exchanged between a probe and the central server. It carries routing details
 * (region ID, notification type, priority, data ID, user properties) and one payload: an XML
 * element (data type 1) or any Serializable object (data type 0). Both payloads are kept as a
 * snapshot taken when the object is made (the element as XML text, the object as serialized
 * bytes), so later changes to the original do not reach it, and each getter returns a new copy.
 */
public class DataObject implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final int OBJECT_DATA = 0;
    private static final int ELEMENT_DATA = 1;

    /**
     * The classes that a DataObject and its payloads are made of; every stream that reads one from
     * the network, and getData, refuse the rest.
     */
    public static final ObjectInputFilter SERIAL_FILTER = ObjectInputFilter.Config.createFilter(
            "java.lang.*;java.util.*;java.math.*;java.sql.*;com.me.opmanager.**;com.adventnet.**;!*");

    private String regionID;
    private int notificationType;
    private int dataPriority;
    /**
     * null, or "H\t<n>" / "L\t<n>" for data sent from the probe's high or low priority buffer
     * file BUF<n>.dmp.
     */
    private String dataID;
    private Properties userProperties = new Properties();
    private int dataType;
    private String elementText;
    private byte[] objectBytes;

    /**
     * Use DataObjectUtil to make one.
     */
    DataObject(Element element)
    {
        dataType = ELEMENT_DATA;
        if (element != null)
        {
            elementText = toText(element);
        }
    }

    DataObject(Object data)
    {
        dataType = OBJECT_DATA;
        if (data != null)
        {
            objectBytes = toBytes(data);
        }
    }

    public int getDataType()
    {
        return dataType;
    }

    /**
     * Returns a crimson copy of the element this object was made from, or null when it holds no
     * element.
     */
    public Element getElementData()
    {
        if (elementText == null)
        {
            return null;
        }
        try
        {
            XmlDocument doc = XmlDocument.createXmlDocument(new InputSource(new StringReader(elementText)), false);
            return doc.getDocumentElement();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unreadable element data: " + e, e);
        }
    }

    /**
     * Returns a copy of the object (type 0) this object was made from, or null when it holds none.
     */
    public Object getData()
    {
        if (objectBytes == null)
        {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(objectBytes)))
        {
            in.setObjectInputFilter(SERIAL_FILTER);
            return in.readObject();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unreadable object data: " + e, e);
        }
    }

    public boolean isDataAvailable()
    {
        return elementText != null || objectBytes != null;
    }

    public String getRegionID()
    {
        return regionID;
    }

    public void setRegionID(String regionID)
    {
        this.regionID = regionID;
    }

    public int getNotificationType()
    {
        return notificationType;
    }

    public void setNotificationType(int notificationType)
    {
        this.notificationType = notificationType;
    }

    public int getDataPriority()
    {
        return dataPriority;
    }

    public void setDataPriority(int dataPriority)
    {
        this.dataPriority = dataPriority;
    }

    public String getDataID()
    {
        return dataID;
    }

    public void setDataID(String dataID)
    {
        this.dataID = dataID;
    }

    public Properties getUserProperties()
    {
        return userProperties;
    }

    public void setUserProperties(Properties userProperties)
    {
        this.userProperties = userProperties;
    }

    public String toString()
    {
        return "DataObject[type=" + dataType + ", notificationType=" + notificationType + ", regionID=" + regionID
                + ", priority=" + dataPriority + ", dataID=" + dataID + "]";
    }

    /**
     * Writes the element as XML text, without added whitespace. Tabs, line feeds and carriage
     * returns are written as character references, so attribute values such as "H\t7" read back
     * unchanged (a literal tab in an attribute would be read as a space).
     */
    private static String toText(Element element)
    {
        StringBuilder out = new StringBuilder();
        writeNode(element, out);
        return out.toString();
    }

    private static void writeNode(Node node, StringBuilder out)
    {
        switch (node.getNodeType())
        {
            case Node.ELEMENT_NODE:
                out.append('<').append(node.getNodeName());
                NamedNodeMap attrs = node.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++)
                {
                    Node attr = attrs.item(i);
                    out.append(' ').append(attr.getNodeName()).append("=\"");
                    escape(attr.getNodeValue(), out);
                    out.append('"');
                }
                if (node.getFirstChild() == null)
                {
                    out.append("/>");
                    return;
                }
                out.append('>');
                writeChildren(node, out);
                out.append("</").append(node.getNodeName()).append('>');
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                escape(node.getNodeValue(), out);
                break;
            case Node.COMMENT_NODE:
                out.append("<!--").append(node.getNodeValue()).append("-->");
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                out.append("<?").append(node.getNodeName()).append(' ').append(node.getNodeValue()).append("?>");
                break;
            case Node.ENTITY_REFERENCE_NODE:
                writeChildren(node, out);
                break;
            default:
                break;
        }
    }

    private static void writeChildren(Node node, StringBuilder out)
    {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            writeNode(child, out);
        }
    }

    private static void escape(String value, StringBuilder out)
    {
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\t': out.append("&#9;"); break;
                case '\n': out.append("&#10;"); break;
                case '\r': out.append("&#13;"); break;
                default: out.append(c); break;
            }
        }
    }

    private static byte[] toBytes(Object data)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(data);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Data is not serializable: " + e, e);
        }
        return bytes.toByteArray();
    }
}
