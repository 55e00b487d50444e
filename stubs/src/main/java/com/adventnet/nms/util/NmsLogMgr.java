// Stand-in for the host server's log holder: MISCERR prints to the console.
package com.adventnet.nms.util;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogUser;

public class NmsLogMgr {

    public static LogUser MISCERR = new DefaultLogUser("MISCERR", 3, null);
}
