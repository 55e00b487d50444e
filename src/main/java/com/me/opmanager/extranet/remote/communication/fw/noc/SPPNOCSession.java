package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.buffer.BatchBuffer;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;

import java.io.File;
import java.util.Vector;

/**
 * A registered region on the central server: the time the probe was last heard of and the data
 * waiting for the probe's next read, in the BatchBuffer state/communication/<region>.
 */
public class SPPNOCSession
{
    /**
     * The longest waitForData waits; the probe's read gives up after 120 s.
     */
    private static final long WAIT_MILLIS = 30000;

    private final String regionID;
    private final BatchBuffer buffer;
    private final Object dataLock = new Object();
    private volatile long lastUpdateTime;

    SPPNOCSession(String regionID, long lastUpdateTime)
    {
        this.regionID = regionID;
        this.lastUpdateTime = lastUpdateTime;
        buffer = (BatchBuffer) Buffer.createBuffer(
                FileHandler.getFilePath("communication" + File.separator + regionID), 10, 1);
    }

    public long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    /**
     * persist: also store the time with the region (DistributedNocUtil.setUpdateTime).
     */
    public void setLastUpdateTime(long time, boolean persist)
    {
        lastUpdateTime = time;
        if (persist)
        {
            DistributedNocUtil.getInstance().setUpdateTime(regionID, time);
        }
    }

    void addData(DataObject data)
    {
        synchronized (dataLock)
        {
            buffer.add(data);
            dataLock.notifyAll();
        }
    }

    /**
     * The next batch for the probe as one DataObject (its Vector), without removing it; null when
     * there is none.
     */
    public DataObject getStoredData()
    {
        Vector batch = buffer.getNextBatch();
        return batch == null ? null : DataObjectUtil.getDataObject(batch);
    }

    /**
     * Waits until data is added, at most 30 s.
     */
    public void waitForData()
    {
        synchronized (dataLock)
        {
            if (buffer.isEmpty())
            {
                try
                {
                    dataLock.wait(WAIT_MILLIS);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public BatchBuffer getBuffer()
    {
        return buffer;
    }

    void close()
    {
        synchronized (dataLock)
        {
            buffer.close();
            dataLock.notifyAll();
        }
    }
}
