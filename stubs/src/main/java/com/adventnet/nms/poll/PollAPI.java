// Stand-in for the host server's poll store API (registered as "PollAPI").
package com.adventnet.nms.poll;

public interface PollAPI {

    void addPoll(PolledData data);

    /** key: name TAB lower-case agent TAB oid. */
    void removePoll(String key);
}
