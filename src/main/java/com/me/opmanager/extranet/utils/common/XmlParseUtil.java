package com.me.opmanager.extranet.utils.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

import org.apache.crimson.parser.Resolver;
import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * XML helpers. Every document made or parsed here is a crimson XmlDocument, which callers cast to.
 */
public class XmlParseUtil
{
    /**
     * Tag of the root that createDocElement puts around the given element.
     */
    private static final String DOC_ROOT_TAG = "Root";

    /**
     * Parses the file and returns its root element. A validating parse needs the DOCTYPE and its
     * DTD next to the file.
     */
    public static Element getXmlDocument(File file, boolean validating) throws IOException, SAXException
    {
        XmlDocument doc = XmlDocument.createXmlDocument(Resolver.createInputSource(file), validating);
        return doc.getDocumentElement();
    }

    /**
     * Parses the file without validation and returns its root element.
     */
    public static Element getXmlDocument(File file) throws IOException, SAXException
    {
        return getXmlDocument(file, false);
    }

    public static Document createNewDocument()
    {
        return new XmlDocument();
    }

    /**
     * Returns the root of a new document: an element named tag with one attribute per property.
     */
    public static Element createNodeFromProperties(Properties props, String tag)
    {
        XmlDocument doc = new XmlDocument();
        Element elt = doc.createElement(tag);
        for (String name : props.stringPropertyNames())
        {
            elt.setAttribute(name, props.getProperty(name));
        }
        doc.appendChild(elt);
        return elt;
    }

    /**
     * Returns the root of a new document whose only child is a deep copy of elt, so that
     * getFirstChild of the result gives the copy.
     */
    public static Element createDocElement(Element elt)
    {
        XmlDocument doc = new XmlDocument();
        Element root = doc.createElement(DOC_ROOT_TAG);
        doc.appendChild(root);
        root.appendChild(doc.importNode(elt, true));
        return root;
    }

    /**
     * Returns the attributes of the first child element of root (empty when there is none), the
     * inverse of createDocElement(createNodeFromProperties(props, tag)).
     */
    public static Properties getProperties(Element root)
    {
        Properties props = new Properties();
        Element child = getFirstChild(root);
        if (child != null)
        {
            NamedNodeMap attrs = child.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++)
            {
                Node attr = attrs.item(i);
                props.setProperty(attr.getNodeName(), attr.getNodeValue());
            }
        }
        return props;
    }

    /**
     * Returns the first child element of elt, or null when it has none.
     */
    public static Element getFirstChild(Element elt)
    {
        if (elt == null)
        {
            return null;
        }
        for (Node node = elt.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * Returns the system id of the file's DOCTYPE as written in the file, or null when it has no
     * DOCTYPE.
     */
    public static String getDTDName(File file) throws IOException, SAXException
    {
        XmlDocument doc = XmlDocument.createXmlDocument(Resolver.createInputSource(file), false);
        DocumentType docType = doc.getDoctype();
        return docType != null ? docType.getSystemId() : null;
    }

    /**
     * Writes the document to the file in the given encoding, with a DOCTYPE naming dtdName when
     * dtdName is set.
     */
    public static void saveDocument(Document doc, File file, String encoding, String dtdName) throws IOException
    {
        XmlDocument xmlDoc = (XmlDocument) doc;
        if (dtdName != null)
        {
            xmlDoc.setDoctype(null, dtdName, null);
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), encoding))
        {
            xmlDoc.write(writer, encoding);
        }
    }
}
