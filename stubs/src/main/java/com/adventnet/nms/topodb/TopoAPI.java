// Stand-in for the host server's topology API (implemented by TopoDB).
package com.adventnet.nms.topodb;

import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

public interface TopoAPI {

    boolean addObject(ManagedObject obj) throws RemoteException;

    boolean updateObject(ManagedObject obj, boolean notify, boolean unlock) throws RemoteException;

    boolean deleteObject(ManagedObject obj, boolean notify, boolean unlock) throws RemoteException;

    /** Deletes every object whose properties match; the first argument is not used. */
    void deleteObjects(String unused, Properties match) throws RemoteException;

    ManagedObject getByName(String name) throws RemoteException;

    /** Locks the object by name and returns it (null when there is none). */
    ManagedObject checkOut(String name) throws RemoteException;

    void unlock(ManagedObject obj) throws RemoteException;

    Vector getObjects(String className, Properties match) throws RemoteException;

    Vector getObjectNamesWithProps(Properties match, boolean unused) throws RemoteException;

    void register(TopoObserver observer) throws RemoteException;

    void register(TopoActionListener listener) throws RemoteException;
}
