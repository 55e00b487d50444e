/*
 * Starts and stops the probe side of the extranet module. Building an instance runs callMain.
 * callMain marks the runtime as distributed and sets the probe key as the default domain name. If
 * SPPRegionalSession.ID_REQUEST_STATUS is true, it parses a built-in argument list into argProps,
 * creates the regional listener singletons, binds ConfUploadHandler in the RMI registry under
 * "ConfUploadAPI" and applies the parsed flags. If the status is false, it records the module as
 * unsuccessful. shutDown undoes this: it stops the handlers, unbinds "ConfUploadAPI", clears the
 * initialized flag and marks the module unsuccessful.
 */
package com.me.opmanager.extranet.remote.operations.server.probe;

import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalCommandListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalLicenseListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalNetworkShareCheckListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalPollObserver;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalPollUnitObserver;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalSNMPHandler;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalShutdownListener;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalTopoListener;
import com.me.opmanager.extranet.remote.communication.fw.probe.ConfUploadHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.ProbeStatusUpdater;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.extranet.utils.server.RMEServerUtil;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Properties;

public class RemoteProbe implements RunProcessInterface {

    private boolean initialized = false;
    private Properties argProps = null;
    public static RemoteProbe remoteProbe;

    public RemoteProbe() {
	// The static reference is assigned before callMain runs, so code that reads
	// RemoteProbe.remoteProbe during startup already finds this instance.
	remoteProbe = this;
	// The null is harmless because callMain never reads its parameter and uses its own argument
	// array.
	callMain(null);
    }

    public void callMain(String[] argv) {
	// These are key/value pairs read by readArgs. With these values the alert filter stays on,
	// events are sent at once and the SNMP handler is created.
	String args[] = { "ENABLE_ALERTFILTER", "true", "ENABLE_SNMPHANDLER", "true", "SEND_EVENTS_IMMEDIATE", "true" };
	NmsWrapperUtil.setDistributed(true);
	NmsWrapperUtil.setIsDMS(true);
	NetWatchUtil.setAppendDomainName(true);
	NetWatchUtil.setDefaultDomainName(NmsUtil.getProbeKey());
	if (SPPRegionalSession.ID_REQUEST_STATUS) {
	    // argProps must exist before readArgs, because readArgs writes each accepted pair into it.
	    argProps = new Properties();
	    readArgs(args);
	    // These calls are made only for their side effect of creating each listener singleton;
	    // their return values are discarded.
	    RegionalShutdownListener.getInstance();
	    RegionalCommandListener.getInstance();
	    RegionalPollObserver.getInstance();
	    RegionalPollUnitObserver.getInstance();
	    RegionalTopoListener.getInstance();
	    RegionalLicenseListener.getInstance();
	    RegionalNetworkShareCheckListener.getInstance();
	    try {
		// The port comes from the "rmi.port" system property and defaults to
		// Registry.REGISTRY_PORT (1099). A bind failure is printed and startup carries on without
		// the binding.
		LocateRegistry.getRegistry(Integer.getInteger("rmi.port", Registry.REGISTRY_PORT)).rebind("ConfUploadAPI", ConfUploadHandler.getInstance());
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    // Only an explicit "false", in any case, turns the alert filter off. A missing key leaves
	    // DistributedProbeUtil's setting as it is.
	    if (argProps.getProperty("ENABLE_ALERTFILTER") != null && argProps.getProperty("ENABLE_ALERTFILTER").equalsIgnoreCase("false")) {
		DistributedProbeUtil.setIsAlertFilterEnabled(false);
	    }
	    if (argProps.getProperty("SEND_EVENTS_IMMEDIATE") != null && argProps.getProperty("SEND_EVENTS_IMMEDIATE").equalsIgnoreCase("true")) {
	    	DistributedProbeUtil.sendEventsImmediate=true;
	    }
	    // The SNMP handler is created unless the key is explicitly "false", so a missing key
	    // counts as enabled.
	    if (argProps.getProperty("ENABLE_SNMPHANDLER") == null || !argProps.getProperty("ENABLE_SNMPHANDLER").equalsIgnoreCase("false")) {
		RegionalSNMPHandler.getInstance();
	    }
	    ProbeStatusUpdater.getInstance();
	    RMEServerUtil.setIsModuleSuccessful("EXTRANET", true);
	} else {
	    RMEServerUtil.setIsModuleSuccessful("EXTRANET", false);
	}
	// This is reached on both branches, so the module is reported as initialized even when startup
	// was refused.
	RMEServerUtil.setIsModuleInitialized("EXTRANET", true);
	initialized = true;
    }

    public boolean isInitialized() {
	return initialized;
    }

    public void shutDown() {
	// The regional handler is shut down only when the session status allowed startup;
	// ProbeStatusUpdater is shut down in either case.
	if (SPPRegionalSession.ID_REQUEST_STATUS) {
	    SPPRegionalHandler.getInstance().shutDown();
	}
	ProbeStatusUpdater.getInstance().shutDown();
	try {
	    // An unbind failure is printed, and the rest of shutdown still runs.
	    NmsUtil.unbindObjectFromRegistry("ConfUploadAPI");
	} catch (Exception e) {
	    e.printStackTrace();
	}
	initialized = false;
	RMEServerUtil.setIsModuleSuccessful("EXTRANET", false);
	DistributedLogManager.DISTOUT.log("RemoteProbe : ShutDown called", 1);
    }

    /**
     * Reads args as key/value pairs. With the six-entry array, i takes 0, 2 and 4, storing three
     * pairs. An odd count logs the usage text, except a single "NULL" entry, which is silently
     * accepted.
     */
    private void readArgs(String args[]) {
	int arglength = args.length;
	if (arglength % 2 != 0) {
	    if (arglength == 1 && args[0].equalsIgnoreCase("NULL")) {
	    } else {
		DistributedLogManager.DISTERR.fail("Usage: RemoteProbe [ENABLE_ALERTFILTER true/false] [ENABLE_SNMPHANDLER true/false] [SEND_EVENTS_IMMEDIATE true/false]", null);
	    }
	} else {
	    for (int i = 0; i < arglength; i += 2) {
		String key = args[i];
		// STATUSUPDATETIME is also accepted, although the usage text omits it. An unknown key logs
		// usage, and the loop continues with the next pair.
		if (key.equals("ENABLE_ALERTFILTER") || key.equals("ENABLE_SNMPHANDLER") || 
			key.equals("SEND_EVENTS_IMMEDIATE")||key.equals("STATUSUPDATETIME") ) {
		    String value = args[i + 1];
		    argProps.put(key, value);
		} else {
		    DistributedLogManager.DISTERR.fail("Usage: RemoteProbe [ENABLE_ALERTFILTER true/false] [ENABLE_SNMPHANDLER true/false] [SEND_EVENTS_IMMEDIATE true/false]", null);
		}
	    }
	}
    }
}
