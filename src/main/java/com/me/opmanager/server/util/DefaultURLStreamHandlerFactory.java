/*
 * Builds each URL stream handler by loading and instantiating the JDK's built-in Handler class
 * named after the protocol. It returns null when that class cannot be loaded or created.
 */
package com.me.opmanager.server.util;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class DefaultURLStreamHandlerFactory implements URLStreamHandlerFactory {
	
	public URLStreamHandler createURLStreamHandler(String protocol) {
		URLStreamHandler handler = null;
		//loading the JDK's default handler for the given protocol
		String clsName = "sun.net.www.protocol."+protocol+".Handler";
		try {
			Class cls = Class.forName(clsName);
			handler = (URLStreamHandler) cls.newInstance();
		}
		catch (Exception e) {
			System.err.println("Exception from createURLStreamHandler : "+e.getMessage());
			e.printStackTrace();
		}
		return handler;
	}
}
