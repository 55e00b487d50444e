package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides access support for downloading the specified files from
 * noc to probe. The files to download are listed in conf/NOCDownloads.xml.
 */
public class SPPConfDownload implements ModuleListener {

	private static SPPConfDownload handle = null;
	private volatile boolean downloadComplete = false, downloadedFile = false;
	private Element root = null;
	private String rootDir = "";

	String downloadFile = "";

	
	/**
	 * Synchronized so concurrent first calls create and register only one instance.
	 */
	public static synchronized SPPConfDownload getInstance() {
		if (handle == null) {
			handle = new SPPConfDownload();
		}
		return handle;
	}

	private SPPConfDownload() {
		registerForResponse();
		rootDir = PureUtils.rootDir;
		// For example, "C:\app" becomes "C:/app/", so later path joins need no separator.
		rootDir = rootDir.replace(File.separatorChar, '/');
		if(!rootDir.endsWith("/")){
			rootDir = rootDir + "/";
		}
		initialize();
	}
	
	private void initialize(){ //No I18N
		downloadFile = rootDir+"conf"+File.separator+"NOCDownloads.xml";
		File file = new File(downloadFile); //No I18N
		try {
			root = XmlParseUtil.getXmlDocument(file, false); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the private constructor, this one does not register for notifications, so its replies
	 * never reach setRequest.
	 */
	public SPPConfDownload(String rmeDir) {
		rootDir = rmeDir;
		rootDir = rootDir.replace(File.separatorChar, '/');
		if(!rootDir.endsWith("/")){
			rootDir = rootDir + "/";
		}
		initialize();
	}

	public void registerForResponse() {
		try {
			// Module 13 must match getModuleID and the notificationType sent in requests.
			NOCServerCommAPI.getInstance().registerForNotification(
					13, this);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * @return Returns the downloadComplete.
	 */
	public boolean isDownloadComplete() {
		return downloadComplete;
	}

	/**
	 * @param completed
	 *            The downloadComplete to set.
	 */
	public void setDownloadComplete(boolean completed) {
		downloadComplete = completed;
	}

	
	/**
	 * This method starts the download sequence
	 */
	public synchronized ArrayList downLoadFromNOC(boolean freshStart) {
		ArrayList toReturn = new ArrayList();
		try {
			// Entries marked localUpdate="true" are uploads and are sent on every call. Other
			// entries are downloads and are sent only on a fresh start.
			downloadComplete = false;
			boolean dumpFile = false;
			if (root != null) {
				synchronized (root) {
					NodeList child = root.getChildNodes();
					for (int i = 0; i < child.getLength(); i++) {
						Node childNode = child.item(i);
						if (childNode.getNodeType() == Node.ELEMENT_NODE) {
							Element elt = (Element) childNode;
							String nocPath = elt.getAttribute("nocDir").trim(); //No I18N
							String regPath = elt.getAttribute("regionDir").trim(); //No I18N
							String fileName = elt.getAttribute("fileName").trim(); //No I18N
							String destFileName = elt.getAttribute("destFileName").trim(); //No I18N
							String localUpdateStr = elt.getAttribute("localUpdate").trim(); //No I18N
							boolean localUpdate = false;
							
							if(destFileName.equals("")){ //No I18N
								destFileName = fileName;
							}
							if(localUpdateStr.equalsIgnoreCase("true")){ //No I18N
								localUpdate = true; 
								dumpFile = true;
							}else{
								if(!freshStart){
									continue;
								}
							}
							boolean isSend = downloadFiles(nocPath,regPath,fileName,destFileName,localUpdate,freshStart);
							if(isSend){
								// Only download names are returned. A sent upload is reset to
								// "false" and the file is saved so it is not sent again.
								if(!localUpdate){
									toReturn.add(destFileName);
								}else{
									elt.setAttribute("localUpdate","false"); //No I18N
								}
							}
						}
					}
					// The file is rewritten only when at least one upload was attempted.
					if(dumpFile){
						dumpRoot();
					}
				}
			}
			downloadComplete = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toReturn;
	}

	
	public synchronized boolean downloadFiles(String nocPath
			, String regPath, String fileName, String destFileName, boolean localUpdate,boolean freshStart){
		try {
			StringBuffer noc = new StringBuffer(nocPath);
			if(!nocPath.endsWith("/")){ //No I18N
				noc.append("/"); //No I18N
			}
			// For example, rootDir "/opt/app/" and regPath "conf" give "/opt/app/conf/".
			StringBuffer reg = new StringBuffer(50);
			reg.append(rootDir); //No I18N
			reg.append(regPath); //No I18N
			if(!regPath.endsWith("/")){ //No I18N
				reg.append("/"); //No I18N
			}
			// Reset before sending so the wait loop tracks only this request's reply.
			downloadedFile = false;
			return getFileFromServer(noc.toString(), reg.toString(), fileName,destFileName,localUpdate,freshStart);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean getFileFromServer(String src, String dest
			, String fileName, String destFileName, boolean localUpdate,boolean freshStart) {
		// This local root shadows the field, which holds the parsed NOCDownloads.xml.
		Element root = null;
		try {

			Document doc = XmlParseUtil.createNewDocument();
			root = doc.createElement("DownloadRequest"); //No I18N
			//Collectors include the regionid in the downloadrequest
			root.setAttribute("regionID", NOCServerCommAPI.getInstance()
					.getRegionID());
			doc.appendChild(root);

			Element request = doc.createElement("Element"); //No I18N
			request.setAttribute("downloadRequest", "true"); //No I18N
			request.setAttribute("warmstart", "false"); //No I18N
			request.setAttribute("notificationType", String //No I18N
					.valueOf(13));

			request.setAttribute("destFileName", destFileName); //No I18N
			request.setAttribute("fileName", fileName); //No I18N
			request.setAttribute("nocPath", src); //No I18N
			request.setAttribute("probePath", dest); //No I18N
			
			// Uploads carry a deep copy of the local file's root element and its DTD name.
			if(localUpdate){
				request.setAttribute("localUpdate", "true"); //No I18N
				String xmlName = dest + fileName;
				File file = new File(xmlName);
				String dtdname = XmlParseUtil.getDTDName(file);
				if(dtdname != null){
					request.setAttribute("dtdName", dtdname); //No I18N
				}
				
				Element rootnode = XmlParseUtil.getXmlDocument(file, false);
				if(rootnode != null){
					Node toAppend = rootnode.cloneNode(true);
					Node n = doc.importNode(toAppend, true);
					request.appendChild(n);
				}
			}else{
				request.setAttribute("localUpdate", "false"); //No I18N
			}
			
			root.appendChild(request);
			
			DataObject dataObject = DataObjectUtil.getDataObject(root);

			// Send as a direct request first, then fall back to a broadcasted request
			boolean sendStatus = NOCServerCommAPI.getInstance().sendData(dataObject,
					13,
					0);
			if(!sendStatus){
				sendStatus = NOCServerCommAPI.getInstance().sendData(dataObject,
						13,
						1);
			}
			// Only a fresh start whose request was sent waits here, until setRequest sets
			// downloadedFile from the response thread. setRequest is not synchronized, so it can set
			// the flag while this thread holds the lock.
			while (sendStatus && (downloadedFile != true) && freshStart) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					
				}
			}
			return sendStatus;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Handles the server response: marks the upload as done, or writes the
	 * downloaded file, and sets the downloaded flag to true.
	 * 
	 * @param dataObject
	 *            The dataobject containing the Request
	 */

	public void setRequest(DataObject dataObject) {
		// Type 0 data is ignored and leaves downloadedFile unchanged.
		if (dataObject.getDataType() == 0) {
			return;
		}
		
		Element elt = dataObject.getElementData();
		Element fileDoc = XmlParseUtil.getFirstChild(elt);
		try {
			String localUpdate = fileDoc.getAttribute("localUpdate"); //No I18N
			String fileName = fileDoc.getAttribute("fileName"); //No I18N
			// A "true" reply acknowledges an upload from this side, so nothing is written.
			if(localUpdate != null && localUpdate.equals("true")){ //No I18N
				downloadedFile = true;
				DistributedLogManager.DISTOUT.log("Uploaded file : "+fileName+" to Central Server",1);
				return;
			}
			String message = fileDoc.getAttribute("message"); //No I18N
			String probePath = fileDoc.getAttribute("probePath"); //No I18N
			String destFileName = fileDoc.getAttribute("destFileName"); //No I18N
			
			String dtdname = fileDoc.getAttribute("dtdName"); //No I18N
			String encoding = fileDoc.getAttribute("encoding"); //No I18N
			String isLicenseDownload    = fileDoc.getAttribute("isLicenseDownload"); //No I18N
			
			String dir = probePath+destFileName;
			
			Element fileDocs = XmlParseUtil.getFirstChild(fileDoc);
			XmlDocument doc = (XmlDocument)XmlParseUtil.createNewDocument();
			
			if(dtdname != null && dtdname != "" && 
					!(dtdname.equals("")) && !(dtdname.equals(" "))){  //No I18N
				
				doc.setDoctype(null,dtdname,null);
			}

			
			if(fileDocs != null){
				doc.changeNodeOwner(fileDocs);
				doc.appendChild(fileDocs);
			}
				
			if(isLicenseDownload != null && isLicenseDownload.equalsIgnoreCase("true")) {
				try {
					//For Updating Temp Folder in ROOT Directory of Current Installation of ROOT Directory
					File licenseDir	= new File(rootDir + "temp_license"); //No I18N
					if( !(licenseDir.isDirectory()) ){
						licenseDir.mkdirs();
					}
					if(System.getProperty("os.name").toLowerCase().indexOf("win")==-1){ //No I18N
						dir = dir.replace('\\', '/');
					}
					
					File licenseFile = new File(dir);
					// The empty license file is created only inside the installation directory.
					if( isUnderRootDir(dir) && !(licenseFile.exists()) ){
						licenseFile.createNewFile();
					}	
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}			
				
			} //end if
			
			// Canonical paths resolve ".." and links, so a probePath or destFileName that escapes
			// rootDir throws here. The catch below logs it, and no file is written.
			if(!isUnderRootDir(dir)){
				throw new IOException("Destination is outside the installation directory : "+dir); //No I18N
			}
			
			try (FileWriter writer = new FileWriter(dir, Charset.forName(encoding != null && !(encoding.trim().equals("")) ? encoding : "ISO-8859-1"))) { //No I18N
				if(encoding != null && !(encoding.trim().equals(""))){
					doc.write(writer, encoding);
				}else{
					// When the response gives no encoding, files are written as ISO-8859-1.
					doc.write(writer, "ISO-8859-1"); //No I18N
				}
			}
			DistributedLogManager.DISTOUT.log("Downloaded file : "+fileName+" from Central Server to "+dir,1);
			if(isLicenseDownload != null && isLicenseDownload.equalsIgnoreCase("true")){
				final String licenseFileName = destFileName;
				// The license is applied on its own thread so the response handler returns at
				// once.
				Thread licenseApplyThread = new Thread(new Runnable() {					
					public void run() {
						try{
							LicenseQueryUtil.getInstance().applyLicense(licenseFileName);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				});
				licenseApplyThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs even after a failed write, so a waiting getFileFromServer is released.
		downloadedFile = true;
	}
	
	private boolean isUnderRootDir(String path) throws IOException {
		String base = new File(rootDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// The separator keeps "/opt/app2" from counting as under "/opt/app".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	private void dumpRoot() {
		XmlDocument doc = (XmlDocument)XmlParseUtil.createNewDocument();
		if(root != null){
			// root keeps the same object identity, so synchronized(root) still guards the same
			// lock.
			doc.changeNodeOwner(root);
			doc.appendChild(root);
			
			try (FileWriter writer = new FileWriter(downloadFile, StandardCharsets.ISO_8859_1)) {
				doc.write(writer, "ISO-8859-1");
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
	}
	
	public boolean updateXmlWithUploadInfo(String fileName, String probePath, String nocPath){
		if(root == null){
			return false;
		}
		synchronized(root){
			Element updateInfo = null;
			NodeList child = root.getChildNodes();
			for (int i = 0; i < child.getLength(); i++) {
				Node childNode = child.item(i);
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					Element elt = (Element) childNode;
					String noc_path = elt.getAttribute("nocDir").trim(); //No I18N
					String reg_path = elt.getAttribute("regionDir").trim(); //No I18N
					String file_name = elt.getAttribute("fileName").trim(); //No I18N
					// An entry matches only when file name, region dir and NOC dir are all equal.
					if(fileName.equals(file_name) && probePath.equals(reg_path) && nocPath.equals(noc_path)){
						if(elt.getAttribute("localUpdate").trim().equalsIgnoreCase("true")){ //No I18N
							// An entry already marked for upload is left as it is, and the file is
							// not rewritten.
							return true;
						}else{
							updateInfo = elt;
							break;
						}
					}			
				}
			}
			if(updateInfo != null){
				updateInfo.setAttribute("localUpdate","true"); //No I18N
			}else{
				Document doc = root.getOwnerDocument();
				// New entries have no destFileName, so downloads use fileName as the destination
				// name.
				updateInfo = doc.createElement("FILE");	//No I18N
				updateInfo.setAttribute("nocDir",nocPath); //No I18N
				updateInfo.setAttribute("regionDir",probePath); //No I18N
				updateInfo.setAttribute("fileName",fileName); //No I18N
				updateInfo.setAttribute("localUpdate","true"); //No I18N
				root.appendChild(updateInfo);
			}
			dumpRoot();
			return true;
		}
	}
	public int getModuleID() {
		return 13;
	}

	public void shutDown() {
		NOCServerCommAPI.getInstance().deRegister(
				13);
		// The next getInstance builds a new instance, which registers again.
		handle = null;
	}

}
