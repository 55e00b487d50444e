/*
 * HostnameVerifier whose verify returns true for every host name and session, ignoring both
 * arguments.
 */
package com.me.opmanager.extranet.remote.operations.server.probe;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class HostVerifier implements HostnameVerifier {

    public boolean verify(String strHostName, SSLSession sslSession) {
        return true;
    }
}
