package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.PatchVersionResponseListener;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.FileUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.extranet.utils.server.buffer.BatchBuffer;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;
import com.me.opmanager.extranet.utils.server.buffer.NormalBuffer;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class implements methods to transfer data between server and regional
 * nodes. Data in this class flows in the following order: transferDataToNOC:
 * probe -> server transferDataToReg: server -> probe
 *
 */
public class SPPRegionalCommBE extends UnicastRemoteObject implements
		SPPRegionalCommAPI {
	/**
	 * Created once by getInstance and cleared by shutDown, so a later getInstance builds a fresh
	 * instance.
	 */
	private static SPPRegionalCommAPI handle = null;

	private Buffer buffer = null;
	private volatile boolean shutDownSignal = false;
	private volatile boolean processing = false;
	/**
	 * Last accepted data ID per region ID, in the form "<prefix>\t<count>", e.g. "H\t12".
	 * Persisted to DataID.dmp by storeDataID.
	 */
	private Hashtable hpDataID;
	/**
	 * Last data ID acknowledged to each region. Kept only in memory, so after a restart every
	 * stored ID is acknowledged again once.
	 */
	private Hashtable updatedHPDataID;
	private Hashtable lpDataID;
	private Hashtable updatedLPDataID;

	private SPPRegionalCommBE() throws RemoteException {
		String dataID = FileHandler.getFilePath("communication" + File.separator + "DataID.dmp");
		FileHandler fileHandler = new FileHandler(dataID);
		if (fileHandler.exists()) {
			// The file holds a Vector of the high table then the low table, the order storeDataID
			// writes them in.
			Vector savedData = FileUtil.loadFromFile(new FileHandler(dataID));
			hpDataID = (Hashtable) savedData.remove(0);
			lpDataID = (Hashtable) savedData.remove(0);
		} else {
			hpDataID = new Hashtable();
			lpDataID = new Hashtable();
		}
		updatedHPDataID = new Hashtable();
		updatedLPDataID = new Hashtable();
		buffer = Buffer.createBuffer(FileHandler.getFilePath("buffer"), 5, 0);
		// Both worker threads start from the constructor, so the buffer and ID tables must be
		// ready before these calls.
		scheduleDataUpdate();
		scheduleIDUpdate();
	}

	private void scheduleDataUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				scheduleData();
			}
		}).start();
	}

	private void scheduleIDUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				scheduleID();
			}
		}).start();
	}

	/**
	 * This method returns the instance of the SPPRegionalCommBE and
	 * initializes the DynamicUpdateMgr.
	 * 
	 * @return the instance of the SPPRegionalCommAPI
	 */
	public static synchronized SPPRegionalCommAPI getInstance() {
		if (handle == null) {
			// If construction throws, handle stays null, null is returned and the next call tries
			// again. DynamicUpdateMgr is only set up after a successful construction.
			try {
				handle = new SPPRegionalCommBE();
				DynamicUpdateMgr.getInstance();
			} catch (RemoteException ex) {
				ex.printStackTrace();
			}

		}
		return handle;
	}

	private void scheduleData() {
		// processing is set before the flag is read, so shutDown either stops this pass here or
		// waits for it.
		processing = true;
		if (shutDownSignal)
		{
			processing = false;
			return;
		}
		try {
			SPPNOCHandler handler = SPPNOCHandler.getInstance();
			NmsWrapperUtil.waitTillWebNMSModulesAreStarted();
			do {
				// Hands entries to the handler only while its backlog is at most 5. The loop stops
				// when the local buffer is empty or the handler is full, and a new pass starts 100
				// ms later.
				if (!buffer.isEmpty() && handler.getBufferSize() <= 5) {
					DataObject dataObject = (DataObject) buffer.get();
					String regionID = dataObject.getRegionID();

					try {
						handler.publish(dataObject, regionID);
					} catch (Exception e) {
						// A failed publish is printed and does not stop the loop.
						e.printStackTrace();
					}
				} else {
					break;
				}
			} while (!shutDownSignal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// shutDown polls this flag, so it must be cleared on every exit path before the next pass
		// is scheduled.
		processing = false;
		if (!shutDownSignal) {
			try {
				Thread.sleep(100);
				// Each pass ends by starting a new thread, so only one drain pass is normally
				// active at a time.
				scheduleDataUpdate();
			} catch (Exception e) {
			}
		}
	}

	private void scheduleID() {
		while (!shutDownSignal) {
			processIDs(hpDataID, true);
			processIDs(lpDataID, false);
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
			}
		}
	}

	public boolean shutDownCalled() {
		return shutDownSignal;
	}

	private void processIDs(Hashtable dataIDTable, boolean hpID) {
		Properties propIDs = new Properties();
		// Sends an AckData message only when a region's data ID has changed since the last
		// acknowledgement. For example, with "H\t7" stored, the first pass sends it and later
		// passes stay silent until "H\t8" is accepted.
		for (Enumeration ids = dataIDTable.keys(); ids.hasMoreElements();) {
			String dmsID = ids.nextElement().toString();
			String dataID = dataIDTable.get(dmsID).toString();
			String updatedDataID = null;
			if (hpID) {
				updatedDataID = (String) updatedHPDataID.get(dmsID);
				updatedHPDataID.put(dmsID, dataID);
			} else {
				updatedDataID = (String) updatedLPDataID.get(dmsID);
				updatedLPDataID.put(dmsID, dataID);
			}
			if (!dataID.equals(updatedDataID)) {
				propIDs.setProperty("ACK_DATA_ID", dataID);
				Element propsElement = XmlParseUtil.createNodeFromProperties(
						propIDs, "AckData");
				Element docElement = XmlParseUtil
						.createDocElement(propsElement);
				DataObject dataObj = DataObjectUtil.getDataObject(docElement);
				SPPNOCHandler.getInstance().sendDataToPeer(dmsID, dataObj,
						17);
			}
		}
	}

	private DataObject processOnDemandRequest(DataObject dataObject) {
		String regionID = dataObject.getRegionID();
		SPPNOCHandler handler = SPPNOCHandler.getInstance();

		if (dataObject.getDataType() == 0) {
			handler.publish(dataObject);
			return null;
		}

		Element root = dataObject.getElementData();
		if (root == null) {
			return null;
		}

		Element elem = XmlParseUtil.getFirstChild(root);

		String warmStart = elem.getAttribute("warmStart");
		String downloadRequest = elem.getAttribute("downloadRequest");
		String startupDownloadRequest = elem
				.getAttribute("startupDownloadRequest");
		String notificationType = elem.getAttribute("notificationType");

		// Checks run in a fixed order and the first match wins. DOM getAttribute gives "" for a
		// missing attribute, so absent flags fall through.
		if (notificationType.equals(String
				.valueOf(PatchVersionResponseListener.ModuleID))) {
			HashMap probeDetails = new HashMap();
			NodeList spNodeList = elem.getElementsByTagName("SP");
			int listLen = spNodeList.getLength();
			HashMap spDetails = new HashMap();
			for (int i = 0; i < listLen; i++) {
				Node node = spNodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					// Every SP element writes the same key, so only the last one is kept.
					spDetails.put("sp_name_version",((Element) node).getAttribute("sp_name_version"));
				}
			}
			NodeList fpNodeList = elem.getElementsByTagName("FP");
			listLen = fpNodeList.getLength();
			HashMap fpDetails = new HashMap();
			for (int i = 0; i < listLen; i++) {
				Node node = fpNodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					// FP entries are keyed by name, so a repeated name keeps the last version.
					fpDetails.put(((Element) node).getAttribute("name"), ((Element) node).getAttribute("version"));
				}
			}

			probeDetails.put("SP", spDetails);
			probeDetails.put("FP", fpDetails);
			SPPNOCHandler.getInstance().setProbeDetails(regionID, probeDetails);
			DistributedLogManager.DISTOUT
					.log("Patch Version request Element got from DMS ("
							+ regionID + ") is  " + elem, 4);
			DataObject dataObj = handler.processPatchVersionRequest(elem);
			LicenseQueryUtil.getInstance().checkAndUpdateLicenseToProbe(
					regionID);
			DistributedLogManager.DISTOUT
					.log("Patch Version response Element to be sent to DMS ("
							+ regionID + ") is  "
							+ dataObj.getElementData(), 4);
			return dataObj;
		}

		if (warmStart.equals("false") || warmStart.equals("true")) {
			return handler.processRegionIdRequest(elem);
		}

		if (downloadRequest.equals("false") || downloadRequest.equals("true")) {
			return NocDownloadHandler.getInstance()
					.processDownloadRequest(elem);
		}

		if (startupDownloadRequest.equals("false")
				|| startupDownloadRequest.equals("true")) {
			DataObject dataObj = StartUpDownloadHandler.getInstance()
					.constructDO();
			dataObj.setNotificationType(dataObject.getNotificationType());
			dataObj.setRegionID(dataObject.getRegionID());
			dataObj.setDataPriority(dataObject.getDataPriority());
			return dataObj;
		}

		// Requests that match no flag are published when the region has a session. Without a
		// session they get a shutdown response.
		if (handler.getSession(regionID) == null) {
			return handler.sendShutdownResponse();
		} else {
			try {
				handler.publish(dataObject);
			} catch (Exception e) { // immaterial
			}
		}
		return null;
	}

	/**
	 * This method receives the data from the probe and stores it if the
	 * priority is not zero. Also gets the corresponding updates from the
	 * Dynamic Update module based on regionID and returns to the probe.
	 * 
	 * @param dataObject
	 *            The data from the probe
	 * @param regionID
	 *            The regionID of the probe
	 * @return The changes to be reflected in the probe
	 */
	public DataObject transferDataToNOC(DataObject dataObject, String regionID)
			throws RemoteException {

		if (shutDownSignal) {
			throw new RemoteException();
		}

		DataObject dataObj = null;

		boolean serverData = true;
		boolean isFromDMS = true;
		// Notification type 19 is answered at once with the named table's definition and bypasses
		// DynamicUpdateMgr and the buffer. Any lookup failure returns null.
		if (dataObject.getNotificationType() == 19) {
			Element root = dataObject.getElementData();
			if (root == null) {
				return null;
			}
			Element elem = XmlParseUtil.getFirstChild(root);
			String tableName = elem.getAttribute("TableName");
			try {
				TableDefinition tabDef = MetaDataUtil.getTableDefinitionByName(tableName);
				dataObj = DataObjectUtil.getDataObject(tabDef);
				dataObj.setNotificationType(dataObject.getNotificationType());
				Properties p = new Properties();
				p.setProperty("tableName", tableName);
				dataObj.setUserProperties(p);
				return dataObj;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		dataObject = (DataObject) DynamicUpdateMgr.getInstance().updateData(regionID,
				serverData, dataObject, isFromDMS);
		// The priority is read from the object returned by updateData, not from the one received.
		int priority = dataObject.getDataPriority();

		SPPNOCHandler.getInstance();
		// Priority 0 is answered synchronously. Any other priority is buffered and the call
		// returns null.
		if (priority == 0) {
			dataObj = processOnDemandRequest(dataObject);
		} else {
			String dataID = dataObject.getDataID();
			boolean bufferAddition = true;
			if (dataID != null) {
				// The data ID must have two tab-separated tokens with an integer second token, or
				// this throws. A prefix of "H" selects the high table and any other prefix selects
				// the low table.
				StringTokenizer tokenizer = new StringTokenizer(dataID, "\t");
				String bufferID = tokenizer.nextToken();
				int bufferCount = Integer.parseInt(tokenizer.nextToken());
				String preDataID = null;
				if (bufferID.equals("H")) {
					preDataID = (String) hpDataID.get(regionID);
				} else {
					preDataID = (String) lpDataID.get(regionID);
				}
				// substring(2) skips a one-character prefix and the tab. For example, with "L\t12"
				// stored, a count of 12 or less is treated as already received and dropped.
				if (preDataID != null
						&& bufferCount <= Integer.parseInt(preDataID
								.substring(2))) {
					bufferAddition = false;
				}
				// The ID is recorded only when the buffer accepts the entry, so a rejected entry
				// is accepted again when it is resent.
				if (bufferAddition && buffer.add(dataObject)) {
					if (bufferID.equals("H")) {
						hpDataID.put(regionID, dataID);
					} else {
						lpDataID.put(regionID, dataID);
					}
				}
			} else {
				// Without a data ID there is no duplicate check.
				buffer.add(dataObject);
			}
		}
		return dataObj;
	}

	/**
	 * Handles the request for the probe to get the data from the server. This
	 * method first fetches the respective <code>SPPNOCSession</code> corresponds
	 * to this probe and get the updates from the <code>Dynamic Update
	 * Module</code>
	 * 
	 * @param regionID
	 *            The regionID of the probe
	 * @return The updates to be reflected in the probe
	 */
	public DataObject transferDataToReg(String regionID) {

		SPPNOCHandler handler = SPPNOCHandler.getInstance();
		SPPNOCSession session = handler.getSession(regionID);
		if (session == null) {
			return handler.sendShutdownResponse();
		}

		// The update time is set before the call may block in waitForData.
		session.setLastUpdateTime(System.currentTimeMillis(), false);
		DataObject dataObj = session.getStoredData();

		if (dataObj == null) {
			session.waitForData();
			dataObj = session.getStoredData();
		}

		boolean serverData = true;
		boolean isFromDMS = false;
		dataObj = (DataObject) DynamicUpdateMgr.getInstance().updateData(regionID,
				serverData, dataObj, isFromDMS);

		// Nothing is removed from the session buffer here. deleteBuffer drops the first entry once
		// delivery is done.
		return dataObj;
	}

	/**
	 * This method is called once the DataObject is delivered to the probe from
	 * the server for this purpose this method clears the top DataObject in the
	 * buffer.
	 * 
	 * @param regionID
	 *            the regionID of the probe
	 */
	public void deleteBuffer(String regionID) {
		SPPNOCHandler handler = SPPNOCHandler.getInstance();
		SPPNOCSession session = handler.getSession(regionID);
		if (session != null) {
			session.getBuffer().deleteFirst();
		}
	}

	/**
	 * check the buffer status
	 * 
	 * @return whether data buffer is empty or not
	 */
	public boolean isBufferEmpty() {
		// A missing buffer reports as not empty.
		return buffer != null ? buffer.isEmpty() : false;
	}

	/**
	 * Safely shuts down the server. This method waits for the ongoing
	 * processing to finish, stores the data IDs, closes the buffer, invokes
	 * the shutDown() of the SPPNOCHandler and clears the instance
	 */
	public void shutDown() {
		// Setting the flag first stops both worker loops and makes transferDataToNOC reject new
		// data before the IDs are saved and the buffer is closed.
		shutDownSignal = true;
		while (processing) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}

		storeDataID();
		buffer.close();
		SPPNOCHandler.getInstance().shutDown();
		handle = null;
	}

	/**
	 * Resets the file counts of the buffer.
	 */
	public boolean resetBuffer() {
		try {
			// Type 1 is handled as a BatchBuffer and any other type as a NormalBuffer.
			if (buffer.getType() == 1) {
				((BatchBuffer) buffer).resetFileCounts();
			} else {
				((NormalBuffer) buffer).resetFileCounts();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/*
	 * Save the high and low priority data IDs to file
	 */
	public void storeDataID() {
		Vector savedData = new Vector();
		// This order must match the two remove(0) calls in the constructor.
		savedData.add(hpDataID);
		savedData.add(lpDataID);
		FileUtil.saveToFile(
				savedData,
				new FileHandler(FileHandler
						.getFilePath("communication" + File.separator
								+ "DataID.dmp")));
	}
}
