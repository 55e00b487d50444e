package com.me.opmanager.extranet.remote.communication.fw;

/**
 * Thrown when the link between a probe and the central server fails.
 */
public class CommunicationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CommunicationException(String message)
    {
        super(message);
    }
}
