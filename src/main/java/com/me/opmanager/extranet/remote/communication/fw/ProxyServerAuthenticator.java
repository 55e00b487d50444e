package com.me.opmanager.extranet.remote.communication.fw;

import java.net.Authenticator;

/**
 * Gives the proxy authenticator of the hosting server.
 */
public class ProxyServerAuthenticator
{
    public static Authenticator getAuthenticator()
    {
        return com.adventnet.nms.util.ProxyServerAuthenticator.getAuthenticator();
    }
}
