package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * <p>
 * DMSDataAckHandler implements the <code>ModuleListener</code> class and listens
 * on data module id 17. Once the response packet is available from the server, the
 * corresponding data buffer files are deleted.
 * </p>
 */
public class DMSDataAckHandler implements ModuleListener{

     private static DMSDataAckHandler ackHandler = null;

     public static boolean initialized = false;

     private DMSDataAckHandler()
     {
		  registerForResponse();
                  DistributedLogManager.DISTOUT.log("Data Acknowledgement Module initialized", 1);
		  initialized = true;
     }

     public synchronized static DMSDataAckHandler getInstance()
     {
		  if(ackHandler == null)
		  {
				ackHandler = new DMSDataAckHandler();
		  }
		  return ackHandler;

     }

     private void registerForResponse()
     {
		  try
		  {
				NOCServerCommAPI.getInstance().registerForNotification(17, this);
		  }
		  catch(Exception exp)
		  {
				exp.printStackTrace();
		  }

     }

     public void setRequest(DataObject dataObject)
     {
		  if (dataObject.getDataType() == 0)
		  {
				return;
		  }

          /*
           * Received file id is "H" or "L" followed by a tab and the file number
           */
	  Element elt = dataObject.getElementData();
          Properties ackProps = XmlParseUtil.getProperties(elt);

          String dataID = ackProps.getProperty("ACK_DATA_ID");
          StringTokenizer id = new StringTokenizer(dataID,"\t");

          String dirName = null;
          if(id.nextToken().equals("H"))
          {
               dirName = FileHandler.getFilePath("communication"+File.separator+"highpriority");
          }
          else
          {
               dirName = FileHandler.getFilePath("communication"+File.separator+"lowpriority");
          }

          int fileNum = Integer.parseInt(id.nextToken());

          File file = new File(dirName ,"BUF"+ fileNum+".dmp");
          
          // Delete the acknowledged buffer file and all earlier consecutive ones
          FileHandler handle = new FileHandler(file.toString());
	  while(handle.exists())
	  {
               handle.delete();
               fileNum--;
               handle = new FileHandler(new File( dirName ,"BUF"+ fileNum+".dmp").toString());
	  }
     }
     public int getModuleID()
     {
		  return 17;
     }

     public void shutDown()
     {
		  NOCServerCommAPI.getInstance().deRegister(17);
		  initialized = false;
		  ackHandler = null;
     }
}
