/*
 * Starts a central server inside the test JVM and drives it the way a probe would. start copies
 * install/central into a temporary folder, writes two free ports into Ports.properties, points
 * database_params.conf at a local PostgreSQL database, appends extra lines to
 * serverparameters.conf, empties the public schema and only then calls NmsServer.main on the copy.
 * post, get and postArchive send Java-serialized DataObjects or zip bytes to the servlets under
 * SERVLET on the chosen port, and read turns each reply back into a DataObject. db, query and sql
 * reach the same database with fixed credentials, and web turns the embedded web server off and on
 * through reflection.
 */
package com.me.opmanager.extranet;

import com.adventnet.nms.util.NmsServer;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.crimson.tree.XmlDocument;
import org.eclipse.jetty.server.Server;
import org.w3c.dom.Element;

/**
 * A central server started in-process on a copy of install/central, with free ports and an emptied
 * database (system property test.db, default central), and the probe's side of the HTTP exchange.
 */
public class CentralTestServer
{
    /**
     * Prefix shared by the servlet paths; a class name such as RegionalListener or FileCollector
     * is appended to it, which is why it ends with a dot.
     */
    private static final String SERVLET = "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.";

    /**
     * Root of the copied installation; tests read the files the server writes beneath it.
     */
    public final File root;
    /**
     * Web server port written to Ports.properties; every HTTP helper builds its URL from it.
     */
    public final int port;
    private final String dbUrl;

    private CentralTestServer(File root, int port, String dbUrl)
    {
        this.root = root;
        this.port = port;
        this.dbUrl = dbUrl;
    }

    /**
     * Same as start with no extra server parameters.
     */
    public static CentralTestServer start() throws Exception
    {
        return start(new String[0]);
    }

    /** serverParams: extra "KEY value" lines appended to the copy's conf/serverparameters.conf. */
    public static CentralTestServer start(String... serverParams) throws Exception
    {
        return start(new File[0], serverParams);
    }

    /** As start(serverParams), with confFiles (a key store, say) copied into the copy's conf/ first. */
    public static CentralTestServer start(File[] confFiles, String... serverParams) throws Exception
    {
        // Each call gets a new temporary folder, so two servers never share conf or state files.
        Path dest = Files.createTempDirectory("central");
        // TestRoots.copy returns the copy's root, and the file writes below need its conf folder
        // to exist in install/central.
        File conf = new File(TestRoots.copy("central", dest), "conf");
        for (File f : confFiles)
        {
            Files.copy(f.toPath(), new File(conf, f.getName()).toPath());
        }
        // freePort releases its socket before returning, so the port is only known to be free at
        // that moment; the server binds it later, inside NmsServer.main.
        int port = freePort();
        // Passing append false replaces the copied file. For example, free ports 41234 and 41235
        // give "WEBSERVER_PORT=41234\nRMI_PORT=41235\n".
        write(new File(conf, "Ports.properties"), "WEBSERVER_PORT=" + port + "\nRMI_PORT=" + freePort() + "\n", false);
        String url = "jdbc:postgresql://localhost:5432/" + System.getProperty("test.db", "central");
        write(new File(conf, "database_params.conf"), "DATABASE_NAME=POSTGRESQL\nURL=" + url
                + "\nDRIVER=org.postgresql.Driver\nUSERNAME=nms\nPASSWORD=nms\n", false);
        // Each line is written with a newline before and after it, so it starts on a line of its
        // own even when the copied file has no final newline.
        for (String line : serverParams)
        {
            write(new File(conf, "serverparameters.conf"), "\n" + line + "\n", true);
        }
        CentralTestServer server = new CentralTestServer(dest.toFile(), port, url);
        // The schema is emptied before NmsServer.main, so the server starts on an empty database.
        try (Connection c = server.db(); Statement st = c.createStatement())
        {
            // CASCADE also drops the tables, views and sequences that depend on the schema,
            // including any left by an earlier run.
            st.execute("DROP SCHEMA public CASCADE");
            st.execute("CREATE SCHEMA public");
        }
        // Runs the server in this JVM on the copy's root folder. The server object is built before
        // this call but is handed back only after it returns.
        NmsServer.main(new String[] {dest.toString()});
        return server;
    }

    /** Stops (false) or starts again (true) the host's web server: to a probe, the central server is down or back. */
    public void web(boolean up) throws Exception
    {
        // jetty is a private static field of NmsServer; setAccessible opens it, and get(null)
        // reads it as a static field.
        Field f = NmsServer.class.getDeclaredField("jetty");
        f.setAccessible(true);
        Server jetty = (Server) f.get(null);
        if (up)
        {
            jetty.start();
        }
        else
        {
            // no graceful wait for the probes' open requests
            jetty.setStopTimeout(0);
            jetty.stop();
        }
    }

    /**
     * A DataObject without a region ID gets regionID first. One that already has an ID keeps it,
     * even when it differs from the query parameter. The reply is null when the response body is
     * empty.
     */
    public DataObject post(DataObject data, String regionID) throws Exception
    {
        if (data.getRegionID() == null)
        {
            data.setRegionID(regionID);
        }
        // URLEncoder encodes for form data, so a space becomes '+'; for example, "P 1" is sent as
        // "P+1".
        HttpURLConnection con = open(SERVLET + "RegionalListener?regionID=" + URLEncoder.encode(regionID, "UTF-8"));
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        // The request body is complete only after the stream is closed, and read is called after
        // that.
        ObjectOutputStream out = new ObjectOutputStream(con.getOutputStream());
        out.writeObject(data);
        out.close();
        return read(con);
    }

    public DataObject get(String regionID) throws Exception
    {
        // A GET on the same listener fetches what the central side has queued for the region.
        HttpURLConnection con = open(SERVLET + "RegionalListener?regionID=" + URLEncoder.encode(regionID, "UTF-8"));
        con.setRequestMethod("GET");
        return read(con);
    }

    public int postArchive(File zip, String regionID) throws Exception
    {
        // The zip's own file name goes into FILENAME, and the body is the raw file bytes.
        HttpURLConnection con = open(SERVLET + "FileCollector?regionID=" + URLEncoder.encode(regionID, "UTF-8")
                + "&FILENAME=" + URLEncoder.encode(zip.getName(), "UTF-8"));
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/zip");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream())
        {
            Files.copy(zip.toPath(), out);
        }
        // HttpURLConnection throws an IOException from getInputStream for status 400 and above, so
        // an error status ends in an exception rather than a returned code.
        con.getInputStream().close();
        return con.getResponseCode();
    }

    public Connection db() throws Exception
    {
        // Each call opens a new connection, and the caller must close it; query does this for the
        // connection it receives.
        return DriverManager.getConnection(dbUrl, "nms", "nms");
    }

    /** Runs the SQL with the values as JDBC parameters; the first column of its first row, null when there is none. */
    public String query(String sql, Object... params) throws Exception
    {
        return query(db(), sql, params);
    }

    /** Runs a statement with the values as JDBC parameters. */
    public void sql(String sql, Object... params) throws Exception
    {
        // Same as query, but the result is ignored, so it fits inserts and other updates.
        query(db(), sql, params);
    }

    /** As query(sql, params), on the connection c (the probe's database, say), which it closes. */
    public static String query(Connection c, String sql, Object... params) throws Exception
    {
        // Declaring c as a resource closes it even when preparing or executing the statement
        // fails.
        try (Connection con = c; PreparedStatement st = con.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
            {
                // JDBC parameters are numbered from 1, hence i + 1.
                st.setObject(i + 1, params[i]);
            }
            // execute returns true only when the first result is a result set; for an update there
            // is none, and the method returns null.
            ResultSet rs = st.execute() ? st.getResultSet() : null;
            // Only the first column of the first row is read, as text; a count(*) of one comes
            // back as "1".
            return rs != null && rs.next() ? rs.getString(1) : null;
        }
    }

    /** An ID request as the probe's IDCheck sends it; returns the attributes of the answer's first child. */
    public Properties register(String dmsID, boolean warmStart, String customerName) throws Exception
    {
        // Builds <IDRequest regionID=dmsID> with a single Element child that carries the probe's
        // details as attributes.
        XmlDocument doc = new XmlDocument();
        Element request = doc.createElement("IDRequest");
        request.setAttribute("regionID", dmsID);
        doc.appendChild(request);
        Element e = doc.createElement("Element");
        // Names and values alternate in one flat array. Only warmStart, the region ID, regionTime
        // (the current time in milliseconds) and customerName vary; the rest are fixed sample
        // values.
        String[] attrs = {"warmStart", String.valueOf(warmStart), "regionID", dmsID,
                "regionTime", String.valueOf(System.currentTimeMillis()), "CustomerName", customerName,
                "Organisation", "Org", "ContactPerson", "Admin", "ContactEmail", "admin@example.com",
                "ipAddress", "127.0.0.1", "dnsName", "localhost", "osName", "Linux", "timeZone", "UTC",
                "readInterval", "5", "writeInterval", "5"};
        // The loop steps by two, with attrs[i] as the name and attrs[i + 1] as its value, so the
        // array must have an even length.
        for (int i = 0; i < attrs.length; i += 2)
        {
            e.setAttribute(attrs[i], attrs[i + 1]);
        }
        request.appendChild(e);
        // dmsID is sent both in the XML and as the URL's regionID.
        DataObject answer = post(DataObjectUtil.getDataObject(request), dmsID);
        return XmlParseUtil.getProperties(answer.getElementData());
    }

    private HttpURLConnection open(String path) throws Exception
    {
        // Always plain HTTP to localhost on this server's port.
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        con.setDoInput(true);
        return con;
    }

    private static DataObject read(HttpURLConnection con) throws Exception
    {
        byte[] bytes;
        // The whole body is read first so that an empty reply can be told apart from an object;
        // ObjectInputStream would throw on zero bytes while reading its stream header.
        try (InputStream in = con.getInputStream())
        {
            bytes = in.readAllBytes();
        }
        if (bytes.length == 0)
        {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)))
        {
            return (DataObject) in.readObject();
        }
    }

    private static int freePort() throws Exception
    {
        // Port 0 lets the operating system choose any free port.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    private static void write(File file, String text, boolean append) throws Exception
    {
        // With append true the text goes to the end of the file; otherwise it replaces the
        // content. FileWriter uses the platform's default charset.
        try (FileWriter w = new FileWriter(file, append))
        {
            w.write(text);
        }
    }
}
