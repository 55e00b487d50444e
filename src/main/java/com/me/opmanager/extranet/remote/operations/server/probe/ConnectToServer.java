/*
 * Command-line tool that waits until a server's connection-check servlet either becomes reachable
 * or stops answering, and reports the outcome through the exit status. main reads the mode, host,
 * port, trust store, retry count and interval. It builds an http or https URL according to the
 * InitImpl property from SPPCommParser. It then polls with connectSSL and needToWait until the
 * wait condition ends or the retries run out. Exit status 0 means the condition was met, 11111
 * means retries ran out or an error occurred, and -11111 comes from usage.
 */
package com.me.opmanager.extranet.remote.operations.server.probe;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public class ConnectToServer {

    /**
     * Datamember to hold the value for waiting for shutdown of JavaProcess
     */
    private static final int WAIT_FOR_SHUTDOWN = -1;
    /**
     * Datamember to hold the value for waiting for startup of JavaProcess
     */
    private static final int WAIT_FOR_STARTUP = 1;

    /**
     * Main method to perform the activity.
     * @param args Argument array to be passed to this application.
     */
    public static void main(String[] args) throws Exception {
        try {

            // usage ends the JVM, so on any other argument count nothing below runs.
            if ((args.length != 12) && (args.length != 4)) {
                usage();
            }
            String optionStr = args[0];
            int option = 0;
            // -reStart uses the shutdown mode, waiting for the server to stop answering.
            if (optionStr.equals("-waitForShutdown")) {
                option = WAIT_FOR_SHUTDOWN;
            } else if (optionStr.equals("-waitForStartup")) {
                option = WAIT_FOR_STARTUP;
            } else if (optionStr.equals("-reStart")) {
                option = WAIT_FOR_SHUTDOWN;
            } else {
                usage();
            }
            String hostName = "";
            String portStr = "";
            String trustStoreFile = "";
            String retryCountStr = "";
            String checkIntervalStr = "";

            if (args.length == 12) {
                hostName = args[1];
                portStr = args[2];
                trustStoreFile = args[3];
                retryCountStr = args[4];
                checkIntervalStr = args[5];

            } else if (args.length == 4) {
                // With four arguments the host is this machine's name, or "localhost" if the
                // lookup fails, and the port is read from Ports.properties.
                try {
                    hostName = InetAddress.getLocalHost().getHostName();
                } catch (Exception e) {
                    hostName = "localhost";
                }
                portStr = getWebServerPort();
                trustStoreFile = args[1];
                retryCountStr = args[2];
                checkIntervalStr = args[3];
            }
            int retryCount = 0;
            long checkInterval = 0;

            try {
                retryCount = Integer.parseInt(retryCountStr);
                // The interval argument is in seconds; for example "5" becomes 5000 ms for
                // Thread.sleep.
                checkInterval = Long.parseLong(checkIntervalStr) * 1000L;
            } catch (NumberFormatException nfe) {
                usage();
            }

            URL url = null;
            String protocol = null;
            String implName = SPPCommParser.getInstance().getMainProperty("InitImpl");
            // Only that exact HTTPS init class name, compared ignoring case, selects https; any
            // other value gives http. A missing property makes equalsIgnoreCase throw, which the
            // outer catch turns into exit 11111.
            if (implName.equalsIgnoreCase("com.me.opmanager.extranet.remote.communication.https.probe.HTTPSProbeCommInit")) {
                // The trust store is set as a JVM-wide system property before the first
                // connection. The verifier installed here is the package-level HostVerifier, whose
                // verify returns true for any host.
                System.setProperty("javax.net.ssl.trustStore", trustStoreFile);
                HostnameVerifier hv = new HostVerifier();
                HttpsURLConnection.setDefaultHostnameVerifier(hv);
                url = new URL("https://" + hostName + ":" + portStr + "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet");
                protocol = "https";
            } else {
                url = new URL("http://" + hostName + ":" + portStr + "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet");
                protocol = "http";
            }
            // A connection is attempted before the count is decremented, and the decrement runs
            // only while waiting is still needed. With retry count 3 and the condition never met,
            // there are four attempts and three sleeps, and the count ends at -1. With 0, there is
            // one attempt and no sleep.
            while (needToWait(connectSSL(url, protocol), option)
                    && (--retryCount > -1)) {
                try {
                    Thread.sleep(checkInterval);
                } catch (InterruptedException ie) {
                }
            }
            // The count stays at 0 or above only when the loop ended because needToWait turned
            // false, which yields status 0.
            if (retryCount > -1) {
                System.exit(0);
            } else {
                System.exit(11111);
            }

        }catch (Exception e)
        {
            e.printStackTrace();
            System.exit(11111);
        }

    }

    /**
     * Reads WEBSERVER_PORT from conf/Ports.properties under NmsUtil.AIM_ROOT; if the file cannot
     * be loaded, the error is printed and the default "443" is returned.
     */
    private static String getWebServerPort() {
        String confFilePath = NmsUtil.AIM_ROOT + File.separator+ "conf" + File.separator + "Ports.properties";
        String webPort = "443";
        Properties tempProp = new Properties();
        try (FileInputStream in = new FileInputStream(new File(confFilePath))) {
            tempProp.load(in);
        } catch (Exception exc) {
            System.err.println("Problem in Loading Properties file " + confFilePath + " and the exception is " + exc.getMessage());
        }
        webPort = tempProp.getProperty("WEBSERVER_PORT", webPort);
        return webPort;
    }

    /**
     * The logic of waiting goes like this.
     * i) if option is WAIT_FOR_STARTUP, then we should wait till the server
     * is reachable.
     * ii) if option is WAIT_FOR_SHUTDOWN, then we should wait till server it
     * shutdown completely.
     */
    private static boolean needToWait(boolean connected, int option) {
        // Shutdown mode keeps waiting while the server still answers; startup mode keeps waiting
        // while it does not.
        return ((connected && (option == WAIT_FOR_SHUTDOWN))
                || (!connected && (option == WAIT_FOR_STARTUP)));
    }

    /**
     * Method which attempts to connect to the server.
     */
    private static boolean connectSSL(URL url, String protocol) throws Exception {
        // Reading the whole response body counts as connected; each line only triggers a marker on
        // stderr, and the content itself is ignored.
        try {
            if (protocol.equals("https")) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
                InputStream content = httpsConnection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(content));
                String line = null;
                while ((line = in.readLine()) != null) {
                    System.err.println("Reading data from Server #");
                }
                return true;
            } else {
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                InputStream content = httpConnection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(content));
                String line = null;
                while ((line = in.readLine()) != null) {
                    System.err.println("Reading data from Server ##");
                }
                return true;
            }
        } catch (ConnectException ce) {
            return false;
        }
    }

    /**
     * Method to print the usage of this application.
     */
    private static void usage() {
        // Prints the host-and-port form only, then exits with status -11111; the four-argument
        // form omits host and port.
        System.out.println("Usage : \n java ConnectToServer "
                + "< -waitForShutdown | -waitForStartup > <host> <port> <truststore> <retry_count> <check_interval>");
        System.exit(-11111);
    }
}
