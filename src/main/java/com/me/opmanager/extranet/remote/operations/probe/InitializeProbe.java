/*
 * Starts the DMS probe role. It sets up logging and checks the central-server properties. If the
 * check passes, it pulls this region's network share details, installs the proxy authenticator,
 * then blocks until the region is registered and SPPRegionalSession.probeStarted reads true. Only
 * then does it download configuration files from the central server. If the property check fails,
 * the JVM exits instead. isFreshStart exposes, as text, the same fresh-start flag that the
 * download step receives.
 */
package com.me.opmanager.extranet.remote.operations.probe;

import com.adventnet.management.log.SystemUtil;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.util.OpManagerFailoverUtil;
import com.me.opmanager.extranet.remote.communication.fw.ProxyServerAuthenticator;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPConfDownload;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;
import com.me.opmanager.extranet.remote.operations.common.InitializeServerRoleIfc;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.net.Authenticator;
import java.util.ArrayList;

public class InitializeProbe
    implements InitializeServerRoleIfc
{
    /**
     * Runs synchronously on the caller's thread and does not return until both waits below have
     * ended, so a caller is blocked for as long as registration and probe start take.
     */
    public void initialize()
    {
        //Initailize the log
        DistributedLogManager.setModuleMessage("*******************\t\tLOGGING STARTED FOR DMS\t\t********************");
        // Logging is brought up before anything else, so every later step can already write
        // through DISTERR.
        DistributedLogManager.init();

        // Every step in the if branch depends on this check; on false the else branch ends the
        // process instead of returning.
        boolean processStatus = NOCServerCommAPI.getInstance().checkNOCProperties();
        if (processStatus)
        {
            //Update the network share details of this region from the central server
            OpManagerFailoverUtil.getInstance().updateNetworkShareDetailsFromCentral(NOCServerCommAPI.getInstance().getRegionID());

            //Initialise static block from FileHandler.java
            FileHandler.initializerForStaticBlock(2);

            /* Proxy authentication */
            Authenticator.setDefault(ProxyServerAuthenticator.getAuthenticator());

            //Wait for registering the Probe with Central Server/Server
            while (!NOCServerCommAPI.getInstance().isRegionRegistered())
            {
                // Polls every 2 seconds with no upper limit; an interrupt is swallowed and the
                // loop simply checks the registration flag again.
                try {
                    Thread.sleep(2000);
                    SystemUtil.cout.println(NmsUtil.GetString("DMS is waiting for registration from the Central Server."));
                } catch (InterruptedException ex) {}
            }
            SystemUtil.cout.println(NmsUtil.GetString("DMS has successfully registered with the Central Server."));

            // Second unbounded wait, polled once a second on a static flag; it ends only once
            // SPPRegionalSession.probeStarted reads true.
            while (!SPPRegionalSession.probeStarted)
            {
                try {
                    Thread.sleep(1000);
                } catch (Exception ex){}
            }

            // The fresh-start flag is passed straight through to the download; the returned file
            // names are only logged here, at level 4.
            ArrayList<String> fileList = SPPConfDownload.getInstance().downLoadFromNOC(NOCServerCommAPI.getInstance().isFreshStart());
            DistributedLogManager.DISTERR.log("Files downloaded from Central Server are : " + fileList, 4);
        }
        else
        {
            SystemUtil.cout.println("Attempts to registed DMS with Central Server failed.");
            // Ends the JVM with status 0 rather than returning, so nothing the caller would run
            // after initialize executes.
            System.exit(0);
        }
    }
    
    /**
     * Yields "true" or "false" from Boolean.toString of the same flag that initialize passes to
     * downLoadFromNOC.
     */
    public String isFreshStart()
    {
        return Boolean.toString(NOCServerCommAPI.getInstance().isFreshStart());
    }
}
