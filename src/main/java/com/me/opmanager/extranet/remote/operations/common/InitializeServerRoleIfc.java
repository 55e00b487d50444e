package com.me.opmanager.extranet.remote.operations.common;

/**
 * Start-up work of a server role. The class is named by the interfaces list key "serverRole" and
 * made with its public no-argument constructor.
 */
public interface InitializeServerRoleIfc
{
    public void initialize();
}
