// Stand-in for the host server's topology object: its attributes plus free user properties, all
// exposed by getProperties()/setProperties() under lower-camel names (see TopoDB for storage).
package com.adventnet.nms.topodb;

import java.io.Serializable;
import java.util.Properties;

public class ManagedObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    private String displayName;
    private long moID;
    private long probeID;
    private long siteID;
    private int status = 5; // clear until a tester says otherwise
    private int pollInterval;
    private int failureThreshold;
    private String tester;
    private String uClass;
    private boolean statusPollEnabled;
    private String webNMS;
    private String ipAddress;
    private final Properties userProperties = new Properties();

    public ManagedObject() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getMoID() {
        return moID;
    }

    public void setMoID(long moID) {
        this.moID = moID;
    }

    public long getProbeID() {
        return probeID;
    }

    public void setProbeID(long probeID) {
        this.probeID = probeID;
    }

    public void setSiteID(long siteID) {
        this.siteID = siteID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    public void setTester(String tester) {
        this.tester = tester;
    }

    public void setUClass(String uClass) {
        this.uClass = uClass;
    }

    public void setStatusPollEnabled(boolean statusPollEnabled) {
        this.statusPollEnabled = statusPollEnabled;
    }

    public void setWebNMS(String webNMS) {
        this.webNMS = webNMS;
    }

    /** Every attribute that is set, and the user properties. */
    public Properties getProperties() {
        Properties p = new Properties();
        p.putAll(userProperties);
        put(p, "name", name);
        put(p, "type", type);
        put(p, "displayName", displayName);
        put(p, "moID", String.valueOf(moID));
        put(p, "probeID", String.valueOf(probeID));
        put(p, "siteID", String.valueOf(siteID));
        put(p, "status", String.valueOf(status));
        put(p, "pollInterval", String.valueOf(pollInterval));
        put(p, "failureThreshold", String.valueOf(failureThreshold));
        put(p, "tester", tester);
        put(p, "uClass", uClass);
        put(p, "statusPollEnabled", String.valueOf(statusPollEnabled));
        put(p, "webNMS", webNMS);
        put(p, "ipAddress", ipAddress);
        return p;
    }

    /** Sets the attributes named in p; other keys become user properties. Keys not in p are kept. */
    public void setProperties(Properties p) {
        for (String key : p.stringPropertyNames()) {
            String v = p.getProperty(key);
            switch (key) {
                case "name": name = v; break;
                case "type": type = v; break;
                case "displayName": displayName = v; break;
                case "moID": moID = Long.parseLong(v.trim()); break;
                case "probeID": probeID = Long.parseLong(v.trim()); break;
                case "siteID": siteID = Long.parseLong(v.trim()); break;
                case "status": status = Integer.parseInt(v.trim()); break;
                case "pollInterval": pollInterval = Integer.parseInt(v.trim()); break;
                case "failureThreshold": failureThreshold = Integer.parseInt(v.trim()); break;
                case "tester": tester = v; break;
                case "uClass": uClass = v; break;
                case "statusPollEnabled": statusPollEnabled = Boolean.parseBoolean(v.trim()); break;
                case "webNMS": webNMS = v; break;
                case "ipAddress": ipAddress = v; break;
                default: userProperties.setProperty(key, v);
            }
        }
    }

    private static void put(Properties p, String key, String value) {
        if (value != null) {
            p.setProperty(key, value);
        }
    }
}
