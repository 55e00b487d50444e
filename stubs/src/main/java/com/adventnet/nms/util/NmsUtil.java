// Stand-in for the host server's central utility: server parameters, API registry, texts, probe key, RMI registry.
package com.adventnet.nms.util;

import com.adventnet.nms.store.relational.RelationalAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.registry.Registry;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class NmsUtil {

    public static String AIM_ROOT = PureUtils.rootDir;
    public static RelationalAPI relapi;
    public static Vector<RunProcessInterface> runProcessModules = new Vector<RunProcessInterface>();
    public static volatile boolean webNMSModulesStarted = false;

    private static final Properties PARAMS = new Properties();
    private static final Map<String, Object> APIS = new ConcurrentHashMap<String, Object>();
    /** Texts that are patterns; every other key is its own text. */
    private static final Properties TEXTS = new Properties();
    private static String probeKey;
    private static String centralDBName;
    /** Set by NmsServer when it creates the RMI registry. */
    static Registry registry;

    static {
        TEXTS.setProperty("webclient.central.communicationlost",
                "Communication with the probe has been lost since {0}");
    }

    /**
     * Reads PureUtils.rootDir + conf/serverparameters.conf: one "KEY value" (or KEY=value) per
     * line, '#' starts a comment line.
     */
    public static void readServerParams() throws IOException {
        File file = new File(PureUtils.rootDir, "conf" + File.separator + "serverparameters.conf");
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                int i = 0;
                while (i < line.length() && !Character.isWhitespace(line.charAt(i)) && line.charAt(i) != '=') {
                    i++;
                }
                String value = line.substring(i).trim();
                if (value.startsWith("=")) {
                    value = value.substring(1).trim();
                }
                PARAMS.setProperty(line.substring(0, i), value);
            }
        } finally {
            in.close();
        }
    }

    /** null when the parameter is not set. */
    public static String getParameter(String key) {
        return PARAMS.getProperty(key);
    }

    static Properties getParameters() {
        return PARAMS;
    }

    /** SERVER_ROLE: 1 = central server, 2 = probe, 0 when unset. */
    public static int getServerRole() {
        String role = getParameter("SERVER_ROLE");
        if (role == null) {
            return 0;
        }
        try {
            return Integer.parseInt(role.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "https" when WEBSERVER_PROTOCOL is https, else "http". */
    public static String getProtocolName() {
        return "https".equalsIgnoreCase(getParameter("WEBSERVER_PROTOCOL")) ? "https" : "http";
    }

    /** conf/interfaces.conf as Properties; empty when the file is absent. */
    public static Properties loadInterfacesList() {
        Properties p = new Properties();
        File file = new File(PureUtils.rootDir, "conf" + File.separator + "interfaces.conf");
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                System.err.println("Cannot read " + file + ": " + e);
            }
        }
        return p;
    }

    /** Texts are not translated here: the key is the text. */
    public static String GetString(String key) {
        return TEXTS.getProperty(key, key);
    }

    public static void setAPI(String name, Object api) {
        if (api == null) {
            APIS.remove(name);
        } else {
            APIS.put(name, api);
        }
    }

    /** null until the API is registered. */
    public static Object getAPI(String name) {
        return APIS.get(name);
    }

    public static String getProbeKey() {
        return probeKey;
    }

    public static void setProbeKey(String key) {
        probeKey = key;
    }

    public static void setCentralDBName(String name) {
        centralDBName = name;
    }

    public static void unbindObjectFromRegistry(String name) throws Exception {
        if (registry != null) {
            registry.unbind(name);
        }
    }
}
