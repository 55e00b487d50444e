package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;

public class SPPRegionalSession
{
    public static volatile boolean ID_REQUEST_STATUS = false;

    public static volatile boolean ID_REQUEST_OVER = false;

    public static volatile boolean probeStarted = false;

    public static volatile boolean PRODUCT_VERSION_RESPONSE = true;

    public static volatile boolean centralStatus = false;

    public static volatile boolean SHUTDOWN = false;

    public static volatile boolean READ_OPER = false;

    volatile boolean communicationStatus = false;

    final Object readLock = new Object();

    final Object commLock = new Object();

    final Object shutDownLock = new Object();

    SPPRegionalCommIfc commImpl;

    SPPRegionalHandler commHandler;

    RegionalWriteThread writeThread;

    RegionalReadThread readThread;

    public void publish(DataObject data)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean IDCheck(int retries)
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void validatePatchVersion()
    {
        throw new UnsupportedOperationException("not written yet");
    }

    public void communicationMessage(boolean lost, String errorMessage)
    {
        throw new UnsupportedOperationException("not written yet");
    }
}
