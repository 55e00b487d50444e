/*
 * Loads archived monitoring data sent by probes into database archive tables, and requeues
 * archives left on disk from earlier runs. At startup a background thread scans each probe
 * subfolder of archivedata/zip. For every zip file it sends a "DataArchives" element through
 * SPPRegionalCommAPI, one at a time. setRequest hands incoming "DataArchives" elements to
 * dumpData. dumpData unzips the archive, resolves the target table through MetaTable, and bulk
 * loads the file with LOAD DATA on MySQL, COPY on PostgreSQL, or a bcp.exe command otherwise.
 * Static state parsed from the JDBC URL and the bcpInstalled flag is shared between the scan
 * thread and request handling.
 */
package com.me.opmanager.extranet.remote.communication.di.noc;

import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.security.authorization.Coding;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPRegionalCommBE;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.FileUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jcifs.smb.SmbFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Singleton module listener. getInstance builds it, shutDown clears it, and the MetaTable helpers
 * below share the static database settings.
 */
public class NOCMonitorsDataHandler implements ModuleListener {

	/**
	 * Holds the single instance. getInstance sets it and shutDown resets it to null, so a later
	 * getInstance builds a fresh handler and starts another scan thread.
	 */
	private static NOCMonitorsDataHandler dataHandler = null;

	/**
	 * Set in initialize and refreshed in swapTables. It is written into the BUILDNUMBER column of
	 * each new MetaTable row.
	 */
	private static String buildNumber;

	/**
	 * Evaluated once when the class loads. On MySQL, startProcessing requeues archives without
	 * consulting bcpInstalled.
	 */
	private static final boolean ISMYSQL = PureServerUtils.getDatabaseName()
			.equals("MYSQL");

	/**
	 * Used in three places: to register with SPPNOCHandler, as the notification type stamped on
	 * outgoing DataObjects, and as the value getModuleID reports.
	 */
	private static final int MODULEID = 20;

	/**
	 * Size of the read buffer and of the BufferedOutputStream used while unzipping.
	 */
	private static final int BUFFER = 4096;

	private SPPRegionalCommAPI commApi = null;

	/**
	 * dbHost, dbInstance and dbPort are filled by initDBVariables and are only read when the bcp
	 * command line is built.
	 */
	private static String dbHost = null;

	private static String dbInstance = null;

	/**
	 * Starts true, so if URL parsing or host lookup fails, constructDML emits LOAD DATA without
	 * LOCAL.
	 */
	private static boolean isLocalDB = true;

	private static String dbPort = null;

	/**
	 * Cleared by checkForBcp, and by dumpData when an exec error message ends in "error=216".
	 * While false, executeCommand refuses to run and startProcessing skips requeueing on non-MySQL
	 * databases.
	 */
	public static boolean bcpInstalled = true;

	/**
	 * The scan thread starts here, before initialize registers the listener, so the two can run
	 * concurrently.
	 */
	private NOCMonitorsDataHandler() {

		dumpUnprocessedZipFiles();
	}

	/**
	 * Registration failures are only logged. The build number and database variables are still
	 * initialized afterwards.
	 */
	private void initialize() {
		try {
			SPPNOCHandler.getInstance().registerForNotification(MODULEID,
					dataHandler);
		} catch (Exception exp) {
			DistributedLogManager.DISTERR.fail (
					"Error while registering for monitor events : ", exp);
		}
		buildNumber = OpManagerUtil.getInstance().getBuildNumber();
		initDBVariables();

	}

	private void initDBVariables () {
		try {
			String url = PureServerUtils.url;
			int startpos = url.indexOf ("://");
			int endpos = url.lastIndexOf (":");
			dbHost = url.substring (startpos + 3, endpos);
			dbInstance = url.substring (url.lastIndexOf ("/") + 1);
			dbPort = url.substring (endpos+1,url.lastIndexOf("/"));
			// isLocalDB is cleared only when the host resolves to an address that is neither
			// wildcard nor loopback.
			InetAddress dbhostIP = InetAddress.getByName (dbHost);
			if (!dbhostIP.isAnyLocalAddress ()
					&& !dbhostIP.isLoopbackAddress ()) {
				isLocalDB = false;
			}
		}catch (Exception e) {
			DistributedLogManager.DISTERR.fail ("Unable to initialize DB variables. CS will try to persist archived data in local db instance", e);
		}

	}

	/**
	 * Synchronized so that concurrent first callers create just one instance. The constructor runs
	 * before initialize.
	 */
	public static synchronized  NOCMonitorsDataHandler getInstance() {
		if (dataHandler == null) {
			dataHandler = new NOCMonitorsDataHandler();
			dataHandler.initialize();
		}
		return dataHandler;
	}


	/**
	 * Runs startProcessing on its own thread so the caller is not blocked by the bcp probe or by
	 * the wait for server start.
	 */
	private void dumpUnprocessedZipFiles() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				startProcessing();
			}
		}).start();
	}

	/**
	 * Steps in order: probe for bcp, wait for the server modules, fetch the comm API, then requeue
	 * the contents of each probe subfolder under archivedata/zip. The loop returns as soon as the
	 * comm API is missing or shutting down.
	 */
	private void startProcessing() {
		checkForBcp();
		NmsWrapperUtil.waitTillWebNMSModulesAreStarted ();
		if (!NmsWrapperUtil.isServerInitialized ()) {
			return;
		}
		commApi = SPPRegionalCommBE.getInstance();
		String dataDirName = FileHandler.getFilePath("archivedata"+File.separator+"zip");
		// jcifs SmbFile treats a URL as a directory only when it ends with '/', so the slash is
		// added before listing.
		if (dataDirName.startsWith("smb")) {
			dataDirName = dataDirName + "/";
		}
		FileHandler dataDir = new FileHandler(dataDirName);
		if(!dataDir.exists()) {
			try {
				dataDir.mkdirs();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		// Entries may be java.io.File or SmbFile objects depending on the path, hence the two
		// instanceof branches below. Plain files directly in this folder are skipped.
		Object[] sourceFiles = dataDir.listFiles();
		if(sourceFiles== null) {
			return;
		}
		try {
			for(Object f:sourceFiles) {
				if(((f instanceof File) && ((File)f).isDirectory()) || ((f instanceof SmbFile) && ((SmbFile)f).isDirectory())){
					// On non-MySQL databases without bcp, nothing is requeued and the zips remain
					// where they are.
					if (ISMYSQL || bcpInstalled) {
						if (commApi != null && !(((SPPRegionalCommBE)commApi).shutDownCalled())) {
							retryDumpData (f);
						} else {
							return ;
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies only to MSSQL. It runs bin/bcp.exe and polls its stdout once per second; no output
	 * after 30 polls (about 30 seconds) marks bcp as not installed. If the file is missing, the
	 * flag is cleared, and the exec attempt usually throws, which also clears it. The process is
	 * always destroyed in finally.
	 */
	private void checkForBcp() {
		if (!PureServerUtils.getDatabaseName().equals("MSSQL")) {
			return;
		}
		String fileName = PureUtils.rootDir + "bin" + File.separator
				+ "bcp.exe";
		File f = new File(fileName);
		if (!f.exists()) {
			bcpInstalled = false;
		}
		BufferedReader in = null;
		Process p = null;
		try {
			p = Runtime.getRuntime().exec(fileName);
			in = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			int i = 0;
			while (!in.ready()) {
				if (i == 30) {
					bcpInstalled = false;
					DistributedLogManager.DISTOUT.log(
									" BCP Installation Status : -- Not Installed --",
									2);
					break;
				}
				Thread.sleep(1000);
				i++;
			}
			if (bcpInstalled) {
				DistributedLogManager.DISTOUT.log(
						" BCP Installation Status : -- Bcp Installed --",
						2);
			}
		} catch (Exception e) {
			bcpInstalled = false;
			DistributedLogManager.DISTOUT.log(
					" BCP Installation Status : -- Bcp Exception --"
							+ e.getMessage(), 2);
		} finally {
			if (p != null) {
				p.destroy();
			}
		}
	}

	/**
	 * Derives the probe id from the folder name. SmbFile.getName returns directory names with a
	 * trailing '/', so "12/" becomes probe id "12", while fileName keeps the slash for building
	 * the path.
	 */
	private void retryDumpData(Object f) {
		FileHandler fh = null;
		String probeId = null;
		String fileName = null;
		String location = FileHandler.getFilePath("archivedata"+File.separator+"zip");
		if(f instanceof SmbFile) {
			try {
				probeId = ((SmbFile)f).getName();
				fileName = probeId;
				probeId = probeId.substring(0,probeId.length()-1);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		else {
			probeId = ((File)f).getName();
			fileName = probeId;
		}
		location = location+File.separator+fileName;
		fh = new FileHandler(location);
		try {
			Object[] fileList = fh.listFiles();
			// Only regular files are queued. Before each one, the thread waits in one-second steps
			// until the comm buffer is empty, so archives are fed one at a time.
			for(Object fileObj:fileList) {
				FileHandler ff = new FileHandler(fileObj.toString());
				if(ff.isFile()) {
					try {
						// If shutdown begins during the wait, the loop ends and the check before
						// transferDataToNOC returns.
						while(commApi != null && !(((SPPRegionalCommBE)commApi).shutDownCalled()) && !((SPPRegionalCommBE) commApi).isBufferEmpty()) {
							Thread.sleep(1000);
						}
						// Builds the same shape that setRequest and dumpData expect: a
						// DataArchives root whose first child carries zipFileName (with forward
						// slashes), regionID and fileName.
						Document doc = XmlParseUtil.createNewDocument();
						Element root = doc.createElement("DataArchives");
						root.setAttribute("regionID", probeId);
						doc.appendChild(root);
						Element childNode = doc.createElement("Element");
						childNode.setAttribute("notificationType", String.valueOf(MODULEID));
						childNode.setAttribute("zipFileName", ff.getAbsolutePath().replace("\\", "/"));
						childNode.setAttribute("regionID", probeId);
						childNode.setAttribute("fileName", ff.getName());
						root.appendChild(childNode);
						DataObject dObj = DataObjectUtil.getDataObject(root);
						dObj.setNotificationType(MODULEID);
						Vector dataVec = new Vector(1);
						dataVec.add(dObj);
						// The element DataObject is wrapped in a one-item Vector, and the outer
						// object carries priority 3, the module id and the probe as region.
						DataObject sendDo = DataObjectUtil.getDataObject(dataVec);
						sendDo.setDataPriority(3);
						sendDo.setNotificationType(MODULEID);
						sendDo.setRegionID(probeId);
						if (commApi != null && !(((SPPRegionalCommBE)commApi).shutDownCalled())) {
							commApi.transferDataToNOC(sendDo, probeId);
						} else {
							// Returning here abandons the remaining files in this folder. They
							// stay on disk for the next startup scan.
							return;
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}

		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	public int getModuleID() {
		return MODULEID;
	}

	/**
	 * Only the first child element of a DataArchives root is processed. Other root names are
	 * ignored.
	 */
	public void setRequest(DataObject dataObj) {
		Element root = dataObj.getElementData();
		if (root.getNodeName().equals("DataArchives")) {
			Element elem = XmlParseUtil.getFirstChild(root);
			dumpData(elem);
		}
	}

	/**
	 * Expects fileName in the form "<lookup>,<start>,<end>.zip". For example,
	 * "DownTime,1000,2000.zip" gives lookup "DownTime", start 1000 and end 2000. A name without
	 * ".zip" or with fewer than three comma fields throws here, before any file is touched.
	 */
	private void dumpData(Element node) {
		boolean dataPersisted = true;
		String fileName = node.getAttribute("fileName");
		fileName = fileName.substring(0,fileName.indexOf(".zip"));
		String zipFileName = node.getAttribute("zipFileName");
		StringTokenizer st = new StringTokenizer(fileName, ",");
		String lookupTableName = (String) st.nextElement();
		String startTime = (String) st.nextElement();
		String endTime = (String) st.nextElement();
		String errorMessage = null;
		String probeID = node.getAttribute("regionID");
		boolean dataToBeCopied = false;
		// The unzipped copy goes under the local rootDir/state. The zip and unprocessed folders go
		// through FileHandler.getFilePath and may be SMB paths.
		String dataDirName = PureUtils.rootDir + "state"
				+ File.separator + "archivedata" + File.separator + "unzip"
				+ File.separator + probeID;
		String zipDirName = FileHandler.getFilePath("archivedata" + File.separator + "unprocessed"
				+ File.separator + probeID);
		FileHandler zipFileHandler = new FileHandler(zipFileName);
		// Commas are dropped for the unzipped file name, so "DownTime,1000,2000" becomes
		// "DownTime10002000".
		fileName = fileName.replace(",", "");
		// The probe id and flattened name must be single path components, the zip must lie inside
		// archivedata/zip, and the unprocessed target must stay inside its probe folder. On any
		// violation the method logs and returns without deleting or moving anything.
		if (!isPlainName(probeID) || !isPlainName(fileName)
				|| !FileUtil.isInFolder(FileHandler.getFilePath("archivedata" + File.separator + "zip"), zipFileName)
				|| !FileUtil.isInFolder(zipDirName, zipDirName + File.separator + node.getAttribute("fileName"))) {
			DistributedLogManager.DISTERR.fail("Invalid archive file name from Probe : " + probeID,
					new IllegalArgumentException("Invalid archive file name : " + node.getAttribute("fileName")));
			return;
		}
		String dataFileName = dataDirName + File.separator + fileName;
		File dataFile = new File(dataFileName);
		File dataDir = new File(dataDirName);
		FileHandler zipDir = new FileHandler(zipDirName);
		if (!dataDir.exists()) {
			dataDir.mkdirs();
		}
		if (!zipDir.exists()) {
			try {
				zipDir.mkdirs();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		InputStream fis = null;
		ZipInputStream zis = null;
		ZipEntry entry;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			fis = zipFileHandler.getInputStream();
			zis = new ZipInputStream(new BufferedInputStream(fis));
			// All entries are concatenated into one data file. The first entry opens it with
			// append false (bos is still null, so the file is truncated), and each later entry
			// reopens it in append mode.
			while ((entry = zis.getNextEntry()) != null) {
				int count;
				byte data[] = new byte[BUFFER];
				if (bos != null) {
					bos.close();
				}
				fos = new FileOutputStream(dataFile, bos != null);
				bos = new BufferedOutputStream(fos, BUFFER);
				while ((count = zis.read(data, 0, BUFFER)) != -1) {
					bos.write(data, 0, count);
				}
				bos.flush();
			}
			// When the archive has no entries, bos is still null at this point. The resulting
			// exception takes the failure path below.
			bos.close();
			fos.close();
			// Forward slashes are used because the path is embedded in SQL string literals and the
			// bcp argument.
			dataFileName = dataFileName.replace('\\', '/');
			String tableName = getTable (lookupTableName,
					Long.parseLong (startTime), Long.parseLong (endTime));
			if (tableName == null) {
				DistributedLogManager.DISTOUT.log (
						"ARCHIVE NOTIFICATION : No Table present in the Metatable for the Timeframe : "
								+ dataFileName, 2);
			} else {
				// The table name is concatenated directly into SQL and into the command line, so
				// only letters, digits and underscore are accepted.
				if (!tableName.matches("[A-Za-z0-9_]+")) {
					throw new Exception("Invalid archive table name : " + tableName);
				}
				DistributedLogManager.DISTOUT.log (
						"ARCHIVE NOTIFICATION : Dump archive data file : "
						+ dataFileName + " into CS archive table : "
						+ tableName, 2);
				String dbType = PureServerUtils.getDatabaseName();
				if (dbType.equals ("MYSQL")) {
					String sql = constructDML(dataFileName,
							tableName);
					executeQuery(sql);
				} else if(dbType.equals("POSTGRESQL")) {
					String sql = constructDMLForPgSql(dataFileName, tableName);
					executeQuery(sql);
				}else {
					String cmd = constructCommand (dataFileName,
							tableName);
					executeCommand (cmd);
				}
			}
		} catch (Exception e) {
			String error = e.getMessage ();
			// An exec failure whose message ends in "error=216" disables bcp for later loads.
			// executeCommand's "Bcp Encountered error Strings " message is kept so that the zip
			// gets moved.
			if (error != null && error.endsWith ("error=216")) {
				bcpInstalled = false;
			} else if (error != null && error.indexOf ("Bcp Encountered error Strings ") != -1) {
				errorMessage = error;
			}
			DistributedLogManager.DISTERR.fail ( "Problem while persisting archived data from Probe : " + probeID, e);
			dataPersisted = false;
		} finally {
			try {
				if(fis!=null) {
					fis.close();
				}
				if(bos!=null) {
					bos.close();
				}
				if(zis!=null) {
					zis.close();
				}
				if(fos!=null) {
					fos.close();
				}
			}catch(Exception e1){
				e1.printStackTrace();
			} finally {
				// Persisted archives are removed; bcp failures keep the zip in the unprocessed folder
				if (dataPersisted) {
					zipFileHandler.delete ();
					dataFile.delete ();
				} else {
					// For failures other than bcp error output, the zip is left in
					// archivedata/zip, where the next startup scan requeues it.
					dataFile.delete ();
					if (errorMessage != null) {
						// Moves the zip to archivedata/unprocessed/<probe>/<original fileName>,
						// which keeps it out of the startup rescan.
						zipFileHandler.renameTo ((new FileHandler (zipDirName.replace ('\\','/')+File.separator+node.getAttribute("fileName"))).getFile ());
					}
				}
			}
		}
	}

	/**
	 * Rejects null, the empty string, "." and "..", and any name containing '/', '\' or ':'. For
	 * example, "a/b" and "c:x" fail, while "DownTime10002000" passes.
	 */
	private static boolean isPlainName(String name) {
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') == -1 && name.indexOf('\\') == -1 && name.indexOf(':') == -1;
	}

	/**
	 * Produces "load data [local] infile '<path>' ignore into table <table>". LOCAL is added only
	 * when the database host is remote, so the client reads the file. Single quotes in the path
	 * are doubled, and IGNORE skips rows that clash on unique keys.
	 */
	private String constructDML (String dataFileName, String tableName) {
		StringBuilder sql = new StringBuilder ("load data");
		if(!isLocalDB) {
			sql.append(" local ");
		}
		sql.append(" infile '").append (dataFileName.replace ("'", "''")).append ("' ignore into table ").append (tableName);
		return sql.toString ();
	}

	/**
	 * Produces "COPY <table> FROM '<path>'", which the PostgreSQL server reads from its own
	 * filesystem. Quotes are doubled as in constructDML.
	 */
	private String constructDMLForPgSql(String dataFileName, String tableName) 
	{
		StringBuilder sql = new StringBuilder ("COPY ").append (tableName);
		sql.append (" FROM '").append (dataFileName.replace ("'", "''")).append ("'");
		return sql.toString ();
	}

	private String constructCommand (String dataFileName, String tableName) {
		StringBuilder cmd = new StringBuilder ("bin\\bcp.exe ");
		cmd.append (dbInstance).append (".dbo.").append (tableName)
		.append (" in \"").append (dataFileName).append ("\" -S ")
		.append (dbHost).append (",").append (dbPort).append (" -U ").append (PureServerUtils.userName).append (" -P ")
		.append (PureServerUtils.password).append (
		" -b 1000 -h \"TABLOCK\" -a 65535 -c");
		return cmd.toString ();
	}

	/**
	 * If the backend connection cannot be locked, the SQL is skipped without an error. The
	 * connection is returned in finally either way.
	 */
	private void executeQuery(String sql) throws Exception {
		try {
			if (NmsUtil.relapi.getConnectionPool().lockBEConnectionForCurrentThread ()) {
				NmsUtil.relapi.execute(sql);
			}
		} finally {
			NmsUtil.relapi.getConnectionPool().returnBEConnection();
		}
	}

	/**
	 * Lookups starting with "If" are split at the first '_'; for example, "IfDaily_SUM" becomes
	 * lookup "IfDaily" with suffix "SUM". A row matches when FROMTIME < end and either ENDTIME >
	 * start or ENDTIME = -1 (still open). Rows are sorted by ascending FROMTIME, so the earliest
	 * overlapping row wins. With rows 0..500 and 500..-1 and a range of 400..600, the 0..500 row
	 * is chosen.
	 */
	private String getTable(String lookupTable, long startTime, long endTime) {
		String suffix = null;
		if(lookupTable.startsWith("If")) {
			int index = lookupTable.indexOf("_");
			suffix = lookupTable.substring(index+1);
			lookupTable = lookupTable.substring(0,index);
		}
		SelectQuery sq = new SelectQueryImpl(new Table("MetaTable"));
		sq.addSelectColumn(new Column("MetaTable", "ID"));
		sq.addSelectColumn(new Column("MetaTable", "ARCHIVETABLENAME"));
		sq.setCriteria(new Criteria(new Column("MetaTable", "LOOKUPTABLENAME"),
				lookupTable, QueryConstants.EQUAL).and(new Criteria(new Column(
						"MetaTable", "FROMTIME"), new Long(endTime),
						QueryConstants.LESS_THAN).and(new Criteria(new Column(
								"MetaTable", "ENDTIME"), new Long(startTime),
								QueryConstants.GREATER_THAN).or(new Criteria(new Column(
										"MetaTable", "ENDTIME"), new Long(-1), QueryConstants.EQUAL)))));
		sq.addSortColumn(new SortColumn("MetaTable", "FROMTIME", true));
		try {
			com.adventnet.persistence.DataObject metaDO = DataAccess.get(sq);
			Iterator it = metaDO.getRows("MetaTable");
			if(!it.hasNext()) {
				return null;
			}
			else {
				String archiveTableName = (String)((Row)it.next()).get("ARCHIVETABLENAME");
				// Availability-style lookups prefix the lookup name. "If" lookups build
				// "<lookup><suffix>_<name>" in upper case, giving "IFDAILYSUM_<name>" in the
				// example above. All other lookups use the stored name as it is.
				if (lookupTable.startsWith("ElementAvailability")
						|| (lookupTable.equals("DownTime"))
						|| (lookupTable.equals("DependentUnavailable"))
						|| (lookupTable.equals("ParentDown"))
						|| (lookupTable.equals("OnHold"))
						|| (lookupTable.equals("OnMaintenance"))) {
					archiveTableName = lookupTable+archiveTableName;
				} else if(lookupTable.startsWith("If")) {
						archiveTableName = (lookupTable+suffix+"_"+archiveTableName).toUpperCase();
				}
				return archiveTableName;
			}
		} catch (DataAccessException dae) {
			DistributedLogManager.DISTERR.fail("Problem while getting archive table name for : "
					+ lookupTable,dae);
			return null;
		}
	}

	/**
	 * Drops the physical table for each MetaTable row in dObj, then deletes the row itself. For
	 * type 101, the If* hourly and daily lookups drop both the SUM_ and RATE_ tables; other
	 * lookups drop "<LOOKUP>_<name>". Type 105 drops "<lookup><name>", and other types drop the
	 * stored name. The first failure stops the loop and logs the last table name.
	 */
	private void cleanUpAgedTables(com.adventnet.persistence.DataObject dObj, int transferID) {
		String archiveTable = "";
		try {
			Iterator<Row> iter = dObj.getRows("MetaTable");
			while (iter.hasNext()) {
				Row tableRow = iter.next();
				archiveTable = (String) tableRow.get("ARCHIVETABLENAME");
				String lookUpTable = (String) tableRow
						.get("LOOKUPTABLENAME");
				switch (transferID) {
				case 101:
					if (lookUpTable.equals("IfHourly") || lookUpTable.equals("IfDaily") || lookUpTable.equals("IfHCHourly") || lookUpTable.equals("IfHCDaily")) {
						lookUpTable = lookUpTable.toUpperCase ();
						MetaDataAccess.dropTable(lookUpTable + "SUM_" + archiveTable);
						archiveTable = lookUpTable + "RATE_" + archiveTable;
					} else {
						archiveTable =  lookUpTable.toUpperCase () + "_" + archiveTable;
					}
					break;
				case 105:
					archiveTable =  lookUpTable + archiveTable;
					break;
				default:
					break;
				}
				MetaDataAccess.dropTable(archiveTable);
				DataAccess.delete("MetaTable", tableRow);
			}
		} catch (Exception e) {
			DistributedLogManager.DISTERR.fail("Cannot process drop table request from probe : "
							+ archiveTable, e);
		}
	}

	/**
	 * Creates actualTable from copyTable's definition in the "OpManager" module. On MySQL it then
	 * switches the table to MyISAM. Failures are only logged.
	 */
	private void createTable(String copyTable, String actualTable) {
		try {
			TableDefinition tabDef = DynamicTableHandler.getInstance().copyTableDefinition(copyTable,actualTable);
			MetaDataAccess.createTable("OpManager",tabDef);
			if(ISMYSQL) {
				changeTableEngine(actualTable);
			}
		}catch(Exception e) {
		    DistributedLogManager.DISTERR.fail("Exception while creating the table  : " + actualTable, e);
		}
	}

	/**
	 * Deregisters the module and clears the singleton so a later getInstance can build a new one.
	 */
	public void shutDown() {
		SPPNOCHandler.getInstance().deRegister(MODULEID);
		dataHandler = null;
	}

	/**
	 * Runs the engine change on a connection taken directly from ConnectionPool. Any failure is
	 * only logged.
	 */
	private void changeTableEngine(String tableName) {
		String query = "alter table " + tableName + " engine=MyISAM;";
		try {
			NmsUtil.relapi.getConnectionPool();
			Connection conn = ConnectionPool.getInstance().getConnection();
			PreparedStatement ps = conn.prepareStatement(query);
			ps.executeUpdate();
			ps.close();
		} catch(Exception e) {
			DistributedLogManager.DISTERR.fail("Couldn't change the database engine for table "+tableName, e);
		}
	}


	/**
	 * Closes the open MetaTable row (ENDTIME -1) for this lookup and probe by setting its ENDTIME
	 * to now, and adds a new open row that starts now and names suffix. For example, an open row
	 * from 100 rotated at 500 becomes 100..500, and a new row 500..-1 is added, keeping the time
	 * ranges contiguous for getTable.
	 */
	private void swapTables(String lookUpTableName, String suffix, long probeID) {
		com.adventnet.persistence.DataObject dObj = null;
		Row previousRow = null;
		buildNumber = OpManagerUtil.getInstance().getBuildNumber();
		SelectQueryImpl selQuery = new SelectQueryImpl(new Table("MetaTable"));
		selQuery.addSelectColumn(new Column("MetaTable", "*"));
		Criteria baseCrit = new Criteria(new Column("MetaTable", "LOOKUPTABLENAME"), lookUpTableName, QueryConstants.EQUAL);
		baseCrit = baseCrit.and(new Criteria(new Column("MetaTable", "PROBEID"), probeID, QueryConstants.EQUAL));
		baseCrit = baseCrit.and(new Criteria(new Column("MetaTable", "ENDTIME"), new Long(-1), QueryConstants.EQUAL));
		selQuery.setCriteria(baseCrit);
		try {
			dObj = DataAccess.get(selQuery);
			if (!dObj.isEmpty()) {
				previousRow = dObj.getRow("MetaTable");
			}
		} catch (Exception e) {
			DistributedLogManager.DISTERR.fail(
					"Exception while quering MetaTable to swap tables for query : "
							+ selQuery, e);
		}
		Long curTime = new Long(Calendar.getInstance().getTimeInMillis());
		Row metaRow = new Row("MetaTable");
		metaRow.set("ARCHIVETABLENAME", suffix);
		metaRow.set("LOOKUPTABLENAME", lookUpTableName);
		metaRow.set("FROMTIME", curTime);
		metaRow.set("ENDTIME", new Long(-1));
		metaRow.set("BUILDNUMBER", buildNumber);
		metaRow.set("PROBEID", probeID);
		try {
			dObj.addRow(metaRow);
			if(previousRow != null) {
				previousRow.set("ENDTIME", curTime);
				dObj.updateRow(previousRow);
				// Both changes go out in one update when a previous row exists. Otherwise the new
				// row is simply added.
				DataAccess.update(dObj);
			}
			else {
				DataAccess.add(dObj);
			}
		} catch (Exception e) {
			DistributedLogManager.DISTERR.fail(
					"Unable to update MetaTable with new dynamic table details : "
							+ dObj, e);
		}
	}

	/**
	 * The query is a template with $destinationTable and $sourceTable placeholders. The
	 * destination is the earliest MetaTable match for destLookupTable; with no match, get(0)
	 * throws. The query then runs once per matching source table, or once on its own when
	 * srcLookupTable is empty.
	 */
	private void executeArchiveQuery(String query, String srcLookupTable, String destLookupTable, long startTime, long endTime, int monitorType, Element root) {
		String destTable = (String) getTables(query, destLookupTable, startTime, endTime, monitorType).get(0);
		query = query.replace("$destinationTable",destTable);
		if(!srcLookupTable.equals("")) {
			List sourceTables = getTables(query, srcLookupTable, startTime, endTime, monitorType);
			try {
				Iterator tableItr = sourceTables.iterator();
				while(tableItr.hasNext()) {
					String sourceQuery = query.replace("$sourceTable",(String)tableItr.next());
					if (NmsUtil.relapi.getConnectionPool().lockBEConnectionForCurrentThread()) {
						NmsUtil.relapi.execute(sourceQuery);
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				// The connection is locked on each iteration but returned only once, here.
				NmsUtil.relapi.getConnectionPool().returnBEConnection();
			}
		}
		else {
			try {
				if (NmsUtil.relapi.getConnectionPool().lockBEConnectionForCurrentThread()) {
					NmsUtil.relapi.execute(query);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}finally {
				NmsUtil.relapi.getConnectionPool().returnBEConnection();
			}
		}
	}

	/**
	 * Uses the Timestamp of root's first child to find the row for probe 0 whose FROMTIME < ts <
	 * ENDTIME. For ts = 300, a row 100..500 matches, but an open row 100..-1 does not. It swaps
	 * that archive name into the query in place of probeArchiveTable and executes it. It returns
	 * false when no row exists or the name is blank, and true even if execution fails.
	 */
	private boolean checkEndtimeAndExecute(String query, String probeArchiveTable, String lookupTable, int monitorType,Element root) {
		String archiveColumn = "";
		String csArchiveTable = "";
		com.adventnet.persistence.DataObject dObj = null;
		Row row = null;
		Element elem = XmlParseUtil.getFirstChild(root);
		String timestamp = elem.getAttribute("Timestamp");
		long timeInLong = Long.parseLong(timestamp);
		Criteria condition = new Criteria(new Column("MetaTable", "LOOKUPTABLENAME"), lookupTable, QueryConstants.EQUAL);
		condition = condition.and(new Criteria(new Column("MetaTable","FROMTIME") ,new Long (timeInLong) ,QueryConstants.LESS_THAN));
		condition = condition.and(new Criteria(new Column("MetaTable","ENDTIME") ,new Long (timeInLong) ,QueryConstants.GREATER_THAN));
		condition = condition.and(new Criteria(new Column("MetaTable","PROBEID") ,new Integer(0),QueryConstants.EQUAL));
		try {
			dObj = DataAccess.get("MetaTable",condition);
			row = dObj.getRow("MetaTable");
			archiveColumn = (String)row.get("ARCHIVETABLENAME");
		} catch(Exception e) {
			System.err.println("No Entry is persent in the Metatable for the specified Criteria with lookuptable "+lookupTable+" and TimeValue : "+timeInLong);
			return false;
		}
		csArchiveTable = archiveColumn;
		if(csArchiveTable.trim().equals("")) {
			return false;
		}
		query = query.replace(probeArchiveTable,csArchiveTable);
		try {
			NmsUtil.relapi.execute(query);
		} catch(Exception e) {
			DistributedLogManager.DISTERR.fail("Exception while executing the archiving query : "+query, e);
		}
		return true;
	}

	/**
	 * StringTokenizer skips empty fields, so "a,b,,c" yields [a, b, c].
	 */
	private List convertStringToList(String DevicesString) {
		StringTokenizer strTok = new StringTokenizer(DevicesString, ",");
		List l = new ArrayList(10);
		while (strTok.hasMoreTokens()) {
			l.add(strTok.nextElement());
		}
		System.out.println("List : " + l);
		return l;
	}

	/**
	 * Applies the same overlap criteria as getTable but returns every match in ascending FROMTIME
	 * order. For type 101 it picks the SUM_ or RATE_ prefix depending on whether the query
	 * contains "SUM". On a DataAccessException, it returns whatever was collected so far.
	 */
	public List getTables(String query, String lookupTable, long startTime, long endTime, int monitorType) {
		List tables = new ArrayList();
		SelectQuery sq = new SelectQueryImpl(new Table("MetaTable"));
		sq.addSelectColumn(new Column("MetaTable", "ID"));
		sq.addSelectColumn(new Column("MetaTable", "ARCHIVETABLENAME"));
		sq.setCriteria(new Criteria(new Column("MetaTable", "LOOKUPTABLENAME"),
				lookupTable, QueryConstants.EQUAL).and(new Criteria(new Column(
						"MetaTable", "FROMTIME"), new Long(endTime),
						QueryConstants.LESS_THAN).and(new Criteria(new Column(
								"MetaTable", "ENDTIME"), new Long(startTime),
								QueryConstants.GREATER_THAN).or(new Criteria(new Column(
										"MetaTable", "ENDTIME"), new Long(-1), QueryConstants.EQUAL)))));
		sq.addSortColumn(new SortColumn("MetaTable", "FROMTIME", true));
		try {
			com.adventnet.persistence.DataObject metaDO = DataAccess.get(sq);
			Iterator it = metaDO.getRows("MetaTable");
			while(it.hasNext()) {
				String archiveTableName = (String)((Row)it.next()).get("ARCHIVETABLENAME");
				switch(monitorType) {
				case 101:
					if(query.indexOf("SUM")!=-1) {
						archiveTableName = lookupTable+"SUM_"+archiveTableName;
					}
					else {
						archiveTableName = lookupTable+"RATE_"+archiveTableName;
					}
					break;
				case 105:
					archiveTableName = lookupTable+archiveTableName;
				}
				tables.add(archiveTableName);
			}
		} catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		return tables;
	}

	// Encodes the password part of a bcp command before the command is logged
	private String getEncryptedString(String cmd) {
		String encCmd = cmd;
		try {
			// The password is the text between " -P " and " -b ". String.replace converts every
			// occurrence of that text in the command. Any failure, such as a missing marker,
			// returns cmd unchanged.
			int passLocation = encCmd.indexOf(" -P ");
			int batchLocation = encCmd.indexOf(" -b ");
			return encCmd.replace(encCmd.substring(passLocation+4,batchLocation), Coding.convertToNewBase(encCmd.substring(passLocation+4,batchLocation)));
		} catch(Exception e) {
			e.printStackTrace();
			return cmd;
		}
	}

	/**
	 * Appends to a per-day log under rootDir/logs (Calendar.MONTH is zero-based, hence the +1). It
	 * writes the encoded command first, then each output line from bcp.
	 */
	private void executeCommand(String command) throws Exception {
		if (!bcpInstalled) {
			throw new Exception("SQL Native client Not installed");
		}
		String line;
		BufferedReader in = null;
		String fname = "archiveddata"
				+ Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "_"
				+ (Calendar.getInstance().get(Calendar.MONTH) + 1) + "_"
				+ Calendar.getInstance().get(Calendar.YEAR) + ".txt";
		FileOutputStream fos = null;
		String encryptedStr = getEncryptedString(command);
		Process p = Runtime.getRuntime().exec(command);
		try {
			fos = new FileOutputStream(PureUtils.rootDir + File.separator
					+ "logs" + File.separator + fname, true);
			fos.write((encryptedStr + System.getProperty("line.separator")).getBytes());
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		try {
			in = new BufferedReader (
					new InputStreamReader(p.getInputStream()));
			while ((line = in.readLine()) != null) {
				fos.write((line + System.getProperty("line.separator")).getBytes());
				// On the first output line containing "Error =", the rest of the output is copied
				// to the log. The exception thrown here carries the message dumpData checks for
				// when it moves the zip to unprocessed.
				if (line.indexOf("Error =") != -1) {
					while ((line = in.readLine()) != null) {
						fos.write((line + System.getProperty("line.separator")).getBytes());
					}
					throw new Exception("Bcp Encountered error Strings ");
				}
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
			throw ioex;
		}finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ee) {

				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ee) {

				}
			}
			// Destroys the bcp process even after it has finished or thrown.
			if (p != null) {
				p.destroy();
			}
		}
	}

}
