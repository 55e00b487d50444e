package com.me.opmanager.extranet.remote.communication.fw;

/**
 * A receiver of the DataObjects sent to one module ID (the notification type).
 */
public interface ModuleListener
{
    public void setRequest(DataObject dataObject);

    public int getModuleID();

    public void shutDown();
}
