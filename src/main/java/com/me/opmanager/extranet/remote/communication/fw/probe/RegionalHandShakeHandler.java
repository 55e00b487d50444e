package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.Properties;

/**
 * Thread which performs the handshake with the central server
 * and starts the regional read and write threads
 * which communicate to the central server
 */
public class RegionalHandShakeHandler extends Thread 
{
  SPPRegionalSession regSession = null;
  boolean twoway = false;
  volatile boolean readWait= false;
  public RegionalHandShakeHandler(SPPRegionalSession session, boolean twoway )
  {
    this.regSession = session;
    this.twoway = twoway;
    this.start();
  }

  public void run()
  {
	// TempReadThread reads and publishes the data from Central until the configuration download completes, this is used for TwoWay communication
    TempReadThread tempReadThread=null;
    if(twoway)
    {
      tempReadThread = new TempReadThread(regSession);
      readWait = true;
      tempReadThread.start();
    }
    if(!SPPRegionalSession.centralStatus)
	//No need to contact Central Server to get the Probe Id and Site Id 
    {
      SPPRegionalSession.ID_REQUEST_STATUS = true;
      SPPRegionalSession.ID_REQUEST_OVER = true;
      SPPRegionalSession.probeStarted = true;
      try
      {
        //If the Probe Id is already available , then set the Id in NmsUtil and DbServer
        Properties p = NmsWrapperUtil.getRegionIDProps(NOCServerCommAPI.getInstance().getRegionID());
        long moID = Long.parseLong(p.getProperty("moID"));
	     //No I18N
        long siteID = Long.parseLong(p.getProperty("siteID"));
	     //No I18N
        NmsUtil.setProbeKey(moID+"");
        //To get the topodb to initialize before getting a topodb instance from DBServer
        while(DBServer.topodb == null)
        {
          Thread.sleep(1000);
        }
        DBServer.topodb.setProbeID(moID);
        DBServer.topodb.setSiteID(siteID); 
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      while(!regSession.IDCheck(0))
      {
	    // Contact central and check if you can get a probe id now
        try
        {
          Thread.sleep(30000);
        }
        catch(Exception e){}
		// sleep for 30 seconds, and wait for the central to come back 
      }
    }
    //Waiting until the Id has been set by some other thread or this thread itself
    while(SPPRegionalSession.ID_REQUEST_STATUS == false)
    {
      try{ Thread.sleep(3000);}catch(Exception e){};	  // No I18N
    }
    try {
    	if(regSession.communicationStatus && SPPRegionalSession.ID_REQUEST_STATUS && SPPRegionalSession.PRODUCT_VERSION_RESPONSE) {
    		regSession.validatePatchVersion();
    	}
    } catch(Exception ex) {
    	System.err.println("Exception during the Patch Version check "+ex);
    }
    if(regSession.communicationStatus)
    //If central is up start the write and read threads
    {
      regSession.writeThread = new RegionalWriteThread(regSession, twoway);
      SPPRegionalSession.probeStarted = true;
      regSession.readThread = new RegionalReadThread(regSession, readWait,twoway);
      //Stopping the Temporary read thread(for Two Way Communication)
      if(twoway)
      {
        while(!SPPConfDownload.getInstance().isDownloadComplete())
        {
          try
          {
            Thread.sleep(1000);
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
        tempReadThread.setTempRead(false);
      }
    }
	// if it's Communication Status, only then proceed ahead
	// else wave bye-bye
  }
  class TempReadThread extends Thread
  {
    SPPRegionalSession regSession;
    volatile boolean tempRead = true;
    TempReadThread(SPPRegionalSession session)
    {
      this.regSession = session;
    }
    void setTempRead(boolean read)
    {
      tempRead = read;
    }
    public void run()
    {
      while(tempRead)
      {
        DataObject dataObj = null;
        try
        {        	
          readWait = true;
          dataObj = regSession.commImpl.read();
          if(dataObj != null)
          {
            regSession.publish(dataObj);
          }
        }
        catch (Exception e)
        {
          tempRead = false;
          DistributedLogManager.DISTERR.fail("Exception in Read and the exception is "+e.getMessage(), null);	  // No I18N
        }
      }
      readWait = false;
      synchronized (regSession.readLock)
      {
        regSession.readLock.notifyAll();
      }
    }
  }
}
