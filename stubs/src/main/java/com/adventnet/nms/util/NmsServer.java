// Stand-in for the network-management server that hosts the code: reads the root's conf/, opens the
// database and the host APIs, serves the web part with Jetty and starts the modules.
package com.adventnet.nms.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.eventdb.EventAPIImpl;
import com.adventnet.nms.mapdb.MapAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProbeStatusPoller;
import com.adventnet.nms.severity.SeverityAPI;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.store.UserStorageAPI;
import com.adventnet.nms.store.relational.RelationalAPI;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.TopoDB;
import com.adventnet.nms.servlets.ConnectionCheckServlet;
import com.adventnet.security.authorization.AuthorizationAdmin;
import com.me.opmanager.extranet.utils.server.RMEServerUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NmsServer {

    private static final String CHECK_SERVLET = "com.adventnet.nms.servlets.ConnectionCheckServlet";

    private static Server jetty;

    /** args[0]: the installation root (default: the working folder). */
    public static void main(String[] args) throws Exception {
        // root, XML factories, configuration
        String root = new File(args.length > 0 ? args[0] : ".").getCanonicalPath();
        if (!root.endsWith(File.separator)) {
            root += File.separator;
        }
        PureUtils.rootDir = root;
        NmsUtil.AIM_ROOT = root;
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
        System.setProperty("javax.xml.parsers.SAXParserFactory",
                "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        NmsUtil.readServerParams();
        Properties ports = loadProperties(new File(root, "conf" + File.separator + "Ports.properties"));
        int webPort = Integer.parseInt(ports.getProperty("WEBSERVER_PORT", "9090").trim());
        int rmiPort = Integer.parseInt(ports.getProperty("RMI_PORT", "1099").trim());
        System.setProperty("webserver.port", String.valueOf(webPort));
        System.setProperty("rmi.port", String.valueOf(rmiPort));

        // database, host APIs, RMI registry
        File dbParams = new File(root, "conf" + File.separator + "database_params.conf");
        if (dbParams.exists()) {
            DBParamsParser db = DBParamsParser.getInstance(dbParams);
            PureServerUtils.url = db.getURL();
            PureServerUtils.userName = db.getUserName();
            PureServerUtils.password = db.getPassword();
            ConnectionPool pool = new ConnectionPool(PureServerUtils.url, PureServerUtils.userName,
                    PureServerUtils.password);
            NmsUtil.relapi = new RelationalAPI(pool);
            runSchema(pool.getConnection());
            DBServer.topodb = new TopoDB();
            NmsUtil.setAPI("TopoAPI", DBServer.topodb);
            NmsUtil.setAPI("EventAPI", new EventAPIImpl());
        } else {
            System.out.println("No conf/database_params.conf: starting without a database");
        }
        NmsUtil.setAPI("PollAPI", new PollStore());
        NmsUtil.setAPI("MapAPI", new MapStore());
        NmsUtil.setAPI("UserStorageAPI", new UserStore());
        NmsUtil.setAPI("SeverityAPI", new SeverityStore());
        NmsUtil.setAPI("NmsAuthAdminAPI", new AuthStore());
        try {
            NmsUtil.registry = LocateRegistry.createRegistry(rmiPort);
        } catch (Exception e) {
            System.err.println("Cannot create the RMI registry on port " + rmiPort + ": " + e);
        }

        Runtime.getRuntime().addShutdownHook(new Thread(NmsServer::shutDown, "NmsServer-shutdown"));

        // web server
        startJetty(webPort);

        // server role initializer, run-process modules
        String roleClass = NmsUtil.loadInterfacesList().getProperty("serverRole", "").trim();
        if (roleClass.length() > 0) {
            Object role = Class.forName(roleClass).getDeclaredConstructor().newInstance();
            role.getClass().getMethod("initialize").invoke(role);
        }
        String modules = NmsUtil.getParameter("RUN_PROCESS");
        if (modules != null) {
            for (String name : modules.split("[,\\s]+")) {
                if (name.length() > 0) {
                    NmsUtil.runProcessModules.add(
                            (RunProcessInterface) Class.forName(name).getDeclaredConstructor().newInstance());
                }
            }
        }
        NmsUtil.webNMSModulesStarted = true;
        if (NmsUtil.getServerRole() == 1) {
            ProbeStatusPoller.getInstance().start();
        }
        System.out.println("Server started on port " + webPort + " (" + NmsUtil.getProtocolName()
                + ", server role " + NmsUtil.getServerRole() + ")");
        System.out.println("EXTRANET initialized: " + RMEServerUtil.isModuleInitialized("EXTRANET")
                + ", successful: " + RMEServerUtil.isModuleSuccessful("EXTRANET"));
    }

    private static Properties loadProperties(File file) throws IOException {
        Properties p = new Properties();
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        }
        return p;
    }

    /** Runs the classpath resource /schema.sql, statements split at a ';' that ends a line. */
    private static void runSchema(Connection con) throws Exception {
        InputStream in = NmsServer.class.getResourceAsStream("/schema.sql");
        if (in == null) {
            System.out.println("No schema.sql on the classpath");
            return;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            in.transferTo(buf);
        } finally {
            in.close();
        }
        StringBuilder sql = new StringBuilder();
        for (String line : buf.toString(StandardCharsets.UTF_8).split("\n")) {
            if (!line.trim().startsWith("--")) {
                sql.append(line).append('\n');
            }
        }
        Statement st = con.createStatement();
        try {
            for (String stmt : sql.toString().split(";\\s*\n")) {
                if (stmt.trim().length() > 0) {
                    st.execute(stmt.trim());
                }
            }
        } finally {
            st.close();
        }
    }

    private static void startJetty(int port) throws Exception {
        jetty = new Server();
        ServerConnector connector;
        if ("https".equals(NmsUtil.getProtocolName())) {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(new File(PureUtils.rootDir, NmsUtil.getParameter("KEYSTORE_FILE")).getPath());
            ssl.setKeyStorePassword(NmsUtil.getParameter("KEYSTORE_PASSWORD"));
            connector = new ServerConnector(jetty, ssl);
        } else {
            connector = new ServerConnector(jetty);
        }
        connector.setPort(port);
        jetty.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        ServletHolder check = new ServletHolder(ConnectionCheckServlet.class);
        context.addServlet(check, "/servlet/" + CHECK_SERVLET);
        context.addServlet(check, "/unauthenticatedservlets/" + CHECK_SERVLET);
        URL webXml = NmsServer.class.getResource("/web.xml");
        if (webXml != null) {
            addServlets(context, webXml);
        }
        jetty.setHandler(context);
        jetty.start();
    }

    /** The servlets (class, init-params, load-on-startup) and servlet-mappings of web.xml. */
    private static void addServlets(ServletContextHandler context, URL webXml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder b = f.newDocumentBuilder();
        Document doc;
        InputStream in = webXml.openStream();
        try {
            doc = b.parse(in);
        } finally {
            in.close();
        }
        Map<String, ServletHolder> holders = new HashMap<String, ServletHolder>();
        NodeList servlets = doc.getElementsByTagName("servlet");
        for (int i = 0; i < servlets.getLength(); i++) {
            Element s = (Element) servlets.item(i);
            String name = text(s, "servlet-name");
            @SuppressWarnings("unchecked")
            Class<? extends Servlet> cls = (Class<? extends Servlet>) Class.forName(text(s, "servlet-class"));
            ServletHolder h = new ServletHolder(name, cls);
            NodeList params = s.getElementsByTagName("init-param");
            for (int j = 0; j < params.getLength(); j++) {
                Element p = (Element) params.item(j);
                h.setInitParameter(text(p, "param-name"), text(p, "param-value"));
            }
            String load = text(s, "load-on-startup");
            if (load != null && load.length() > 0) {
                h.setInitOrder(Integer.parseInt(load));
            }
            holders.put(name, h);
        }
        NodeList mappings = doc.getElementsByTagName("servlet-mapping");
        for (int i = 0; i < mappings.getLength(); i++) {
            Element m = (Element) mappings.item(i);
            ServletHolder h = holders.get(text(m, "servlet-name"));
            NodeList patterns = m.getElementsByTagName("url-pattern");
            for (int j = 0; h != null && j < patterns.getLength(); j++) {
                context.addServlet(h, patterns.item(j).getTextContent().trim());
            }
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nl = parent.getElementsByTagName(tag);
        return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
    }

    /** JVM shutdown: stop the modules, then the web server. */
    private static void shutDown() {
        for (RunProcessInterface module : NmsUtil.runProcessModules) {
            try {
                module.shutDown();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        ProbeStatusPoller.getInstance().shutDown();
        try {
            if (jetty != null) {
                jetty.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("Server stopped");
    }

    /** PollAPI in memory: polls by name TAB lower-case agent TAB oid. */
    static class PollStore implements PollAPI {

        private final Map<String, PolledData> polls = new HashMap<String, PolledData>();

        public synchronized void addPoll(PolledData data) {
            polls.put(data.getKey(), data);
        }

        public synchronized void removePoll(String key) {
            polls.remove(key);
        }
    }

    /** MapAPI in memory: map name -> symbol names. */
    static class MapStore implements MapAPI {

        private final Map<String, Set<String>> maps = new HashMap<String, Set<String>>();

        public synchronized boolean doesTheMapExist(String mapName) {
            return maps.containsKey(mapName);
        }

        public synchronized void deleteMap(String mapName) {
            maps.remove(mapName);
        }

        public synchronized void deleteSymbol(String mapName, String symbolName) {
            Set<String> symbols = maps.get(mapName);
            if (symbols != null) {
                symbols.remove(symbolName);
            }
        }
    }

    /** UserStorageAPI in memory: category -> key -> object. */
    static class UserStore implements UserStorageAPI {

        private final Map<String, Map<String, Object>> store = new HashMap<String, Map<String, Object>>();

        public synchronized Object getObject(String key, String category) {
            Map<String, Object> m = store.get(category);
            return m == null ? null : m.get(key);
        }

        public synchronized void deleteObject(Object object, String key) {
            for (Map<String, Object> m : store.values()) {
                if (object != null && object.equals(m.get(key))) {
                    m.remove(key);
                }
            }
        }
    }

    static class SeverityStore implements SeverityAPI {

        public SeverityInfo getInstance() {
            return SeverityInfo.getInstance();
        }
    }

    /** AuthorizationAdmin in memory: operations, users, groups (users, views), views (operations). */
    static class AuthStore implements AuthorizationAdmin {

        private final Map<String, String> operations = new HashMap<String, String>();
        private final Set<String> users = new HashSet<String>();
        private final Map<String, Vector<String>> groupUsers = new HashMap<String, Vector<String>>();
        private final Map<String, Vector<String>> groupViews = new HashMap<String, Vector<String>>();
        private final Map<String, Hashtable<String, Boolean>> viewOperations =
                new HashMap<String, Hashtable<String, Boolean>>();

        private static void addOnce(Map<String, Vector<String>> map, String key, String value) {
            Vector<String> v = map.computeIfAbsent(key, k -> new Vector<String>());
            if (!v.contains(value)) {
                v.add(value);
            }
        }

        public synchronized void addOperation(String operation, String parentOperation) {
            operations.put(operation, parentOperation == null ? "" : parentOperation);
        }

        public synchronized void assignOperationToView(String operation, String view) {
            assignOperationToView(operation, view, false);
        }

        public synchronized void assignOperationToView(String operation, String view, boolean exclude) {
            viewOperations.computeIfAbsent(view, k -> new Hashtable<String, Boolean>())
                    .put(operation, Boolean.valueOf(exclude));
        }

        public synchronized void assignOperationToView(Vector operations, String view) {
            assignOperationToView(operations, view, false);
        }

        public synchronized void assignOperationToView(Vector operations, String view, boolean exclude) {
            for (Object op : operations) {
                assignOperationToView((String) op, view, exclude);
            }
        }

        public synchronized void assignUserToGroup(String user, String domain, String group) {
            addOnce(groupUsers, group, user);
        }

        public synchronized void assignViewToGroup(String group, String view) {
            addOnce(groupViews, group, view);
        }

        public synchronized void createUser(String user, String domain, String password) {
            users.add(user);
        }

        public synchronized Vector getAllViewNames(String group) {
            Vector<String> v = groupViews.get(group);
            return v == null ? new Vector<String>() : new Vector<String>(v);
        }

        public synchronized Hashtable getOperationsForViewInHash(String view) {
            Hashtable<String, Boolean> h = viewOperations.get(view);
            return h == null ? new Hashtable<String, Boolean>() : new Hashtable<String, Boolean>(h);
        }

        public synchronized Vector getUsers(String group) {
            Vector<String> v = groupUsers.get(group);
            return v == null ? new Vector<String>() : new Vector<String>(v);
        }

        public synchronized void removeOperation(String operation) {
            operations.remove(operation);
            for (Hashtable<String, Boolean> h : viewOperations.values()) {
                h.remove(operation);
            }
        }

        public synchronized void removeOperationFromView(String operation, String view) {
            Hashtable<String, Boolean> h = viewOperations.get(view);
            if (h != null) {
                h.remove(operation);
            }
        }

        public synchronized void removeUser(String user, String domain, boolean removeFromGroups) {
            users.remove(user);
            if (removeFromGroups) {
                for (Vector<String> v : groupUsers.values()) {
                    v.remove(user);
                }
            }
        }

        public synchronized void removeUserFromGroup(String user, String domain, String group) {
            Vector<String> v = groupUsers.get(group);
            if (v != null) {
                v.remove(user);
            }
        }

        public synchronized void removeViewFromGroup(String group, String view) {
            Vector<String> v = groupViews.get(group);
            if (v != null) {
                v.remove(view);
            }
        }
    }
}
