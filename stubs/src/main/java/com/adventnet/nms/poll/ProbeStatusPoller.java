// Stand-in for the host server's status poller: every PROBE_STATUS_POLL_INTERVAL seconds runs the
// uClass tester of every topology object whose tester is "usertest".
package com.adventnet.nms.poll;

import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ProbeStatusPoller implements Runnable {

    private static final ProbeStatusPoller INSTANCE = new ProbeStatusPoller();

    private final Map<String, ProtocolProvider> providers = new HashMap<String, ProtocolProvider>();
    private Thread thread;
    private volatile boolean running;

    public static ProbeStatusPoller getInstance() {
        return INSTANCE;
    }

    /** Called by the host on a central server. */
    public synchronized void start() {
        if (thread == null) {
            running = true;
            thread = new Thread(this, "ProbeStatusPoller");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void shutDown() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    public void run() {
        int interval = 60;
        String s = NmsUtil.getParameter("PROBE_STATUS_POLL_INTERVAL");
        if (s != null) {
            interval = Integer.parseInt(s.trim());
        }
        while (running) {
            try {
                Thread.sleep(interval * 1000L);
            } catch (InterruptedException e) {
                break;
            }
            if (running) {
                pollOnce();
            }
        }
    }

    private void pollOnce() {
        TopoAPI api = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        if (api == null) {
            return;
        }
        try {
            Properties match = new Properties();
            match.setProperty("tester", "usertest");
            // object names grouped by their tester class
            Map<String, Vector<String>> byTester = new LinkedHashMap<String, Vector<String>>();
            for (Object o : api.getObjects(null, match)) {
                ManagedObject mo = (ManagedObject) o;
                String uClass = mo.getProperties().getProperty("uClass");
                if (uClass != null) {
                    byTester.computeIfAbsent(uClass, k -> new Vector<String>()).add(mo.getName());
                }
            }
            for (Map.Entry<String, Vector<String>> e : byTester.entrySet()) {
                ProtocolProvider provider = providers.get(e.getKey());
                if (provider == null) {
                    provider = (ProtocolProvider) Class.forName(e.getKey()).getDeclaredConstructor().newInstance();
                    providers.put(e.getKey(), provider);
                }
                provider.collectData(e.getValue());
            }
        } catch (Exception e) {
            System.err.println("Status poll failed: " + e);
            e.printStackTrace();
        }
    }
}
