/*
 * Runs its own loop, started by the constructor. Until SPPRegionalSession.SHUTDOWN is set, each
 * round sends the oldest high priority batch, then the oldest low priority batch, then the archive
 * files, and waits WriteInterval between rounds. It uses the session's transport, buffers and
 * commLock. A CommunicationException hands the failure to the session's handler, marks the link
 * lost and blocks on commLock until the link is back.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.buffer.BatchBuffer;

import java.io.File;
import java.util.Vector;

/**
 * Sends the buffered data and the archives to the central server every WriteInterval seconds.
 * The oldest batch of each buffer is sent, with the data ID "H\t<n>" or "L\t<n>" of its file
 * BUF<n>.dmp, until the central server's acknowledgement (DMSDataAckHandler) deletes that file.
 */
public class RegionalWriteThread extends Thread
{
    /**
     * Relative path, resolved against the state folder by FileHandler.getFilePath on each round.
     */
    private static final String ARCHIVES = "communication" + File.separator + "archivedata" + File.separator + "archives";

    private final SPPRegionalSession regSession;

    public RegionalWriteThread(SPPRegionalSession session, boolean twoway)
    {
        super("RegionalWriteThread");
        // Assigned before start() so the new thread sees the session as soon as run begins.
        this.regSession = session;
        this.start();
    }

    public void run()
    {
        // Kept when WriteInterval is missing (trim on null throws) or not an integer. For example,
        // "10" gives 10000 ms; the product is taken in long.
        long writeInt = 5000L;
        try
        {
            writeInt = Integer.parseInt(SPPCommParser.getInstance().getCommunicationProps().getProperty("WriteInterval").trim()) * 1000L;
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTOUT.log("Invalid Write Interval. Taking the Default Write Interval 5 seconds", 1);
        }
        // SHUTDOWN is volatile, so the loop sees it as soon as shutDown sets it.
        while (!SPPRegionalSession.SHUTDOWN)
        {
            try
            {
                // If the high batch fails, the low batch and the archives are skipped in that
                // round.
                sendBatch(regSession.highBuffer, "H", 1);
                sendBatch(regSession.lowBuffer, "L", 2);
                postArchives();
            }
            catch (CommunicationException e)
            {
                // Failures caused by the transport closing during shut down are not reported.
                if (SPPRegionalSession.SHUTDOWN)
                {
                    break;
                }
                DistributedLogManager.DISTERR.fail("Exception in Write and the exception is " + e.getMessage(), null);
                // Starts the reconnect thread, unless one is already retrying.
                regSession.commHandler.generalFailure();
                // Reports the loss only while the link was marked up, so repeated failures log it
                // once.
                if (regSession.communicationStatus)
                {
                    regSession.communicationMessage(true, e.getMessage());
                }
                synchronized (regSession.commLock)
                {
                    // The loop guards against wake-ups that come before the link is restored; the
                    // reconnect thread and shutDown both notify commLock through wakeUp.
                    while (!regSession.communicationStatus && !SPPRegionalSession.SHUTDOWN)
                    {
                        try
                        {
                            regSession.commLock.wait();
                        }
                        catch (InterruptedException ie)
                        {
                        }
                    }
                }
                // Skips the sleep, so the unsent batch is tried again right after the link
                // returns.
                continue;
            }
            catch (Exception e)
            {
                // Other errors are only logged, and the loop goes on after the usual wait.
                DistributedLogManager.DISTERR.fail("Error while sending data to the Central Server", e);
            }
            try
            {
                Thread.sleep(writeInt);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Sends the oldest batch of the buffer, if any, and publishes the answer.
     */
    private void sendBatch(BatchBuffer buffer, String prefix, int priority) throws CommunicationException
    {
        // Null when the buffer holds no batch; nothing is sent for that priority.
        Vector batch = buffer.getNextBatch();
        if (batch == null)
        {
            return;
        }
        DataObject data = DataObjectUtil.getDataObject(batch);
        data.setDataID(prefix + "\t" + buffer.getCurrentFileNumber());
        data.setDataPriority(priority);
        data.setRegionID(NOCServerCommAPI.getInstance().getRegionID());
        // A CommunicationException here leaves the batch in the buffer and reaches run; publish is
        // then not called.
        DataObject answer = regSession.commImpl.write(data);
        regSession.publish(answer);
    }

    /**
     * Posts each file of the archives folder and deletes it once it is posted.
     */
    private void postArchives() throws CommunicationException
    {
        String dir = FileHandler.getFilePath(ARCHIVES);
        FileHandler dirHandle = new FileHandler(dir);
        String[] names;
        try
        {
            if (!dirHandle.isDirectory())
            {
                return;
            }
            // list may return null, which the loop below checks for.
            names = dirHandle.list();
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.fail("Cannot read the archives folder " + dir, e);
            return;
        }
        for (int i = 0; names != null && i < names.length; i++)
        {
            String path = dir + File.separator + names[i];
            try
            {
                // Folders, and entries whose type cannot be read, are skipped.
                if (!new FileHandler(path).isFile())
                {
                    continue;
                }
            }
            catch (Exception e)
            {
                continue;
            }
            // Read again for each file because the reconnect thread can replace the transport.
            SPPRegionalCommIfc impl = regSession.commImpl;
            if (impl.postArchives(new File(path)))
            {
                // A file is deleted only when postArchives reports success; otherwise it is tried
                // again in the next round.
                new FileHandler(path).delete();
                DistributedLogManager.DISTOUT.log("Archive " + names[i] + " sent to the Central Server", 3);
            }
        }
    }
}
