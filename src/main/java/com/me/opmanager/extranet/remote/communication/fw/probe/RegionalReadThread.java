package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.SPPCommParser;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

/**
 * Reads the data from the central server
 * The mode of reading the data can be made to
 * One way or Two Way.
 */

public class RegionalReadThread extends Thread
{

  private boolean dataAvailable = false;
  private boolean readStatus = false;
  private String errorMessage = null;
  private SPPRegionalSession regSession = null;
  boolean toWait = false;
  boolean readIntGTZero = false;
  boolean twoway = false;

  public RegionalReadThread(SPPRegionalSession session, boolean wait, boolean twoway)
  {
    this.regSession = session;
    this.toWait = wait;
    this.twoway = twoway;
    this.start();
  }

  public void run()
  {
    int readInt =0;
	// Parsing the Read Interval value from the communication properties
    try
    {
      readInt = Integer.parseInt(SPPCommParser.getInstance().getCommunicationProps().getProperty("ReadInterval"));	  // No I18N
    }
    catch(Exception ex)
    {
    }
    if(readInt > 0)
    {
      readIntGTZero = true;
      readInt = readInt*1000;
    }
	// If you have not getting any value and this is a one way communication, use the default interval
    else if(! twoway) 
    {
      readInt = 5000;
      readIntGTZero = true;
      DistributedLogManager.DISTOUT.log("Invalid Read Interval for One way communication. Taking the Default Read Interval 5 seconds",1);		  // No I18N
    }
    if(toWait)
    {
      try
      {
        synchronized (regSession.readLock)
        {
          regSession.readLock.wait();
        }
      }
      catch(Exception ex){}
    }
    while(!SPPRegionalSession.SHUTDOWN)
    {
      try
      {
            dataAvailable = false;
            NmsWrapperUtil.waitTillWebNMSModulesAreStarted();
            readStatus = true;
            if(!twoway)
            {
              SPPRegionalSession.READ_OPER = true;
              Read readThread = new Read();
              long startTime = System.currentTimeMillis();
              readThread.start();
                readThread.join(120000); 
              if(System.currentTimeMillis() >= (startTime+120000))
                    {
                 try
                 {
                   readThread.setStatus(false);
                   readThread.stop();
                 }
                 catch(Exception e)
                 {
                  e.printStackTrace();
                 }
                 readStatus = false;
                 DistributedLogManager.DISTERR.fail("Connection timed out with the Central Server while reading the data"  , null); // No I18N
                }
              }
          else
              {

              DataObject dataObject = null;

              try
              {
                dataObject = regSession.commImpl.read();
                if (dataObject != null)
                {
                    dataAvailable = true;
                    regSession.publish(dataObject);
                }
              }
              catch (Exception e)
              {
                DistributedLogManager.DISTERR.fail("Exception in Read and the exception is "+e.getMessage()  , null); // No I18N
                  errorMessage = e.getMessage();
                readStatus = false;
              }
            }

        }
      catch(Exception e)
      {
        System.err.println("Exception while reading the data from the Central Server");
      }
          SPPRegionalSession.READ_OPER = false;

	  // If the status of READ is not FINE , then send the communication lost alert, and inform the other threads of communication status ! 
      if(!readStatus && !SPPRegionalSession.SHUTDOWN )
      {

                regSession.commHandler.generalFailure();    
              if(regSession.communicationStatus == true )
              {
              regSession.communicationMessage(true,errorMessage);
              }
        synchronized(regSession.commLock)
        {
          try
          {
            regSession.commLock.wait();
          }
          catch(Exception e){}

        }
     if(twoway && ! SPPRegionalSession.SHUTDOWN )
        {
          synchronized(regSession.readLock)
          {
            try
            {
              regSession.readLock.wait();
            }
            catch(Exception e){}
          }
        }

      }
      // Wait for the read interval when no data was read
      if(dataAvailable == false  && ! SPPRegionalSession.SHUTDOWN  && readIntGTZero )
      {
        synchronized(regSession.readLock)
        {
          try
          {
                if(regSession.communicationStatus == true )
                {
                  regSession.readLock.wait(readInt);
                }
          }
          catch(Exception e){}
        }
      }
    }
    if(SPPRegionalSession.SHUTDOWN)
    {
      synchronized(regSession.shutDownLock)
      {
        regSession.shutDownLock.notifyAll();
      }

    }
  }
  // Spawns a read thread for readin the data as a single thread
  class Read extends Thread
  {
    private volatile boolean status = true;
    public Read()
    {

    }
        public void setStatus(boolean s)
        {
            this.status = s; 
        }
	// checks if there is any exception thrown , if yes update the read status
    public void run()
    {

      DataObject dataObject = null;

      try
      {
        dataObject = regSession.commImpl.read();
        if (dataObject != null && status==true) //Checks whether the status set false by the outer thread
        {

          dataAvailable = true;
          regSession.publish(dataObject);
        }
      }
      catch (Exception e)
      {
        DistributedLogManager.DISTERR.fail("Exception in Read and the exception is "+e.getMessage()  , null); // No I18N
        if (status==true) //A reader the outer thread gave up on leaves the status of later reads alone
        {
            errorMessage = e.getMessage();
        readStatus = false;
        }
      }
    }

  }

}
