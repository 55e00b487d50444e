// Stand-in for the host server's proxy authenticator: PROXY_USER / PROXY_PASSWORD from serverparameters.conf.
package com.adventnet.nms.util;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ProxyServerAuthenticator {

    /** An authenticator that answers proxy requests with the configured user, or null when none is set. */
    public static Authenticator getAuthenticator() {
        final String user = NmsUtil.getParameter("PROXY_USER");
        if (user == null) {
            return null;
        }
        String pw = NmsUtil.getParameter("PROXY_PASSWORD");
        final char[] password = pw == null ? new char[0] : pw.toCharArray();
        return new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                if (getRequestorType() == RequestorType.PROXY) {
                    return new PasswordAuthentication(user, password);
                }
                return null;
            }
        };
    }
}
