package com.me.opmanager.extranet.remote.communication.fw;

/**
 * Marks a class that handles a module ID of the data transfer between probe and central server.
 */
public interface DataTransferID
{
}
