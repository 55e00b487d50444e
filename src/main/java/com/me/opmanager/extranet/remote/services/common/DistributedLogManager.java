/*
 * Holds the two shared log users, DISTOUT and DISTERR. They start as DefaultLogUser objects, and
 * init swaps in the ones registered with LogMgr, falling back to defaults where none is
 * registered. A message set with setModuleMessage before init is logged once to both.
 */
package com.me.opmanager.extranet.remote.services.common;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

public class DistributedLogManager {

    public static LogUser DISTOUT = new DefaultLogUser(null, 3, null);
    public static LogUser DISTERR = new DefaultLogUser(null, 3, null);
    private static String moduleMessage = null;
    private static boolean moduleMessagePrinted = false;

    public static void setModuleMessage(String message) {
	moduleMessage = message;
    }

    public static void init() {
	DISTOUT = LogMgr.getLogUser("DISTOUT");
	DISTERR = LogMgr.getLogUser("DISTERR");

	if (DISTOUT == null) {
	    DISTOUT = new DefaultLogUser(null, 3, null);
	}
	if (DISTERR == null) {
	    DISTERR = new DefaultLogUser(null, 3, null);
	}
	// The printed flag makes repeated init calls log the module message at most once. A message
	// set after init is logged only by a later init.
	if (moduleMessage != null && !moduleMessagePrinted) {
	    moduleMessagePrinted = true;
	    DISTOUT.log(moduleMessage, 1);
	    DISTERR.log(moduleMessage, 1);
	}
    }
}
