/*
 * Servlet on the central server for regional servers: a POST delivers a serialized DataObject and
 * may get one back, and a GET polls for data waiting for a given region. Both methods wait until
 * the NMS modules have started and refuse to work when the server is in STANDBY mode or not
 * initialized. Uploads go through SPPRegionalCommBE.transferDataToNOC, and downloads through
 * transferDataToReg followed by deleteBuffer.
 */
package com.me.opmanager.extranet.remote.communication.fw.fe;

import com.adventnet.nms.util.FailOverUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.rmi.RemoteException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class collects data from RegionalServer.
 *
 */
public class RegionalListener extends HttpServlet {

    @Override
    public void doPost(HttpServletRequest servReq, HttpServletResponse servResp) throws ServletException, IOException {
        servResp.setContentType("text/plain");
        try
        {
            // Wait until the NMS modules are started
            NmsWrapperUtil.waitTillWebNMSModulesAreStarted();

            if(FailOverUtil.getServerMode().equals("STANDBY"))
            {
                // The SERVER_ROLE header is set before failing, so the response tells standby
                // apart from other errors.
                servResp.setHeader("SERVER_ROLE","STANDBY");
                // This exception is caught by the generic handler below and rethrown with a
                // prefixed message.
                throw new ServletException("Server in Standby mode");
            }

            if(!NmsWrapperUtil.isServerInitialized())
            {
                throw new ServletException("This is not a NOC Server, please configure your NOC Server Properly");
            }

            ObjectInputStream ois = new ObjectInputStream(servReq.getInputStream());
            // The filter is installed before readObject, so deserialization is limited to what
            // DataObject.SERIAL_FILTER allows.
            ois.setObjectInputFilter(DataObject.SERIAL_FILTER);
            DataObject dataObject = (DataObject)ois.readObject();

            SPPRegionalCommAPI commApi = SPPRegionalCommBE.getInstance();
            // The region is taken from the deserialized object, not from a request parameter.
            String regionID = dataObject.getRegionID();
            DataObject dataObj = commApi.transferDataToNOC(dataObject,regionID);
            // A null reply leaves the response body empty.
            if(dataObj!=null)
            {
            	ObjectOutputStream oos = new ObjectOutputStream(servResp.getOutputStream());
            	oos.writeObject(dataObj);
            	oos.flush();
            	oos.close();
            }
        }
        catch(RemoteException ce)
        {
            // Remote failures are logged and rethrown without the original cause; other exceptions
            // below keep it.
            DistributedLogManager.DISTERR.fail("RemoteException while sending data from the Central Server",null);//NO I18N
            throw new ServletException("RemoteException while sending data from the Central Server");//NO I18N
        }
        catch (Exception ex)
        {
            System.err.println("Exception in RegionalListener servlet while sending the data from the Central Server : "+ex.getMessage());
            throw new ServletException("Exception in RegionalListener servlet while sending the data from the Central Server : "+ex.getMessage(), ex);//NO I18N
        }
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        res.setContentType("text/plain");//NO I18N
        String regionID = req.getParameter("regionID");//NO I18N
        // A missing or empty regionID returns an empty text/plain response before any server
        // checks.
        if(regionID==null || regionID.equalsIgnoreCase(""))
        {
             return;
        }
        regionID = URLDecoder.decode(regionID);

        NmsWrapperUtil.waitTillWebNMSModulesAreStarted();
        // Unlike in doPost, this check is outside any try, so the exception reaches the container
        // directly and no SERVER_ROLE header is set.
        if(!NmsWrapperUtil.isServerInitialized() || FailOverUtil.getServerMode().equals("STANDBY"))
        {
            throw new ServletException("This is not a NOC Server, please configure your NOC Server Properly");//NO I18N
        }

        SPPRegionalCommAPI commApi = SPPRegionalCommBE.getInstance();
        DataObject dataObject = null;

        try
        {
            dataObject = commApi.transferDataToReg(regionID);
        }
        catch(RemoteException ce)
        {
            DistributedLogManager.DISTERR.fail("RemoteException while receiving data to the Central Server",null);//NO I18N
            throw new ServletException("RemoteException while receiving data to the Central Server");//NO I18N
        }
        if(dataObject != null)
        {
            try
            {
                ObjectOutputStream oos = new ObjectOutputStream(res.getOutputStream());
                oos.writeObject(dataObject);
                oos.flush();
                oos.close();
                // The region's buffer is cleared only after the object has been fully written; if
                // writing fails, the catch skips this, so the buffered data is kept.
                commApi.deleteBuffer(regionID);
            }
            catch(Exception e)
            {
                /* Dont delete the data in the buffer. */
                DistributedLogManager.DISTERR.fail("Connection Closed before the data has been written",e);
            }
        }

    }

}
