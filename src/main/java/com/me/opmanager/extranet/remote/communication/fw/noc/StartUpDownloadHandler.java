/*
 * Builds one data object for a probe's startup download from the full contents of the tables named
 * in conf/download-do.conf, plus interface rows joined across four tables. The lazily created
 * singleton reads the file once, in its constructor; after that, constructDO reads every listed
 * table, appends the interface query result and wraps the merged object for transfer. A missing
 * file leaves the table list null, so constructDO returns null, and any read failure also returns
 * null after logging.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class StartUpDownloadHandler {

	private static StartUpDownloadHandler handler = null;
	private List<String> tableNames;

	private StartUpDownloadHandler() {
		String fileLoc = PureUtils.rootDir + File.separator + "conf" + File.separator + "download-do.conf";
		File file = new File(fileLoc);
		if (file.exists() == false) {
			DistributedLogManager.DISTERR
					.log("Error : The file download-do.conf file is not present under conf directory. Fix this and restart the Central Server.",
							1);
			// Returning here leaves tableNames null, which constructDO takes as nothing to send.
			return;
		}
		tableNames = new ArrayList<String>();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				// Blank lines and lines starting with '#' after trimming are skipped, so "  #
				// note" counts as a comment; every other line becomes one table name, kept in file
				// order, and a repeated name is added again.
				if(!line.trim().equals("") && !line.startsWith("#")){
					tableNames.add(line);
				}
			}
			DistributedLogManager.DISTERR.log("DOs to be transfered to probe : " + tableNames, 4);
		} catch (Exception e) {
			DistributedLogManager.DISTERR.fail(
					"Error while parsing download-do.conf file : " + e.getMessage(), e);
		}
	}

	/**
	 * Synchronized so that two first callers cannot both parse the file.
	 */
	public static synchronized StartUpDownloadHandler getInstance() {
		if (handler == null) {
			handler = new StartUpDownloadHandler();
		}
		return handler;
	}
	
	public DataObject constructDO() {
		try {
			if (tableNames == null) {
				return null;
			}
			com.adventnet.persistence.DataObject dObj = new WritableDataObject();
			for (String tableName : tableNames) {
				com.adventnet.persistence.DataObject tableData = DataAccess.get(tableName, (Row)null);
				DistributedLogManager.DISTERR.log("Table name : " + tableName + "DO : " + tableData.toString(), 4);
				dObj.append(tableData);
			}
			//Appending interface template Data Objects
			appendInterfaceTemplateDO(dObj);
			return DataObjectUtil.getDataObject(dObj);
		} catch (Exception e) {
			DistributedLogManager.DISTERR
					.fail("Error while processing request to download DOs defined in download-do.conf file.: ",
							e);
		}
		return null;
	}
	
	private void appendInterfaceTemplateDO(com.adventnet.persistence.DataObject dataObj) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(new Table("InterfaceIDMapper", "InterfaceIDMapper"));
		query.addSelectColumn(new Column("InterfaceIDMapper", "*"));
		query.addSelectColumn(new Column("MANAGEDOBJECTID", "*"));
		query.addSelectColumn(new Column("IntfMonitorValues", "*"));
		query.addSelectColumn(new Column("IntfUtilThreshold", "*"));
		// Each join links InterfaceIDMapper.ID, to MANAGEDOBJECTID.MOID here and to the ID column
		// of the two interface tables below.
		Join moJoin = new Join("InterfaceIDMapper", "MANAGEDOBJECTID", new String[]{"ID"}, new String[]{"MOID"}, 1);
		Join monitorValuesJoin = new Join("InterfaceIDMapper", "IntfMonitorValues", new String[]{"ID"}, new String[]{"ID"}, 1);
		Join thresholdJoin = new Join("InterfaceIDMapper", "IntfUtilThreshold", new String[]{"ID"}, new String[]{"ID"}, 1);
		query.addJoin(moJoin);
		query.addJoin(monitorValuesJoin);
		query.addJoin(thresholdJoin);
		dataObj.append(DataAccess.get(query));
	}
}
