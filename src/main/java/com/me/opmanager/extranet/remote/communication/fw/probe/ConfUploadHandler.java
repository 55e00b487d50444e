/*
 * Exports one shared remote object whose two remote calls both hand off to
 * SPPConfDownload.downloadFiles. They differ in the first boolean flag, which is true for
 * uploadFile and false for downloadFile, and in how the destination name is chosen.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class ConfUploadHandler extends UnicastRemoteObject implements ConfUploadAPI{

     private static ConfUploadHandler handle = null;

	private ConfUploadHandler()
        throws RemoteException
        {
		
        }
	public static ConfUploadHandler getInstance()
	{
		
		// If the constructor throws, handle stays null and null is returned, so the next call
		// tries to create it again.
		if (handle == null) 
		{
			try 
			{
				handle = new ConfUploadHandler();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}

		}

		return handle;

	}

    public boolean uploadFile(String fileName, String probePath, String nocPath) throws RemoteException{
        return SPPConfDownload.getInstance().downloadFiles(nocPath,probePath,fileName, getDestFileName(fileName,null), true,false);
        
    }

    public boolean downloadFile(String fileName, String destFileName, String nocPath, String probePath) throws RemoteException{
        return SPPConfDownload.getInstance().downloadFiles(nocPath,probePath,fileName, getDestFileName(fileName,destFileName), false,false);

    }
    /**
     * A null or whitespace-only destName falls back to srcName, so uploadFile always keeps the
     * source name.
     */
    private String getDestFileName(String srcName, String destName){
    if((destName == null) || (destName.trim().equals("")))
        return srcName;
    else
        return destName;
}
    public void shutDown() {
		// Only the reference is cleared, so the next getInstance builds a new remote object.
		handle = null;

	}
}
