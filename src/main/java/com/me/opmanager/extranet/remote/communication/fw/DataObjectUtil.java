package com.me.opmanager.extranet.remote.communication.fw;

import org.w3c.dom.Element;

/**
 * Makes DataObjects. A DataObject whose payload is a Vector of DataObjects is a batch.
 */
public class DataObjectUtil
{
    /**
     * Returns a DataObject of data type 1 holding the element (its root is the given element).
     */
    public static DataObject getDataObject(Element element)
    {
        return new DataObject(element);
    }

    /**
     * Returns a DataObject of data type 0 holding the object (a Vector, Map, TableDefinition or
     * any other Serializable object). Throws IllegalArgumentException when it is not serializable.
     */
    public static DataObject getDataObject(Object data)
    {
        return new DataObject(data);
    }
}
