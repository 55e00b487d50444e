/*
 * Checks that a DataObject built from a DOM element, and a batch DataObject built from a Vector of
 * DataObjects, come back from Java serialization with the same element tree, attribute values,
 * text and data ID. roundTrip writes an object into a byte array and reads a new copy back.
 * assertSameNode then compares the trees node by node.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import org.apache.crimson.tree.XmlDocument;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DataObjectTest
{
    @Test
    public void elementAndBatchSurviveSerialization() throws Exception
    {
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("DownloadRequest");
        root.setAttribute("regionID", "7");
        doc.appendChild(root);
        Element child = doc.createElement("Element");
        // The tab here, and the <, &, quotes and newline below, are characters an XML text form
        // must escape; the round trip has to keep them exactly.
        child.setAttribute("ACK_DATA_ID", "H\t12");
        child.setAttribute("message", "a < b & \"c\"\nd");
        root.appendChild(child);
        Element file = doc.createElement("FILE");
        file.appendChild(doc.createTextNode("some text"));
        child.appendChild(file);

        DataObject data = DataObjectUtil.getDataObject(root);
        // The notification type and data ID are set alongside the element, so the copy also
        // carries fields outside the XML; only the data ID is checked.
        data.setNotificationType(13);
        data.setDataID("H\t3");
        DataObject back = (DataObject) roundTrip(data);
        Element got = back.getElementData();
        assertSameNode(root, got);
        // The rebuilt element must belong to a Crimson XmlDocument, not to another DOM
        // implementation.
        assertTrue(got.getOwnerDocument() instanceof XmlDocument);
        assertEquals("H\t3", back.getDataID());

        Vector batch = new Vector();
        batch.add(data);
        batch.add(DataObjectUtil.getDataObject(child));
        // In a batch the DataObject's data is the Vector itself, and both entries are serialized
        // inside it.
        DataObject batchData = DataObjectUtil.getDataObject(batch);
        Vector gotBatch = (Vector) ((DataObject) roundTrip(batchData)).getData();
        assertEquals(2, gotBatch.size());
        assertSameNode(root, ((DataObject) gotBatch.get(0)).getElementData());
        assertSameNode(child, ((DataObject) gotBatch.get(1)).getElementData());
    }

    private static Object roundTrip(Object obj) throws Exception
    {
        // Everything stays in memory; no file or socket is used.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(obj);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
        {
            return in.readObject();
        }
    }

    /**
     * Compares type, name and value, then attributes by name, then children in order, recursing
     * into each child pair. Attribute order may differ between the two trees.
     */
    private static void assertSameNode(Node expected, Node actual)
    {
        assertEquals(expected.getNodeType(), actual.getNodeType());
        assertEquals(expected.getNodeName(), actual.getNodeName());
        assertEquals(expected.getNodeValue(), actual.getNodeValue());
        NamedNodeMap attrs = expected.getAttributes();
        // getAttributes returns null for nodes other than elements, such as the "some text" node,
        // so the cast to Element below is reached only for elements.
        if (attrs != null)
        {
            // Equal counts, plus every expected name found with an equal value, mean no attribute
            // is missing or added.
            assertEquals(attrs.getLength(), actual.getAttributes().getLength());
            for (int i = 0; i < attrs.getLength(); i++)
            {
                assertEquals(attrs.item(i).getNodeValue(), ((Element) actual).getAttribute(attrs.item(i).getNodeName()));
            }
        }
        // Comparing child counts first keeps the loop from reading past the end of the actual
        // node's children.
        assertEquals(expected.getChildNodes().getLength(), actual.getChildNodes().getLength());
        for (int i = 0; i < expected.getChildNodes().getLength(); i++)
        {
            assertSameNode(expected.getChildNodes().item(i), actual.getChildNodes().item(i));
        }
    }
}
