/*
 * Servlet that receives an archive file posted by a probe, stores it under the zip folder for its
 * region, and passes a notification about it on through SPPRegionalCommBE.transferDataToNOC. The
 * file name and region come from the FILENAME and regionID parameters, and the request body is
 * copied to disk as raw bytes. After the copy, a DataArchives XML element describing the file is
 * wrapped in a DataObject with notification type 20. On any failure the partial file is deleted
 * and a ServletException is thrown.
 */
package com.me.opmanager.extranet.remote.communication.fw.fe;

import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileCollector extends HttpServlet {
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Only regionID is URL-decoded; FILENAME is used exactly as sent.
		String probe_ID = URLDecoder.decode(request.getParameter("regionID")); //NO I18N
		String fileName = request.getParameter("FILENAME"); //NO I18N
        
		String zipDirName = FileHandler.getFilePath("archivedata" + File.separator + "zip" + File.separator + probe_ID); //NO I18N
        String zipFileName = zipDirName + File.separator + fileName;
        // Before anything is written, refuses with 400 unless FileUtil.isInFolder accepts both the
        // region folder inside the zip folder and the target file inside the region folder.
        if (!FileUtil.isInFolder(FileHandler.getFilePath("archivedata" + File.separator + "zip"), zipDirName) || !FileUtil.isInFolder(zipDirName, zipFileName)) { //NO I18N
            DistributedLogManager.DISTERR.fail("Archive file " + zipFileName + " from probe : " + probe_ID + " refused, it is outside the archive folder", null); //NO I18N
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        DistributedLogManager.DISTOUT.log("ARCHIVE NOTIFICATION : Archive file received  : " + zipFileName + " from probe : " + probe_ID,2); //NO I18N
        FileHandler zipDirHandler = new FileHandler(zipDirName);
        
		// On non-Windows hosts, the state, archivedata and zip folders are made readable and
		// traversable by all users when they exist, and the region folder is first created if
		// needed; on Windows only the region folder is created.
		if(System.getProperty("os.name").toLowerCase().indexOf("windows") == -1){ //NO I18N
			File f = new File(PureUtils.rootDir + File.separator + "state"); //NO I18N
			if(f.exists()){
				f.setReadable(true, false);
				f.setExecutable(true, false);
			}
			
			File f1 = new File(PureUtils.rootDir + File.separator + "state" + File.separator + "archivedata"); //NO I18N
			if(f1.exists()){
				f1.setReadable(true, false);
				f1.setExecutable(true, false);
			}
			
			File f2 = new File(PureUtils.rootDir + File.separator + "state" + File.separator + "archivedata" + File.separator + "zip"); //NO I18N
			if(f2.exists()){
				f2.setReadable(true, false);
				f2.setExecutable(true, false);
			}
			
			File f3 = new File(zipDirName);
			if(!f3.exists()){
				f3.mkdirs();
			}
			if(f3.exists()){
				f3.setReadable(true, false);
				f3.setExecutable(true, false);
			}
		}else if(!zipDirHandler.exists()){
			try{
				zipDirHandler.mkdirs();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
        InputStream in = null;
        OutputStream fos = null;
        try {
            in = request.getInputStream();
            fos = new FileHandler(zipFileName).getOutputStream();

            // Copies the body in chunks of up to 10000 bytes; read returns -1 at end of stream,
            // and each write uses only the count actually read.
            byte bytes[] = new byte[10000];
            for (int i = 0; (i = in.read(bytes)) != -1;) {
                fos.write(bytes, 0, i);
            }

            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("DataArchives"); //NO I18N
            root.setAttribute("regionID", probe_ID); //NO I18N
            doc.appendChild(root);
            Element childNode = doc.createElement("Element"); //NO I18N
            // Type 20 is set on the XML element, on the inner DataObject and on the outer one sent
            // with priority 3.
            childNode.setAttribute("notificationType", String.valueOf(20)); //NO I18N
            zipFileName = zipDirName + File.separator + fileName;
            childNode.setAttribute("zipFileName", zipFileName); //NO I18N
            childNode.setAttribute("regionID", probe_ID); //NO I18N
            childNode.setAttribute("fileName", fileName); //NO I18N
            root.appendChild(childNode);

            DataObject dObj = DataObjectUtil.getDataObject(root);
            dObj.setNotificationType(20);
            Vector dataVec = new Vector(1);
            dataVec.add(dObj);
            DataObject sendDo = DataObjectUtil.getDataObject(dataVec);
            sendDo.setDataPriority(3);
            sendDo.setNotificationType(20);
            sendDo.setRegionID(probe_ID);

            SPPRegionalCommAPI commApi = SPPRegionalCommBE.getInstance();
            commApi.transferDataToNOC(sendDo, probe_ID);
        } catch (Exception e) {
            DistributedLogManager.DISTERR.fail("Problem while receiving archive data from probe : " + probe_ID, e); //NO I18N
            // The stream is closed and set to null before the delete so the partial file is no
            // longer held open and finally does not close it again.
            if (fos != null) {
                fos.close();
                fos = null;
            }
            new FileHandler(zipFileName).delete();
            throw new ServletException("Problem while receiving archive data from probe : " + probe_ID, e); //NO I18N
        } finally {
            // Flush and close are nested in try/finally so the close still runs even if the flush
            // throws.
            if (fos != null) {
                try {
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
            if (in != null) {
                in.close();
            }

        }

    }

}
