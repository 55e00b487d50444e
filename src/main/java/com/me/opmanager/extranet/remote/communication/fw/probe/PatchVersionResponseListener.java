/*
 * Handles the central server's reply to the probe's patch version check, which arrives as module
 * 14 data, and decides whether the probe keeps running. setRequest reads the response and message
 * attributes of the root's first child. A resend request starts a new validation through the
 * regional session. NEEDPATCH runs a smart update that normally ends the JVM, and UNKNOWN shuts
 * the region down; when smart update is off, both fall to the build number comparison. A database
 * type check follows, and then SPPRegionalSession.PRODUCT_VERSION_RESPONSE is set to true.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.nms.util.RunCmd;
import com.adventnet.tools.sum.client.SUMClient;
import com.adventnet.tools.sum.common.util.SUMParser;
import com.adventnet.tools.sum.common.util.SUMUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataTransferID;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.ProxyServerAuthenticator;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.InetAddress;

import org.w3c.dom.Element;

/** The <code>ModuleListener</code> for receiving the PatchVersion response from the Server.
 *  The ModuleId for this listener is 14.
 *
 */
public class PatchVersionResponseListener implements ModuleListener, DataTransferID
{
     public static final int ModuleID=14;

    public void setRequest( DataObject dataObject)
    {
        // Data type 0 is ignored entirely, so PRODUCT_VERSION_RESPONSE is left unchanged.
        if(dataObject.getDataType() == 0)
        {
            return;
        }

        Element root = dataObject.getElementData();
        Element elt = XmlParseUtil.getFirstChild(root);

        //Parse the XML.
        String response = elt.getAttribute("response");
        String message = elt.getAttribute("message");

        SUMUtil.setSmartConfDir("conf");
        // smartUpdate gates both the NEEDPATCH and UNKNOWN branches; when it is false, those
        // replies reach the build number comparison instead.
        boolean smartUpdate = SUMParser.getInstance().isSmartUpdateForClient();

        // This check is independent of the chain below, so after triggering a new request the same
        // reply still reaches the build number comparison, since it is neither NEEDPATCH nor
        // UNKNOWN.
        if (response.equalsIgnoreCase("Send PatchVersion Request"))
        {
            triggerPatchVersionRequest();
        }

        if (response.equalsIgnoreCase("NEEDPATCH") && smartUpdate)
        {
            // When running as a service, the external sum_check command is launched first, and the
            // in-process smart update runs afterwards.
            if (startedAsService())
            {
                invokeSUMAndStartService();
            }
            invokeRMECheck();
            // Reached only if invokeRMECheck returns, which happens when one of its reflective
            // exceptions was caught and logged; the region is then shut down with code 126.
            NOCServerCommAPI.getInstance().shutDownRegion(message,126);
        }
        else
        {
            if (response.equalsIgnoreCase("UNKNOWN") && smartUpdate)
            {
                NOCServerCommAPI.getInstance().shutDownRegion(message,0);
            }
            else
            {
                String centralBuildNumber = elt.getAttribute("buildNumber");
                String probeBuildNumber = NmsWrapperUtil.getBuildNumber();
                DistributedLogManager.DISTOUT.log("Validation of Patch Version has been successfully done and the message from the server is : "+message, 3);
                // Both values are trimmed and parsed as int. For example, central "7100 " and
                // probe "7100" match, while "7100" against "7200" shuts the region down with code
                // 0. A non-numeric value throws NumberFormatException out of setRequest.
                if (Integer.parseInt(centralBuildNumber.trim()) != Integer.parseInt(probeBuildNumber.trim()))
                {
                    message = "Central build number " + centralBuildNumber+" is not compatible with Probe build number "+probeBuildNumber+". Hence shutting down the probe";
                    System.out.println("message in buildnumber check in PatchVersionCheck = "+message);
                    NOCServerCommAPI.getInstance().shutDownRegion(message,0);
                }
                 else
                 {
                        DistributedLogManager.DISTOUT.log("Validation of Build Number has been successfully done and the Probe build no "+probeBuildNumber+" is compatible with the central build no "+centralBuildNumber, 3);
                 }
            }
        }
        String centralDBName = elt.getAttribute("centralDBName");
        System.out.println("centraldbname in patchVersionCheck = "+centralDBName);
        // DOM getAttribute returns an empty string for an absent attribute, so a reply without
        // centralDBName skips this check. Only a MYSQL central with an MSSQL probe is rejected.
        if(centralDBName != null && !centralDBName.trim().equals(""))
        {
            NmsUtil.setCentralDBName(centralDBName);
            String probeDBName = PureServerUtils.getDatabaseName() ;
            System.out.println("probeDBName in patchVersionCheck = "+probeDBName);
            if(centralDBName.trim().equals("MYSQL") && probeDBName.trim().equals("MSSQL"))
            {
                message = "Central DB in MYSQL and Probe DB in MSSQL is not supported.";
                NOCServerCommAPI.getInstance().shutDownRegion(message,0);
            }
        }
        // Set after whichever branch ran above, as long as nothing threw and the process did not
        // exit.
        SPPRegionalSession.PRODUCT_VERSION_RESPONSE = true;
    }


    private void invokeRMECheck()
    {
        // The COUNTRY and LANGUAGE parameters replace the US and en defaults only when they are
        // non-null.
        String country = "US";
        String language = "en";
        String s=null;
        if((s=NmsUtil.getParameter("COUNTRY"))!=null)
            country=s;
        if((s=NmsUtil.getParameter("LANGUAGE"))!=null)
            language=s;
        // Authenticator.setDefault is JVM-wide, so the proxy authenticator also applies to every
        // later connection in the process.
        Authenticator.setDefault(ProxyServerAuthenticator.getAuthenticator());
        try
        {
            // SUMClient is built through its seven-argument constructor, which takes the server
            // name, port, GUI mode, root directory, conf directory, country and language. A
            // missing class or constructor, or a failing constructor, lands in the specific
            // catches below, which only log and return.
            Class sumClientClass = Class.forName("com.adventnet.tools.sum.client.SUMClient");

            Class[] constructorArgTypes = {String.class,int.class,int.class,String.class,String.class,String.class,String.class};
            Constructor sumConstructor = sumClientClass.getConstructor(constructorArgTypes);

            Object[] constructorArgValues = {NOCServerCommAPI.getInstance().getNOCServerName(),Integer.valueOf(NOCServerCommAPI.getInstance().getNOCServerPort()),Integer.valueOf(SUMClient.GUI_MODE),PureUtils.rootDir,"conf",country,language};
            SUMClient sumClient = (SUMClient) sumConstructor.newInstance(constructorArgValues);

            // Both outcomes end the JVM: exit status 0 after a failed update and 1 after a
            // successful one.
            if(!sumClient.doSmartUpdate())
            {
                DistributedLogManager.DISTERR.fail(" Problem while performing SmartUpdate with the Central Server. Hence, the DMS will be quitting. ",null);
                System.exit(0);
            }
            else
            {
                 System.exit(1);
            }
        }
        catch(ClassNotFoundException cnfe)
        {
            DistributedLogManager.DISTERR.fail(" Problem while performing SmartUpdate with the Central Server. "+cnfe,null);
        }
        catch(NoSuchMethodException nsme)
        {
            DistributedLogManager.DISTERR.fail(" Problem while performing SmartUpdate with the Central Server. "+nsme,null);
        }
        catch(InstantiationException ie)
        {
            DistributedLogManager.DISTERR.fail(" Problem while performing SmartUpdate with the Central Server. "+ie,null);
        }
        catch(IllegalAccessException iae)
        {
            DistributedLogManager.DISTERR.fail(" Problem while performing SmartUpdate with the Central Server. "+iae,null);
        }
        catch(InvocationTargetException iae)
        {
            DistributedLogManager.DISTERR.fail(" Problem while performing SmartUpdate with the Central Server. "+iae.getCause(),null);
        }
        catch(Exception e)
        {
            // Unlike the reflective failures above, any other exception exits with status 1
            // instead of returning.
            DistributedLogManager.DISTERR.fail(" Problem while performing SmartUpdate with the Central Server. "+e.getMessage(),null);
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Returns the ModuleID of this listener.
     *
     * @return int the <code>ModuleID</code> (14).
     */
    public int getModuleID()
    {
        return PatchVersionResponseListener.ModuleID;
    }

    /**
     * Invoked when the Probe shuts down. No cleanup is needed for this listener.
     */
    public void shutDown()
    {
    }

    private static boolean startedAsService()
    {
        // True only when the property is exactly "true"; an absent property or any other value
        // gives false.
        return (System.getProperty("com.adventnet.me.opmanager.service") !=null && System.getProperty("com.adventnet.me.opmanager.service").equals("true")) ;
    }

    public void invokeSUMAndStartService()
    {
        String hostName = null;
        try
        {
            // Falls back to "localhost" if the local host lookup fails for any reason.
            hostName = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            hostName = "localhost";
        }

        String portStr = System.getProperty("webserver.port");
        NmsUtil.getProtocolName();
        // Windows command line run through cmd, with output appended to logs\sumout.txt. If
        // webserver.port is unset, string concatenation inserts the literal text null.
        String cmdToExecute = "cmd /c bin\\sum_check.bat  -waitForShutdown "+hostName+" "+portStr+" conf\\OpManager.truststore 300 1 nocServer "+NOCServerCommAPI.getInstance().getNOCServerName()+" nocPort " +NOCServerCommAPI.getInstance().getNOCServerPort()+" nocProtocol "+NOCServerCommAPI.getInstance().getNOCProtocol()+" >>  logs\\sumout.txt";
        RunCmd cmd = new RunCmd(cmdToExecute);
        cmd.start();
        try
        {
            // Pauses two seconds after starting the command, before the caller goes on to the
            // smart update; an interruption is swallowed.
            Thread.sleep(2000);
        }
        catch (InterruptedException ie){}
    }
    private void triggerPatchVersionRequest()
    {
        try
        {
            NOCServerCommAPI nocCommAPI = NOCServerCommAPI.getInstance();
            SPPRegionalHandler regHandler = SPPRegionalHandler.getInstance();
            // The session is looked up by the current central server name and port; any failure
            // here is logged and not passed back to setRequest.
            SPPRegionalSession regSession = regHandler.getSession(nocCommAPI.getNOCServerName(),nocCommAPI.getNOCServerPort());
            regSession.validatePatchVersion();
        }
        catch(Exception e)
        {
            DistributedLogManager.DISTERR.fail(" Exception while sending the Patch Version request "+e.getMessage(), null);
            e.printStackTrace();
        }
    }
}
