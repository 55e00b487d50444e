package com.me.opmanager.extranet.remote.communication.di.noc;

import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;
import com.me.opmanager.extranet.utils.server.buffer.NormalBuffer;

/**
 * Keeps the central server's event buffer, a NormalBuffer in the state folder "events".
 */
public class NocEventListener
{
    private static NocEventListener instance = null;

    private Buffer buffer = null;

    private NocEventListener()
    {
    }

    public static synchronized NocEventListener getInstance()
    {
        if (instance == null)
        {
            instance = new NocEventListener();
        }
        return instance;
    }

    public void initBuffer()
    {
        buffer = Buffer.createBuffer(FileHandler.getFilePath("events"), 50, 0);
    }

    /**
     * Rescans the buffer folder, which moves the buffer to the local state folder while the
     * shared one is disconnected.
     */
    public void resetBuffer()
    {
        ((NormalBuffer) buffer).resetFileCounts();
    }
}
