// Stand-in for the host server's poll manager: hands out poll ids.
package com.adventnet.nms.poll;

import java.util.concurrent.atomic.AtomicLong;

public class PollMgr {

    private final AtomicLong lastId = new AtomicLong();

    public long getNextPollId() {
        return lastId.incrementAndGet();
    }
}
