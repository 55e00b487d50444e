/*
 * Checks over HTTPS that the central server answers and is ready, then returns a request object
 * bound to its address and port. init points the process-wide trust store property at a file under
 * the root directory, installs a default host name verifier for HttpsURLConnection, and reads an
 * optional wait timeout. open fetches the connection-check page and throws CommunicationException
 * if a line reports standby, startup or another kind of server. init changes process-wide settings
 * and the timeout that open reads, so it must run before open.
 */
package com.me.opmanager.extranet.remote.communication.https.probe;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommInitIfc;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.server.util.DefaultURLStreamHandlerFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HTTPSProbeCommInit implements SPPCommInitIfc 
{
	/**
	 * Read timeout for the check in milliseconds, 60000 by default.
	 */
	public int connection_wait_timeout = 1000*60;

	public HTTPSProbeCommInit()
	{
		
	}
	
	public void init(Properties args) throws CommunicationException 
	{
		// This is a system property, so it is shared with any other code in the process that uses
		// the default TLS settings.
		System.setProperty("javax.net.ssl.trustStore",PureUtils.rootDir+"/conf/OpManager.truststore");
		HostnameVerifier hv = new HostVerifier();
		// The default verifier applies to HttpsURLConnection objects created after this call,
		// including the ones in open and in SPPHttpsRequest.
		HttpsURLConnection.setDefaultHostnameVerifier(hv);
		String s = NmsUtil.getParameter("CENTRAL_CONNECTION_WAIT_TIMEOUT");
		if(s != null)
		{
			// Non-numeric text throws NumberFormatException out of init without wrapping.
			connection_wait_timeout = Integer.parseInt(s);
		}
	}

	public  SPPRegionalCommIfc open(Properties params)
										throws  CommunicationException
	{
	
		String serverAddress = NOCServerCommAPI.getInstance().getNOCServerName();
		int serverPort			= NOCServerCommAPI.getInstance().getNOCServerPort();
		BufferedReader in = null;
		HttpsURLConnection connection = null;
		String servlet 			= "/servlet/com.adventnet.nms.servlets.ConnectionCheckServlet";
		try
		{
			URL urlObj = new URL(null, "https://"+serverAddress+":"+serverPort+servlet, new DefaultURLStreamHandlerFactory().createURLStreamHandler("https"));
			connection = (HttpsURLConnection) urlObj.openConnection();
			connection.setReadTimeout(connection_wait_timeout);
			InputStream content = connection.getInputStream();
			in = new BufferedReader (new InputStreamReader(content));
			String line = null;
			while((line = in.readLine()) != null)
			{
				// The first matching line throws. The catch below rewraps it, so the caller gets
				// the original exception's toString as the message.
				if(line.indexOf("Standby") != -1)
				{
					throw new CommunicationException("Standby Central is in Monitoring State");
				}
				else if(line.indexOf("Startup") != -1)
				{
					throw new CommunicationException("Central is in Startup Mode");
				}
				else if(line.indexOf("Successfully") != -1 && line.indexOf("OpManagerCentral") == -1)
				{
					throw new CommunicationException("OpManager/OpManagerProbe may be running on http://"+serverAddress+":"+serverPort);
				}
			}
		}catch(Exception ex)
		{
			System.err.println("Could not establish communication "+ex);
			throw new CommunicationException(ex.toString());
		}
		finally
		{
			if(in!= null)
			{
				try
				{
					in.close();
				}catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if(connection != null)
			{
				connection.disconnect();
				connection = null;
			}
		}
		// The returned object must be initialized before use. Its connections rely on the trust
		// store and verifier set in init.
		return new SPPHttpsRequest(serverAddress, serverPort);
	}
	

	public void shutdown() throws CommunicationException
	{
		
	}
	/**
	 * The HostnameVerifier that init installs as the process default.
	 */
	class HostVerifier implements HostnameVerifier {
		 //called only when the host name does not match the server's certificate: refuse it
		public boolean verify(String strHostName,SSLSession sslSession) {
		return false;
		  	}
	}
	
}
