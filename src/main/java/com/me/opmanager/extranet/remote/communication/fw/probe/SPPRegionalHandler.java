package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.util.Properties;

/**
 * Owns the probe's session with the central server and restores the link when it fails.
 */
public class SPPRegionalHandler
{
    /**
     * Wait before each attempt to reach the central server again.
     */
    static final long RETRY_TIME = 30000L;

    /**
     * Longest wait for the read thread to stop on shut down.
     */
    private static final long SHUTDOWN_WAIT = 5000L;

    private static SPPRegionalHandler handler = null;

    private SPPRegionalSession session = null;

    private boolean retrying = false;

    private SPPRegionalHandler()
    {
    }

    public static synchronized SPPRegionalHandler getInstance()
    {
        if (handler == null)
        {
            handler = new SPPRegionalHandler();
        }
        return handler;
    }

    /**
     * Returns the session with the central server, opened at the first call.
     */
    public synchronized SPPRegionalSession getSession(String host, int port)
    {
        if (session == null)
        {
            session = new SPPRegionalSession(this, NOCServerCommAPI.getInstance().getCommInit());
            DistributedLogManager.DISTOUT.log("Session with the Central Server " + host + ":" + port + " opened, link "
                    + (session.communicationStatus ? "up" : "down"), 1);
            session.startHandShake();
        }
        return session;
    }

    /**
     * The session, null before getSession.
     */
    synchronized SPPRegionalSession getCurrentSession()
    {
        return session;
    }

    /**
     * Starts, unless it is already running, a thread that tries the link to the central server
     * every RETRY_TIME until it answers, then reports the link restored and wakes the threads that
     * wait for it.
     */
    public void generalFailure()
    {
        final SPPRegionalSession regSession;
        synchronized (this)
        {
            if (retrying || session == null || SPPRegionalSession.SHUTDOWN)
            {
                return;
            }
            retrying = true;
            regSession = session;
        }
        Thread reconnect = new Thread("CentralServerReconnect")
        {
            public void run()
            {
                Properties props = SPPCommParser.getInstance().getCommunicationProps();
                boolean connected = false;
                while (!connected && !SPPRegionalSession.SHUTDOWN)
                {
                    synchronized (regSession.commLock)
                    {
                        try
                        {
                            regSession.commLock.wait(RETRY_TIME);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                    if (SPPRegionalSession.SHUTDOWN)
                    {
                        break;
                    }
                    try
                    {
                        SPPRegionalCommIfc commImpl = regSession.commInit.open(props);
                        commImpl.initialize(props);
                        regSession.commImpl = commImpl;
                        connected = true;
                    }
                    catch (Exception e)
                    {
                        DistributedLogManager.DISTOUT.log("Central Server is still not reachable : " + e.getMessage(), 2);
                    }
                }
                synchronized (SPPRegionalHandler.this)
                {
                    retrying = false;
                }
                if (connected)
                {
                    regSession.communicationMessage(false, null);
                }
                regSession.wakeUp();
            }
        };
        reconnect.setDaemon(true);
        reconnect.start();
    }

    /**
     * Stops the read and write threads, keeps the buffered data on disk and closes the transport.
     */
    public void shutDown()
    {
        SPPRegionalSession regSession;
        synchronized (this)
        {
            if (SPPRegionalSession.SHUTDOWN)
            {
                return;
            }
            SPPRegionalSession.SHUTDOWN = true;
            regSession = session;
        }
        if (regSession == null)
        {
            return;
        }
        regSession.wakeUp();
        if (regSession.readThread != null && regSession.readThread.isAlive() && regSession.readThread != Thread.currentThread())
        {
            synchronized (regSession.shutDownLock)
            {
                try
                {
                    regSession.shutDownLock.wait(SHUTDOWN_WAIT);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        regSession.close();
        DistributedLogManager.DISTOUT.log("Communication with the Central Server shut down", 1);
    }
}
