package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The central server's side of the data exchange with the probes. Every method declares
 * RemoteException, as an RMI remote interface must.
 */
public interface SPPRegionalCommAPI extends Remote
{
    /**
     * Takes data from a probe. Priority 0 is answered at once; other data is buffered and null is
     * returned.
     */
    public DataObject transferDataToNOC(DataObject dataObject, String regionID) throws RemoteException;

    /**
     * Returns the next data waiting for the probe, without removing it.
     */
    public DataObject transferDataToReg(String regionID) throws RemoteException;

    /**
     * Removes the data last returned by transferDataToReg once the probe has it.
     */
    public void deleteBuffer(String regionID) throws RemoteException;

    public void shutDown() throws RemoteException;
}
