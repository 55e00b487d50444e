// Stand-in for the host server's topology store over JDBC. Each object is a row of ManagedObject
// (CLASSNAME = its class, PROPERTIES = all its properties as text) and of every table named after a
// class of its hierarchy; every column takes the property of the same name, ignoring case. An object
// is rebuilt from its class name and properties, the column values overriding the text.
package com.adventnet.nms.topodb;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class TopoDB implements TopoAPI {

    /** Each probe owns a block of this many IDs starting at its probe ID. */
    private static final long BLOCK = 10000000000L;

    private long probeID = 0;
    private long siteID = 0;
    private final Set<String> locked = new HashSet<String>();
    private final List<Object> registered = new Vector<Object>();
    private final Map<Class<?>, List<TableDefinition>> tables = new HashMap<Class<?>, List<TableDefinition>>();

    public TopoDB() {
    }

    /** New objects get IDs from this probe's block and this probe ID. */
    public void setProbeID(long probeID) {
        this.probeID = probeID;
    }

    /** New objects without a site ID get this one. */
    public void setSiteID(long siteID) {
        this.siteID = siteID;
    }

    /** false when the name is already used. A moID of 0 is replaced by the next free ID. */
    public synchronized boolean addObject(ManagedObject obj) throws RemoteException {
        try {
            if (getByName(obj.getName()) != null) {
                return false;
            }
            if (obj.getMoID() == 0) {
                obj.setMoID(nextMoID());
            }
            if (obj.getProbeID() == 0 && probeID != 0) {
                obj.setProbeID(probeID);
            }
            if ("0".equals(obj.getProperties().getProperty("siteID")) && siteID != 0) {
                obj.setSiteID(siteID);
            }
            WritableDataObject dobj = new WritableDataObject();
            for (Row row : rows(obj)) {
                dobj.addRow(row);
            }
            DataAccess.add(dobj);
            return true;
        } catch (Exception e) {
            throw failure("add " + obj.getName(), e);
        }
    }

    public synchronized boolean updateObject(ManagedObject obj, boolean notify, boolean unlock) throws RemoteException {
        try {
            WritableDataObject dobj = new WritableDataObject();
            for (Row row : rows(obj)) {
                dobj.updateRow(row);
            }
            DataAccess.update(dobj);
            locked.remove(obj.getName());
            return true;
        } catch (Exception e) {
            throw failure("update " + obj.getName(), e);
        }
    }

    public synchronized boolean deleteObject(ManagedObject obj, boolean notify, boolean unlock) throws RemoteException {
        if (obj == null) {
            return false;
        }
        try {
            List<TableDefinition> defs = tables(obj.getClass());
            List<Row> rows = rows(obj);
            for (int i = 0; i < defs.size(); i++) {
                DataAccess.delete(defs.get(i).getTableName(), rows.get(i));
            }
            locked.remove(obj.getName());
            return true;
        } catch (Exception e) {
            throw failure("delete " + obj.getName(), e);
        }
    }

    public synchronized void deleteObjects(String unused, Properties match) throws RemoteException {
        for (Object obj : getObjects(null, match)) {
            deleteObject((ManagedObject) obj, false, false);
        }
    }

    public synchronized ManagedObject getByName(String name) throws RemoteException {
        try {
            Criteria byName = new Criteria(new Column("ManagedObject", "NAME"), name, QueryConstants.EQUAL);
            Row row = DataAccess.get("ManagedObject", byName).getRow("ManagedObject");
            return row == null ? null : rebuild(row);
        } catch (Exception e) {
            throw failure("read " + name, e);
        }
    }

    public synchronized ManagedObject checkOut(String name) throws RemoteException {
        locked.add(name);
        return getByName(name);
    }

    public synchronized void unlock(ManagedObject obj) throws RemoteException {
        if (obj != null) {
            locked.remove(obj.getName());
        }
    }

    /** Objects of the class (simple or full name of a class of their hierarchy, null = any) whose properties match. */
    public synchronized Vector getObjects(String className, Properties match) throws RemoteException {
        Vector<ManagedObject> result = new Vector<ManagedObject>();
        try {
            DataObject all = DataAccess.get("ManagedObject", (Row) null);
            Iterator<Row> it = all.getRows("ManagedObject");
            while (it.hasNext()) {
                ManagedObject obj = rebuild(it.next());
                if ((className == null || isOfClass(obj, className)) && matches(obj, match)) {
                    result.add(obj);
                }
            }
        } catch (Exception e) {
            throw failure("read objects of " + className, e);
        }
        return result;
    }

    public synchronized Vector getObjectNamesWithProps(Properties match, boolean unused) throws RemoteException {
        Vector<String> names = new Vector<String>();
        for (Object obj : getObjects(null, match)) {
            names.add(((ManagedObject) obj).getName());
        }
        return names;
    }

    /** Kept only; no events are sent. */
    public void register(TopoObserver observer) {
        registered.add(observer);
    }

    /** Kept only; no events are sent. */
    public void register(TopoActionListener listener) {
        registered.add(listener);
    }

    /** Keys compare ignoring case; the key "classname" is matched against the class hierarchy. */
    private static boolean matches(ManagedObject obj, Properties match) {
        Properties p = obj.getProperties();
        for (String key : match.stringPropertyNames()) {
            String want = match.getProperty(key);
            if (key.equalsIgnoreCase("classname")) {
                if (!isOfClass(obj, want)) {
                    return false;
                }
            } else {
                String k = key(p, key);
                if (k == null || !p.getProperty(k).equals(want)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isOfClass(ManagedObject obj, String className) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equalsIgnoreCase(className) || c.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    private static String key(Properties p, String name) {
        for (String k : p.stringPropertyNames()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    /** The tables named after the classes of the hierarchy, ManagedObject first. */
    private List<TableDefinition> tables(Class<?> cls) throws Exception {
        List<TableDefinition> defs = tables.get(cls);
        if (defs == null) {
            LinkedList<TableDefinition> found = new LinkedList<TableDefinition>();
            for (Class<?> c = cls; ManagedObject.class.isAssignableFrom(c); c = c.getSuperclass()) {
                TableDefinition def = MetaDataUtil.getTableDefinitionByName(c.getSimpleName());
                if (def != null) {
                    found.addFirst(def);
                }
            }
            defs = found;
            tables.put(cls, defs);
        }
        return defs;
    }

    /** One row per table of tables(obj.getClass()), in the same order. */
    private List<Row> rows(ManagedObject obj) throws Exception {
        Properties p = obj.getProperties();
        StringWriter text = new StringWriter();
        p.store(text, null);
        List<Row> rows = new ArrayList<Row>();
        for (TableDefinition def : tables(obj.getClass())) {
            Row row = new Row(def.getTableName());
            for (String col : def.getColumnNames()) {
                String k = key(p, col);
                if (col.equalsIgnoreCase("CLASSNAME")) {
                    row.set(col, obj.getClass().getName());
                } else if (col.equalsIgnoreCase("PROPERTIES")) {
                    row.set(col, text.toString());
                } else if (k != null) {
                    row.set(col, p.getProperty(k));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private ManagedObject rebuild(Row moRow) throws Exception {
        ManagedObject obj = (ManagedObject) Class.forName((String) moRow.get("CLASSNAME")).getDeclaredConstructor().newInstance();
        Properties p = new Properties();
        if (moRow.get("PROPERTIES") != null) {
            p.load(new StringReader((String) moRow.get("PROPERTIES")));
        }
        for (TableDefinition def : tables(obj.getClass())) {
            Row row = moRow;
            if (!def.getTableName().equalsIgnoreCase("ManagedObject")) {
                Row keyRow = new Row(def.getTableName());
                for (String col : def.getPrimaryKey()) {
                    String k = key(p, col);
                    keyRow.set(col, k == null ? null : p.getProperty(k));
                }
                row = def.getPrimaryKey().isEmpty() ? null : DataAccess.get(def.getTableName(), keyRow).getRow(def.getTableName());
            }
            for (String col : def.getColumnNames()) {
                String k = key(p, col);
                if (row != null && k != null && row.get(col) != null) {
                    p.setProperty(k, String.valueOf(row.get(col)));
                }
            }
        }
        obj.setProperties(p);
        return obj;
    }

    /** The next ID after the highest one in this probe's block (the block from 0 when no probe ID is set). */
    private long nextMoID() throws Exception {
        PreparedStatement stmt = ConnectionPool.getInstance().getConnection()
                .prepareStatement("SELECT MAX(MOID) FROM ManagedObject WHERE MOID >= ? AND MOID < ?");
        try {
            stmt.setLong(1, probeID);
            stmt.setLong(2, probeID + BLOCK);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            long max = rs.getLong(1);
            return rs.wasNull() ? probeID + 1 : max + 1;
        } finally {
            stmt.close();
        }
    }

    private static RemoteException failure(String what, Exception e) {
        return e instanceof RemoteException ? (RemoteException) e : new RemoteException("Topology store cannot " + what, e);
    }
}
