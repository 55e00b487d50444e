// Stand-in for the host server's poll provider interface: a tester the status poller runs with object names.
package com.adventnet.nms.poll;

import java.util.Vector;

public interface ProtocolProvider {

    /** names: the topology object names this provider is the tester (uClass) of. */
    void collectData(Vector names);
}
