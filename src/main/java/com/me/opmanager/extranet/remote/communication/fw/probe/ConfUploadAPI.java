package com.me.opmanager.extranet.remote.communication.fw.probe;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote access to the probe's configuration file exchange with the central server. Bound in the
 * RMI registry as "ConfUploadAPI".
 */
public interface ConfUploadAPI extends Remote
{
    /**
     * Sends probePath + fileName to the central server's nocPath.
     */
    public boolean uploadFile(String fileName, String probePath, String nocPath) throws RemoteException;

    /**
     * Fetches nocPath + fileName from the central server into probePath + destFileName.
     */
    public boolean downloadFile(String fileName, String destFileName, String nocPath, String probePath) throws RemoteException;
}
