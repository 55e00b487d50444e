/*
 * Brings up the central server's distributed back end. The constructor stores itself in the static
 * centralServerBE and runs callMain. callMain starts logging, creates each listener and handler
 * singleton, registers the regional comm API under "SPPCommAPI", and then sets the
 * server-initialized, distributed and EXTRANET module flags. shutDown stops the probe status,
 * poller, monitor-data and comm services and clears those same flags. checkDistributedLicense
 * handles a license without the DistributedMonitoring module: it waits until the back end accepts
 * connections, then requests a server shutdown.
 */
package com.me.opmanager.extranet.remote.operations.server.noc;

import com.adventnet.management.log.SystemUtil;
import com.adventnet.nms.admin.ShutDownAPIImpl;
import com.adventnet.nms.commonbe.GenericBEAPI;
import com.adventnet.nms.commonbe.GenericBEAPIImpl;
import com.adventnet.nms.poll.ProbeStatusPoller;
import com.adventnet.nms.util.NetWatchUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.RunProcessInterface;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.tools.prevalent.Wield;
import com.me.opmanager.extranet.remote.communication.di.noc.NOCMonitorsDataHandler;
import com.me.opmanager.extranet.remote.communication.di.noc.NOCNetworkShareCheckListener;
import com.me.opmanager.extranet.remote.communication.di.noc.NocEventListener;
import com.me.opmanager.extranet.remote.communication.di.noc.NocLicenseListener;
import com.me.opmanager.extranet.remote.communication.di.noc.NocPollListener;
import com.me.opmanager.extranet.remote.communication.di.noc.NocPollUnitObserver;
import com.me.opmanager.extranet.remote.communication.di.noc.NocSNMPDataHandler;
import com.me.opmanager.extranet.remote.communication.di.noc.NocTopoListener;
import com.me.opmanager.extranet.remote.communication.di.noc.RegionalShutdownHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.NocIDRequestListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeStatusHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.extranet.utils.server.RMEServerUtil;

public class CentralServerBE implements RunProcessInterface
{

    /**
     * All startup work happens here: when the constructor returns, callMain has already run with a
     * null argument array, and centralServerBE points to this instance even if callMain returned
     * early.
     */
    public CentralServerBE()
    {
        centralServerBE = this;
        callMain(null);
    }

    /**
     * Static, so isInitialized answers for the class as a whole; callMain sets it only after the
     * comm API is registered, and shutDown clears it.
     */
    private static boolean initialized = false;
    /**
     * Assigned before callMain runs, so it refers to this instance while initialisation is still
     * in progress.
     */
    public static CentralServerBE centralServerBE = null;

    public void callMain(String[] argv)
    {
        //initialising the logging 
        DistributedLogManager.setModuleMessage("*********************\t\tLOGGING STARTED FOR CENTRAL SERVER\t\t**********************");
        DistributedLogManager.init();

        // These getInstance calls exist to create each singleton at startup; their return values
        // are not kept.
        NocTopoListener.getInstance();
        // The buffer is initialised before the network share check, so resetBuffer always acts on
        // a buffer that already exists.
        NocEventListener.getInstance().initBuffer();
        if(FileHandler.isNetworkShareDisconnected())
        {
                NocEventListener.getInstance().resetBuffer();
        }
        NocPollListener.getInstance();
        NocPollUnitObserver.getInstance();
        RegionalShutdownHandler.getInstance();
        NocSNMPDataHandler.getInstance();
        ProbeStatusHandler.getInstance();
        NocIDRequestListener.getInstance();
        NetWatchUtil.setAppendDomainName(true);
        NOCMonitorsDataHandler.getInstance();
        NocLicenseListener.getInstance();
        NOCNetworkShareCheckListener.getInstance();

        //Register in APIFactory
        try
        {
            // If the comm API cannot be obtained or registered, callMain returns here with
            // initialized still false and none of the flags below set.
            SPPRegionalCommBE commApi = (SPPRegionalCommBE) SPPRegionalCommBE.getInstance();
            NmsUtil.setAPI("SPPCommAPI", commApi);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        // The flags change only after every singleton above exists and the comm API is registered,
        // so a true value implies both.
        initialized = true;
        WatchUtil.setDNSEnabled(false);
        NmsWrapperUtil.setIsServerInitialized(true);
        NmsWrapperUtil.setDistributed(true);

        RMEServerUtil.setIsModuleInitialized("EXTRANET", true);
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Services are stopped before the flags are cleared. An exception from the comm API shutdown
     * is ignored so the flags still reset. An exception from any of the first three shutdown calls
     * propagates and leaves the flags set.
     */
    public void shutDown()
    {
        DistributedLogManager.DISTOUT.log("CentralServerBE : ShutDown called", 1);
        ProbeStatusHandler.getInstance().shutDown();
        ProbeStatusPoller.getInstance().shutDown();
        NOCMonitorsDataHandler.getInstance().shutDown();
        try
        {
            SPPRegionalCommBE.getInstance().shutDown();
        }
        catch (Exception ex)
        {
        }
        try
        {
            // The static flag is cleared first, so isInitialized reads false even if one of the
            // setters below throws.
            initialized = false;

            NmsWrapperUtil.setIsServerInitialized(false);
            NmsWrapperUtil.setDistributed(false);
            RMEServerUtil.setIsModuleInitialized("EXTRANET", false);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when the license carries the DistributedMonitoring module. Otherwise it logs,
     * waits, prints the message, requests a shutdown and returns false.
     */
    private boolean checkDistributedLicense()
    {
        boolean isDMModuleExist = true;
        Wield licenseHook = Wield.getInstance();
        isDMModuleExist = licenseHook.isModulePresent("DistributedMonitoring");
        if (!isDMModuleExist)
        {
            NmsLogMgr.MISCERR.log("This licensed copy of AdventNet WebNMS "
                    + "does not support 'DistributedMonitoring'. "
                    + "Please contact AdventNet for obtaining the key to enable "
                    + "'DistributedMonitoring' functionality.", 1);
            // Marks the class initialized, so isInitialized reports true while the wait and
            // shutdown below run.
            initialized = true;
            GenericBEAPI genBEAPI = GenericBEAPIImpl.getInstance();
            try
            {
                // Polls once a second with no time limit; an exception from isReadyForConnection
                // ends the wait and is only logged, after which the shutdown still proceeds.
                while (!genBEAPI.isReadyForConnection())
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
            }
            catch (Exception e)
            {
                NmsLogMgr.MISCERR.log("Exception while checking module initialization. This may lead to improper "
                        + "shutdown of the Central Server",
                        1);
            }
            SystemUtil.cout.println("");
            SystemUtil.cout.println("This licensed copy of AdventNet WebNMS "
                    + "does not support 'DistributedMonitoring'. "
                    + "Please contact AdventNet for obtaining the key to enable "
                    + "'DistributedMonitoring' functionality.");
            try
            {
                ShutDownAPIImpl api = ShutDownAPIImpl.getInstance();
                // Requests the shutdown with true; whether or not it succeeds, the method goes on
                // to return false.
                api.shutDownNMSServer(true);
            }
            catch (Exception e)
            {
                NmsLogMgr.MISCERR.log("Exception while shutting down the central server. This may lead to unclean "
                        + "shutdown of the Central Server",
                        1);
                // The JVM is ended directly, with status 0, only when the shutdown request itself
                // throws.
                System.exit(0);
            }
            return false;
        }
        return true;
    }
}
