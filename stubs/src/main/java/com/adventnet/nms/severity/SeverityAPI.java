// Stand-in for the host server's severity API (registered as "SeverityAPI").
package com.adventnet.nms.severity;

public interface SeverityAPI {

    SeverityInfo getInstance();
}
