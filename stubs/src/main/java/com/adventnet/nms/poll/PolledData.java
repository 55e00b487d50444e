// Stand-in for the host server's poll definition: one polled value of an agent.
package com.adventnet.nms.poll;

import java.io.Serializable;

public class PolledData implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private String agent;
    private String oid;
    private String parentObj;
    private String protocol;
    private long timeVal;
    private boolean active;

    public PolledData() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public void setParentObj(String parentObj) {
        this.parentObj = parentObj;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setTimeVal(long timeVal) {
        this.timeVal = timeVal;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** name TAB lower-case agent TAB oid: the key PollAPI.removePoll takes. */
    public String getKey() {
        return name + "\t" + (agent == null ? null : agent.toLowerCase()) + "\t" + oid;
    }
}
