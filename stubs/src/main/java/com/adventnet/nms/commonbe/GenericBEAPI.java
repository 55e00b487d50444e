// Stand-in for the host server's back-end readiness API.
package com.adventnet.nms.commonbe;

public interface GenericBEAPI {

    boolean isReadyForConnection();
}
