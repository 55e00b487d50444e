package com.me.opmanager.extranet.remote.services.common.model;

import com.adventnet.nms.topodb.ManagedObject;

import java.util.Properties;

/**
 * A regional server (probe) as the central server's topology keeps it, of type "Region". Besides
 * the attributes of ManagedObject it carries the start ID of the probe's ID block, the time of its
 * last status update and its NAT name, port and protocol, under the keys startID, lastUpdateTime,
 * natName, natPort and natProtocol. The other region keys (timeDiff, readInterval, ipAddress ...)
 * are kept as user properties.
 */
public class RegionalServerInfo extends ManagedObject
{
    private long startID;
    private long lastUpdateTime;
    private String natName;
    private String natPort;
    private String natProtocol;

    public long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime)
    {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setStartID(long startID)
    {
        this.startID = startID;
    }

    public String getNatName()
    {
        return natName;
    }

    public String getNatProtocol()
    {
        return natProtocol;
    }

    public String getNatPort()
    {
        return natPort;
    }

    public Properties getProperties()
    {
        Properties p = super.getProperties();
        p.setProperty("startID", String.valueOf(startID));
        p.setProperty("lastUpdateTime", String.valueOf(lastUpdateTime));
        if (natName != null)
        {
            p.setProperty("natName", natName);
        }
        if (natPort != null)
        {
            p.setProperty("natPort", natPort);
        }
        if (natProtocol != null)
        {
            p.setProperty("natProtocol", natProtocol);
        }
        return p;
    }

    /**
     * Sets the keys present in p; keys not in p keep their values.
     */
    public void setProperties(Properties p)
    {
        Properties rest = new Properties();
        for (String key : p.stringPropertyNames())
        {
            String v = p.getProperty(key);
            switch (key)
            {
                case "startID": startID = Long.parseLong(v.trim()); break;
                case "lastUpdateTime": lastUpdateTime = Long.parseLong(v.trim()); break;
                case "natName": natName = v; break;
                case "natPort": natPort = v; break;
                case "natProtocol": natProtocol = v; break;
                default: rest.setProperty(key, v);
            }
        }
        super.setProperties(rest);
    }
}
