/*
 * Decides whether the probe needs a smart update from the central server and runs it if so.
 * sumDetails fills the fields from the arguments, server parameters and NOCServerCommAPI.
 * isSUMNeeded fetches SumWrapperServlet's product name and build number and compares them with the
 * local install. invokeSUMClient then runs SUMClient against the central server. Most outcomes end
 * through System.exit: status 1 when the builds match or the update succeeds, and status 0 for
 * missing server details, a product mismatch, a probe build newer than central, or a failed
 * update.
 */
package com.me.opmanager.extranet.remote.operations.server.probe;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.tools.sum.client.SUMClient;
import com.adventnet.tools.sum.common.api.UpdateManagerAPIImpl;
import com.me.opmanager.extranet.remote.communication.fw.ProxyServerAuthenticator;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.SmartUpdateManager;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class InitRMEProbe
{

    private boolean processStatus = false;
    private String nocServer = null;
    /**
     * -1 means no port was given; sumDetails then falls back to the port from NOCServerCommAPI,
     * but only when nocServer was also absent.
     */
    private int nocPort = -1;
    private String country = "US";
    /**
     * Changed only by the nocProtocol argument; isSUMNeeded uses plain http only for the exact
     * lowercase value "http".
     */
    private String protocol = "http";
    private String language = "en";

    /**
     * The version check always runs first; SUMClient is invoked only when isSUMNeeded returns
     * true, otherwise the JVM exits with status 1.
     */
    public static void main(String args[])
    {
        final InitRMEProbe probe = new InitRMEProbe();
        probe.sumDetails(args);
        if (probe.isSUMNeeded())
        {
            probe.invokeSUMClient();
        }
        else
        {
            System.exit(1);
        }
    }

    /**
     * Scans args as key/value pairs; a recognised key consumes the next argument by advancing
     * argn, and a key in the last position is ignored because of the argn + 1 < argc guard.
     */
    private void sumDetails(String args[])
    {
        int argn = 0;
        int argc = args.length;
        for (argn = 0; argn < argc; argn++)
        {
            if ((args[argn].equals("ROOT_DIR")) && (argn + 1 < argc))
            {
                // The root is made absolute and given a trailing separator, and backslashes become
                // forward slashes only when a separator was added. For example, C:\nms becomes
                // C:\nms\ and then C:/nms/.
                PureUtils.rootDir = args[++argn];
                File f = new File(PureUtils.rootDir);
                PureUtils.rootDir = f.getAbsolutePath();
                if (PureUtils.rootDir.endsWith(File.separator) != true)
                {
                    PureUtils.rootDir += File.separator;
                    if (PureUtils.rootDir.indexOf("\\") != -1)
                    {
                        PureUtils.rootDir = PureUtils.rootDir.replace('\\', '/');
                    }
                }
            }
            // SUM_PORT and nocPort both write nocPort, so the later one wins; a non-numeric value
            // makes parseInt throw out of main.
            if ((args[argn].equals("SUM_PORT")) && (argn + 1 < argc))
            {
                nocPort = Integer.parseInt(args[++argn]);
            }
            if ((args[argn].equals("nocServer")) && (argn + 1 < argc))
            {
                nocServer = args[++argn];
            }
            if ((args[argn].equals("nocPort")) && (argn + 1 < argc))
            {
                nocPort = Integer.parseInt(args[++argn]);
            }
            if ((args[argn].equals("nocProtocol")) && (argn + 1 < argc))
            {
                protocol = args[++argn];
            }
        }
        try
        {
            // A read failure is only printed; country and language are still looked up and keep
            // "US" and "en" when getParameter returns null.
            NmsUtil.readServerParams();
        }
        catch (IOException exec)
        {
            System.err.println("Error in reading serverparameters.conf ");
        }
        String s = null;
        if ((s = NmsUtil.getParameter("COUNTRY")) != null)
        {
            country = s;
        }
        if ((s = NmsUtil.getParameter("LANGUAGE")) != null)
        {
            language = s;
        }
        // The name and port are looked up only when nocServer was not given. A given server with
        // no port leaves nocPort at -1, which the URL constructor treats as the protocol's default
        // port.
        if (this.nocServer == null)
        {
            try
            {
                nocServer = NOCServerCommAPI.getInstance().getNOCServerName();
                if (nocPort == -1)
                {
                    nocPort = NOCServerCommAPI.getInstance().getNOCServerPort();
                }
            }
            catch (Exception e)
            {
                System.err.println("Exception in getting the Central Server Name or Port. Hence, the DMS will be quitting.");
                e.printStackTrace();
                System.exit(0);
            }
            // Exits with status 0 when the looked-up name is null or empty, or the port is zero or
            // negative.
            if ((nocServer == null) || (nocServer.equals("")) || (nocPort <= 0))
            {
                System.err.println("Please configure the NOCServerDetails.xml properly and start the DMS.\nThe NOCServerName or NOCServerPort may be misconfigured.");
                System.exit(0);
            }
        }
    }

    /**
     * Creates SUMClient through its seven-argument constructor. The values must follow the order
     * of constructorArgTypes exactly; the boxed nocPort is unwrapped to match int.class.
     */
    private void invokeSUMClient()
    {
        Authenticator.setDefault(ProxyServerAuthenticator.getAuthenticator());
        try
        {
            Class sumClientClass = Class.forName("com.adventnet.tools.sum.client.SUMClient");
            Class[] constructorArgTypes =
            {
                String.class,
                int.class,
                int.class,
                String.class,
                String.class,
                String.class,
                String.class
            };
            Constructor sumConstructor = sumClientClass.getConstructor(constructorArgTypes);
            Object[] constructorArgValues =
            {
                nocServer,
                nocPort,
                SUMClient.GUI_MODE,
                PureUtils.rootDir,
                "conf",
                country,
                language
            };
            SUMClient sumClient = (SUMClient) sumConstructor.newInstance(constructorArgValues);
            // A failed update exits 0 and a successful one exits 1, the same status main uses when
            // no update is needed.
            if (!sumClient.doSmartUpdate())
            {
                System.err.println("Problem while performing SmartUpdate with the Central Server. Hence, the DMS will be quitting.");
                System.exit(0);
            }
            else
            {
                System.exit(1);
            }
        }
        catch (ClassNotFoundException cnfe)
        {
            // The reflective failures are only printed before the method returns, so main then
            // ends without reaching System.exit; only the general Exception branch exits, with
            // status 1.
            cnfe.printStackTrace();
        }
        catch (NoSuchMethodException nsme)
        {
            nsme.printStackTrace();
        }
        catch (InstantiationException ie)
        {
            ie.printStackTrace();
        }
        catch (IllegalAccessException iae)
        {
            iae.printStackTrace();
        }
        catch (InvocationTargetException iae)
        {
            iae.printStackTrace();
        }
        catch (Exception e)
        {
            System.err.println("Problem while performing SmartUpdate with the Central Server.");
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Returns false only when the central build number equals the local one after trimming. Every
     * other path that does not exit, including any exception caught below, returns true, so the
     * update runs.
     */
    private boolean isSUMNeeded()
    {
        HttpURLConnection urlc = null;
        try
        {
            Authenticator.setDefault(ProxyServerAuthenticator.getAuthenticator());

            URL url = null;

            SmartUpdateManager.UpdateProtocol(protocol.equalsIgnoreCase("http") ? "http" : "https");
            // Exact, case-sensitive match; any other value, including "HTTP", takes the https
            // branch even though the line above passes "http" to SmartUpdateManager.
            if (protocol.equals("http"))
            {
                url = new URL("http", nocServer, nocPort, "/servlets/com.me.opmanager.extranet.remote.operations.server.fe.SumWrapperServlet");
                urlc = (HttpURLConnection) url.openConnection();
            }
            else
            {
                // Inside InitRMEProbe this name resolves to the member class below, not the
                // package-level one. The default verifier therefore returns false, and https
                // connections succeed only when the certificate matches nocServer.
                HostnameVerifier hv = new HostVerifier();
                HttpsURLConnection.setDefaultHostnameVerifier(hv);

                url = new URL("https", nocServer, nocPort, "/servlets/com.me.opmanager.extranet.remote.operations.server.fe.SumWrapperServlet");
                urlc = (HttpsURLConnection) url.openConnection();
            }
            // The reply must be a single serialized Properties object; any other content or any IO
            // error falls into the empty catch, and the method returns true.
            ObjectInputStream ois = createPropertiesInputStream(urlc.getInputStream());
            Properties patchProps = (Properties) ois.readObject();
            ois.close();
            if (urlc != null)
            {
                urlc.disconnect();
            }

            //Compare the product name
            UpdateManagerAPIImpl update = new UpdateManagerAPIImpl();
            Properties p = new Properties();
            p.put("ConfPath", "conf");
            p.put("RootDir", PureUtils.rootDir);
            update.init(p);
            String productName = update.getProductName();
            String proName = patchProps.getProperty("productName");

            // The product check is skipped if either name is null; the names are compared after
            // trimming.
            if (productName != null && proName != null)
            {
                if (!productName.trim().equals(proName.trim()))
                {
                    System.out.println("Both Central and Probe are from Different product.");
                    System.out.println("Central Product Name " + proName);
                    System.out.println("Probe Product Name = " + productName);
                    System.out.println("Hence, shutting down.");
                    System.exit(0);
                }
            }

            String centralBuildNumber = patchProps.getProperty("buildNumber");
            System.out.println("central build number = " + centralBuildNumber);
            String buildNumber = NmsWrapperUtil.getBuildNumber();
            System.out.println("probe buildnumber = " + buildNumber);
            // If the local build number is null while the central one is not, buildNumber.trim
            // throws, and the catch makes the method return true.
            if (centralBuildNumber != null && centralBuildNumber.trim().equals(buildNumber.trim()))
            {
                System.out.println("both central and probe are in the same version");
                return false;
            }
            else if (centralBuildNumber != null && !centralBuildNumber.trim().equals("") && buildNumber != null && !buildNumber.trim().equals(""))
            {
                // Runs only for non-empty values, and buildNumber is parsed untrimmed, so " 123"
                // makes parseInt throw and the method return true. A probe at 12000 against a
                // central server at 11500 exits with status 0; the reverse falls through to true.
                if (Integer.parseInt(buildNumber) > Integer.parseInt(centralBuildNumber))
                {
                    System.out.println("Probe Build Number is greater than Central Build Number.");
                    System.out.println("Probe cannot be in higher version that Central.");
                    System.out.println("Hence, Shutting down.");
                    System.out.println("Either upgrade Central Server to higher version or remove the patch in probe to bring it to lower verion and start.");
                    System.exit(0);
                }
            }
        }
        catch (Exception e)
        {
        }
        return true;
    }

    /**
     * resolveClass accepts only the Properties, Hashtable and String class names; any other class
     * descriptor in the stream throws InvalidClassException before that class is loaded.
     */
    private static ObjectInputStream createPropertiesInputStream(InputStream in) throws IOException
    {
        return new ObjectInputStream(in)
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                String name = desc.getName();
                if (!name.equals(Properties.class.getName())
                        && !name.equals(Hashtable.class.getName())
                        && !name.equals(String.class.getName()))
                {
                    throw new InvalidClassException(name, "Unexpected class in stream");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Shadows the package-level HostVerifier within this class; its verify answers false for every
     * host and session.
     */
    class HostVerifier implements HostnameVerifier
    {

        public boolean verify(String strHostName, SSLSession sslSession)
        {
            return false;
        }
    }
}
