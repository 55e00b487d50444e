/*
 * Moves serialized DataObject messages between this side and the central server over plain HTTP,
 * and uploads archive files to it. initialize builds two URLs from the address, port and region
 * ID. write POSTs an object and deserializes the reply, read GETs one object, and postArchives
 * streams a stored archive. Each call opens its own connection and disconnects it in a finally
 * block, so calls share only the URL fields. initialize must run before any transfer, because
 * those fields stay null until then.
 */
package com.me.opmanager.extranet.remote.communication.http.probe;

import com.me.opmanager.extranet.remote.communication.fw.CommunicationException;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.SPPRegionalCommIfc;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.server.util.DefaultURLStreamHandlerFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;

public class SPPHttpRequest implements SPPRegionalCommIfc 
{

	/**
	 * Endpoint path used by write and read. The archive path below is used only by postArchives.
	 */
	private String normalServlet = "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.RegionalListener";
	private String archiveServlet = "/servlet/com.me.opmanager.extranet.remote.communication.fw.fe.FileCollector";
	private String serverAddress	= null;
	private int    serverPort		= -1;
	private String normalUrlStr = null;
	private String archiveURLStr = null;
	
	public SPPHttpRequest(String serverAddress, int port)
	{
		this.serverAddress = serverAddress;
		this.serverPort		= port;
	}
	
	public boolean initialize(Properties params)
											throws  CommunicationException
	{
		// If the first builder throws, initialize stops and the archive URL is never built.
		formReqURL();
		formArchiveURL();
		return true;
		
	}
	
	private HttpURLConnection openConnection(String urlStr) throws Exception
	{
		URL urlObj = new URL(null, urlStr, new DefaultURLStreamHandlerFactory().createURLStreamHandler("http"));
		HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
		connection.setDoInput(true);
		// Both directions are enabled so this one helper serves the GET in read and the POSTs in
		// write and postArchives.
		connection.setDoOutput(true);
		return connection;
	}
	
	public DataObject  write(DataObject outObj)
							 throws CommunicationException
	{
		DataObject 	dataObj = null;
		String		url		= normalUrlStr;
		ObjectOutputStream oos = null;
		ObjectInputStream ois = null;
		HttpURLConnection connection = null;
		try
		{
			connection = openConnection(url);
			if(connection == null)
			{
				return null;
			}
			connection.setRequestMethod("POST");
			// The object is written and the stream closed before getInputStream, which sends the
			// request and waits for the response.
			oos = new ObjectOutputStream (connection.getOutputStream());
			oos.writeObject(outObj);
			oos.flush();
			oos.close();
			InputStream res = connection.getInputStream();
			
			// A STANDBY role header rejects the reply before its body is read, even if the body
			// holds an object.
			if( (connection.getHeaderField("SERVER_ROLE") != null) && (connection.getHeaderField("SERVER_ROLE").equals("STANDBY")) )
			{
				throw new Exception ("Server in standby mode");
			}
			// A null array means an empty body or a read error. In both cases write returns null
			// without throwing.
			byte[] byteArray = readBytesFromStream(res);
			if(byteArray != null)
			{
				try
				{
					ois = new ObjectInputStream (new ByteArrayInputStream(byteArray));
					// The filter is set before readObject, so every class in the reply is checked
					// against DataObject.SERIAL_FILTER.
					ois.setObjectInputFilter(DataObject.SERIAL_FILTER);
					dataObj = (DataObject) ois.readObject();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch(Exception ex)
		{
			throw new CommunicationException(ex.toString());
		}
		finally
		{
			try
			{
				if(ois != null)
				{
					ois.close();
				}
				// Errors while closing are swallowed, so they never replace the returned object or
				// an exception already in flight.
				closeConnection(connection);
			}
			catch(Exception exp){}
		}
		return dataObj;
	}
	
	public boolean postArchives(File archiveFile) throws CommunicationException
	{
		HttpURLConnection connection = null;
		BufferedOutputStream bos = null;
		InputStream fis = null;
		try
		{
			// The file name is URL-encoded as a query parameter. For example, "a b.zip" is sent as
			// FILENAME=a+b.zip.
			String url = archiveURLStr + "&FILENAME="+URLEncoder.encode(archiveFile.getName(), "UTF-8");
			connection = openConnection(url);
			if(connection == null)
				return false;
			
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/zip");
			connection.setConnectTimeout(1000*60);
			bos = new BufferedOutputStream(connection.getOutputStream());
			
			// Only the name of the passed File is used. The bytes come from the archives folder
			// that FileHandler resolves, not from the File's own path.
			String fileName = FileHandler.getFilePath("communication/archivedata/archives/"+archiveFile.getName());
			FileHandler archiveFileHandle = new FileHandler(fileName);
			fis = archiveFileHandle.getInputStream();
			byte[] bytes = null;
			// With storage type 2 the buffer is sized to the whole file. Otherwise it is sized to
			// available(), which can be smaller, so the loop may take several reads.
			if(FileHandler.getFileStorageType() == 2)
			{
				bytes = new byte[(int)archiveFileHandle.length()];
			}
			else
			{
				bytes = new byte[fis.available()];
			}
			int i =0;
			// The length check stops the loop when the buffer is empty, because reading into a
			// zero-length array returns 0, never -1. In that case no body bytes are sent.
			while(bytes.length > 0 && (i = fis.read(bytes)) != -1)
			{
				bos.write(bytes, 0, i);
			}
			bos.flush();
			// The upload completes only when the response is requested. An HTTP error status
			// throws here and becomes a CommunicationException.
			InputStream in = connection.getInputStream();
			in.close();
		}
		catch(Exception ex)
		{
			throw new CommunicationException(ex.toString());
		}
		finally
		{
			try
			{
				if(bos != null)
				{
					bos.close();
				}
				if(fis != null)
				{
					fis.close();
				}
				closeConnection(connection);
			}
			catch(Exception exp){}
		}
		// The method returns true whenever the upload ran without an exception. The false branch
		// covers only a null connection.
		return true;
	}
	
	public DataObject  read()   throws CommunicationException
	{
		DataObject dataObject = null;
		HttpURLConnection connection = null;
		ObjectInputStream ois =  null;
		try
		{
			String reqURL = normalUrlStr;
	
			connection = openConnection(reqURL);
			if(connection == null)
			{
				return null;
			}
			// Unlike write, read does not check the SERVER_ROLE header, and a deserialization
			// failure is thrown as CommunicationException instead of being printed.
			connection.setRequestMethod("GET");
			InputStream res = connection.getInputStream();
			byte[] byteArray = readBytesFromStream(res);
			if( byteArray != null )
			{
				ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
				ois = new ObjectInputStream (bis);
				ois.setObjectInputFilter(DataObject.SERIAL_FILTER);
				dataObject = (DataObject) ois.readObject();
			}
		}catch(Exception e)
		{
			throw new CommunicationException(e.toString());
		}
		finally
		{
			try
			{
				if(ois != null)
				{
					ois.close();
				}
				closeConnection(connection);
			}
			catch(Exception exp){}
		}
		return dataObject;
	}
	
	public void shutdown() throws CommunicationException
	{
	}
	
	private void closeConnection(HttpURLConnection connection)
	{
		if(connection != null)
		{
			connection.disconnect();
			connection = null;
		}
	}
	/**
	 * Prepares the URL which is used to send the DataObject to the central
	 * for processing
	 */
	private void formReqURL()
						throws CommunicationException
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			sb.append("http://");
			sb.append(serverAddress);
			sb.append(":");
			sb.append(serverPort);
			sb.append(normalServlet);
			sb.append("?regionID="+URLEncoder.encode(NOCServerCommAPI.getInstance().getRegionID(), "UTF-8"));

		}
		catch(Exception e)
		{
			throw new CommunicationException(e.getMessage());
		}
		normalUrlStr = sb.toString();
	}
	
	private void formArchiveURL() throws CommunicationException
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			sb.append("http://");
			sb.append(serverAddress);
			sb.append(":");
			sb.append(serverPort);
			sb.append(archiveServlet);
			sb.append("?regionID="+URLEncoder.encode(NOCServerCommAPI.getInstance().getRegionID(), "UTF-8"));
		}
		catch(Exception e)
		{
			throw new CommunicationException(e.getMessage());
		}
		archiveURLStr = sb.toString();
	}
	/**
	 * Wraps the InputStream in a reader and closes it
	 */
	private void closeInputStream(InputStream is)
	{
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			br.close();
		}
		catch (Exception ex)
		{
			System.err.println("Exception while reading the XML "+ex);
		}
	}
	
	/**
	 * Reads the stream one byte at a time into boxed Bytes until end of stream, then copies them
	 * into an array of exact size. It returns null for an empty stream, and also on a read error
	 * after printing the stack trace.
	 */
	private byte[] readBytesFromStream(InputStream is)
	{
		ArrayList byteList = new ArrayList();
		int c;
		try
		{
			while( (c = is.read()) != -1 )
			{
				byteList.add(new Byte((byte)c));
			}
			if(byteList.isEmpty())
			{
				return null;
			}
			int size = byteList.size();
			byte bytes[] = new byte[size];
			for(int i=0;i<size;i++)
			{
				bytes[i] = ((Byte)byteList.get(i)).byteValue();
			}
			return bytes;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
}
