/*
 * Bulk-loads a delimited data file into a database table, using the load method that fits the
 * database type read from database_params.conf. The static block creates the single instance, and
 * its init fills the static fields: server, database name, credentials, auth mode and column
 * separator. loadDataFromFile sends PostgreSQL to a COPY FROM STDIN through CopyManager, MySQL to
 * a LOAD DATA LOCAL INFILE statement, and SQL Server to a bcp.exe process whose output a separate
 * thread scans. The data file is deleted only when its load reports no error. main runs the same
 * load standalone and logs to the console.
 */
package com.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.DBParamsParser;
import com.adventnet.nms.util.NmsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class DBDumpUtil
{
	/**
	 * Default only; init replaces it with the BULKCOPY_COLUMN_SEPERATOR parameter when that is
	 * set, otherwise with "^" for PostgreSQL or a multi-character marker for the other databases.
	 */
	public static String COLUMN_SEPERATOR	= ",";//column separator is set in init()
	/**
	 * Decided once at class load: CRLF when os.name contains "windows", LF otherwise.
	 */
	public static final String ROW_SEPERATOR=(System.getProperty("os.name").toLowerCase().contains("windows"))?"\r\n":"\n";
	public static final String LOADDATAPREFIX = "LOAD DATA LOCAL INFILE ";
	public static final String FIELDS = " FIELDS TERMINATED BY ";
	public static final String ROWS = " LINES TERMINATED BY ";
	public static final String INTOTABLE = " INTO TABLE ";

	public static final String POSTGRESQL	= "POSTGRESQL";
	public static final String MSSQL	= "MSSQL";
	public static final String MYSQL = "MYSQL";

	private static DBDumpUtil dbDumpUtilOne = null;
	private static String cmdToExec="cmd /c";
	private static boolean isWinAuthType;
	private static String serverName="";
	private static String dbName="";
	private static String userName="";
	private static String password="";
	private static String instanceName="";
	/**
	 * Volatile so that every thread sees the flag once raiseNoBcpAlert has set it, which limits
	 * the missing-bcp event to one per JVM.
	 */
	private static volatile boolean is_no_BCP_alert_raised = false;
	private static String databaseType = "";

	/**
	 * Runs init at class load, so the configuration is already read before the first getInstance
	 * call.
	 */
	static
	{
		dbDumpUtilOne =new DBDumpUtil();
	}

	public static DBDumpUtil getInstance()
	{
	return dbDumpUtilOne;
	}

    private DBDumpUtil()
    {
	init();
    }

    private void init()
    {
	// Only the exact string "true" turns on trusted authentication, which makes bcp get -T in
	// place of -U/-P.
	isWinAuthType = "true".equals(System.getProperty("isWinAuthType", "false"));
		File paramsFile=null;
		DBParamsParser params;
		String url;
		String[] parameters;
		String[] dbarument;
		try
		{
			paramsFile=new File(NmsUtil.AIM_ROOT+File.separator+"conf"+File.separator+"database_params.conf");
			params=DBParamsParser.getInstance(paramsFile);
			databaseType = params.getDatabaseName();
			instanceName = params.getInstanceName();
			userName = params.getUserName();
			password = params.getPassword();
			url =params.getURL();
			parameters = url.split("/");
			serverName = parameters[2];
			if (serverName.contains(":"))
			{
				String[] splitparam = serverName.split(":");
				serverName = splitparam[0];
			}
			dbarument =parameters[3].split(";");
			dbName=dbarument[0];
                        if(NmsUtil.getParameter("BULKCOPY_COLUMN_SEPERATOR")!=null){
                          COLUMN_SEPERATOR = NmsUtil.getParameter("BULKCOPY_COLUMN_SEPERATOR");
                        } else if(databaseType.equals(POSTGRESQL)) {
                          COLUMN_SEPERATOR = "^";
                        } else { 
                            COLUMN_SEPERATOR = "#opm#";
                        }
			
		}
		catch(Exception x)
		{
			// Any parse failure is only printed, so fields not yet assigned keep their ""
			// defaults.
			x.printStackTrace();
		}
		// With a named instance the server becomes host + separator + instance, for example
		// "host\INST" on Windows, which is then passed to bcp -S.
		serverName    = (instanceName ==null)?serverName:(serverName+File.separator+instanceName);
		if(password==null)
		{
			password = "";
		}
		String osName= System.getProperty("os.name");
		if(osName.indexOf("95")>=0||osName.indexOf("98")>=0)
		{
			cmdToExec="command.com /c ";
		}
    }

	/**
	 * Unknown database types return false and leave the file in place. For MySQL the fmtFile
	 * argument is appended as a column list, and PostgreSQL uses neither rowTerm nor fmtFile.
	 */
	public boolean loadDataFromFile(String filePath,String tableName,String fieldTerm,String rowTerm,String fmtFile,String errFile)
                                        
	{
		boolean isloaded = false;

		if (databaseType.equals(POSTGRESQL))
		{
			isloaded = loadPSqlTable(filePath, tableName, fieldTerm);
		}
		else if (databaseType.equals(MSSQL))
		{
			isloaded = loadMSSqlTable(filePath, tableName, fieldTerm, rowTerm,fmtFile, errFile);
		}
		else if (databaseType.equals(MYSQL))
		{
                    isloaded = loadMySqlTable(filePath, tableName, fieldTerm, rowTerm,fmtFile);
                }
		return isloaded;
	}

    /**
     * The table name and delimiter are placed directly into the COPY text. PostgreSQL accepts only
     * a single one-byte delimiter, which fits the "^" default.
     */
    private boolean loadPSqlTable(String filePath, String tableName, String fieldTerm)
    {
	FileReader filereader = null;
	boolean err = false;
		try
		{
			filereader = new FileReader(filePath);
			// The cast works only when the connection is the PostgreSQL driver's own
			// BaseConnection, so a pooled connection must not be wrapped.
			CopyManager cm = new CopyManager((BaseConnection) getConnection());
			cm.copyIn("COPY " + tableName + " FROM STDIN WITH DELIMITER '" + fieldTerm + "'", filereader);
			if (isStandAloneDump)
			{
				System.out.println("DBDumpUtil.loadPSqlTable Loaded Table :" + tableName);
			}
			else
			{
				OpManagerLogger.SQLLOG.log("DBDumpUtil.loadPSqlTable Loaded Table :" + tableName + ". FileName: " + filePath, 1);
			}
			return true;
		} catch (Exception nex) {
			nex.printStackTrace();
			err = true;
			OpManagerLogger.SQLLOG.log(" Exception while Loading Table" + tableName + " exception is " + nex.getMessage(), 1);
			return false;
		}
		finally
		{
			if(filereader != null)
			{
				try
				{
					filereader.close();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			// err is set only in the catch, so a successful COPY deletes the file and a failed one
			// keeps it.
			if(!err)
			{
				deleteFile(filePath);
			}
		}
	}

	private Connection getConnection()
	{
		// Uses the pool when one exists and otherwise opens a fresh connection, which can be null
		// if createConnection fails.
		return ConnectionPool.getInstance() != null ? ConnectionPool.getInstance().getConnection() : createConnection();
	}

	/**
	 * Produces, for example, LOAD DATA LOCAL INFILE 'C:/d/f.dat' INTO TABLE  T FIELDS TERMINATED
	 * BY  ',' LINES TERMINATED BY  '\n'. Backslashes in the path become "/" so MySQL does not read
	 * them as escapes inside the quoted literal.
	 */
	private boolean loadMySqlTable(String filePath,String tableName,String fieldTerm,String rowTerm, String columnList)
	{
		StringBuilder query = new StringBuilder();
		Statement stmt = null;
                try
		{
                    filePath = filePath.replace(File.separatorChar, '/');
                    OpManagerLogger.SQLLOG.log("DBDumpUtil.loadMySqlTable Loaded filePath :" + filePath, 1);
                    query.append(LOADDATAPREFIX+"'"+filePath+"'"+" INTO TABLE "+" "+tableName);
                    query.append(FIELDS+" '"+fieldTerm+"'");
                    query.append(ROWS+" '"+rowTerm+"'");
                    // Appended verbatim directly after the LINES clause, so it must carry its own
                    // leading space.
                    if(columnList!= null)
                    {
                        query.append(columnList);
                    }					
                    stmt = getConnection().createStatement();
                    int rowCount = stmt.executeUpdate(query.toString());
                    OpManagerLogger.SQLLOG.log("DBDumpUtil.loadMySqlTable Loaded Table :" + tableName+" No of Rows = "+rowCount, 1);
                    // Reached only after executeUpdate returns, so the file is kept when the load
                    // throws.
                    deleteFile(filePath);
                    return true;
		}
		catch(Exception ex)
		{
                    ex.printStackTrace();
                    OpManagerLogger.SQLLOG.log(" Exception while Loading Table" + tableName + " exception is " + ex.getMessage(), 1);
                    return false;
		}
		finally
		{
                    try
                    {
                        if(stmt != null)
                        {
                            stmt.close();
                        }
                    }
                    catch(Exception x)
                    {
                        x.printStackTrace();
                    }
		}
	}

    /**
     * Set by main; it sends messages to the console in place of the SQL log and stops the
     * missing-bcp event from being raised.
     */
    private static boolean isStandAloneDump = false;

	/**
	 * Runs bcp from AIM_ROOT with stderr merged into stdout, so one reader sees every message. The
	 * result is true once the process exits, and whether the copy worked only affects file
	 * deletion in printProcess.
	 */
	private boolean loadMSSqlTable(String filePath,String tableName,String fieldTerm,String rowTerm,String fmtfile, String errFile)
	{
		Process p=null;
		try
		{
			List<String> command = getMSSqlCmdArgs(filePath,tableName,fieldTerm,rowTerm, fmtfile, errFile);
			if (isStandAloneDump)
			{
				System.err.println("BCP dump for the table : " + tableName + filePath);
			}
			else
			{
				OpManagerLogger.SQLLOG.log("BCP dump for the table " + tableName + " in file " + filePath ,1);
			}
			ProcessBuilder probuilder = new ProcessBuilder(command);
            probuilder.directory(new File(NmsUtil.AIM_ROOT));
            probuilder.redirectErrorStream(true);
			try
			{
				p = probuilder.start();
			}
			catch(IOException ioe)
			{
				// A start failure with no bcp.exe at the expected path raises the alert.
				// Rethrowing then makes the method return false.
				if(!new File(command.get(0)).isFile())
				{
					raiseNoBcpAlert();
				}
				throw ioe;
			}
			// The output reader starts before waitFor, so the process cannot stall on a full
			// output pipe.
			printProcess(p.getInputStream(), filePath);
			p.waitFor();
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Logs each output line on its own thread and flags known bcp or shell error texts. Any
	 * flagged line keeps the data file; otherwise the file is deleted once the stream ends or
	 * reading fails.
	 */
	public void printProcess(final InputStream inpStr,final String fileName)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				BufferedReader br=null;
				boolean errorInCopy=false;
				try
				{
					br=new BufferedReader(new InputStreamReader(inpStr));
					String line=null;
					
					while((line=br.readLine())!=null)
					{
						// This shell message means the bcp command itself could not be run, so
						// reading stops at once.
						if(line.contains("is not recognized as an internal or external command"))
						{
							errorInCopy=true;
							raiseNoBcpAlert();
							// bcp is not available, stop reading the output
							break;
						}
						else if(line.contains("Error =") || line.contains("NativeError"))
						{
							errorInCopy=true;
						}
						else if(line.contains("Invalid character value for cast specification"))
						{
							errorInCopy=true;
						}
                                                else if(line.contains("Unexpected EOF encountered in BCP"))
						{
							errorInCopy=true;
						}
                                                else if(line.contains("BCP copy in failed"))
						{
							errorInCopy=true;
						}
						if (isStandAloneDump)
						{
							System.err.println(line);
						}
						else
						{
							OpManagerLogger.SQLLOG.log(line,1);
						}
					}
					closeStream(inpStr);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						if(!errorInCopy)
						{
							deleteFile(fileName);
						}
						if(br!=null)
						{
							br.close();
						}

			}
					catch(Exception exc)
					{
						exc.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Synchronized together with the flag check, so concurrent failures produce at most one
	 * critical event, and none in standalone mode.
	 */
	private static synchronized void raiseNoBcpAlert()
	{
		if (!DBDumpUtil.is_no_BCP_alert_raised && !DBDumpUtil.isStandAloneDump) {
			DBDumpUtil.is_no_BCP_alert_raised=true;
			String productName = "OpManager";
			String errMessage = NmsUtil.GetString("weblcient.sqlcopy.errormsg");
			OpManagerServerUtil.generateEvent(productName,OpManagerUtil.getInstance().getCriticalSeverity(),"OpManager_SqlCopyErr", productName, errMessage,"OpManager_SqlCopyErr",productName, productName + " Error");
		}
	}

	private void closeStream(InputStream inpStr)
	{
		try
		{
			if(inpStr!=null)
			{
				inpStr.close();
			}
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
	}
	private void deleteFile(String fileName)
	{
		try
		{
			File f = new File(fileName);
			if(f.exists())
			{
				f.delete();
			}
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
	}

	private List<String> getMSSqlCmdArgs(String filePath,String tableName,String fieldTerm,String rowTerm,String fmtfile, String errFile)
	{
		List<String> args=new ArrayList<String>();
		// bcp arguments: db.dbo.table in file -S server, then -T or -U/-P. -m 20000 sets the
		// maximum number of row errors before bcp aborts. Without a format file, -c character mode
		// with -t fieldTerm and -r rowTerm is used.
		args.add(new File(NmsUtil.AIM_ROOT, "bin"+File.separator+"bcp.exe").getAbsolutePath());
		args.add(dbName+".dbo."+tableName);
		args.add("in");
		args.add(filePath);

		args.add("-S");
		args.add(serverName);
		if(isWinAuthType)
		{
			args.add("-T");
		}
		else
		{
			args.add("-U");
			args.add(userName);
			args.add("-P");
			args.add(password);
		}
		args.add("-m");
		args.add("20000");
		// Without a format file the list is, for example, [AIM_ROOT/bin/bcp.exe, db.dbo.T, in,
		// file, -S, host, -T, -m, 20000, -c, -t, ",", -r, "\n"]. A format file replaces the last
		// five entries with -f and its path.
		if(fmtfile != null){
			args.add("-f");
			args.add(fmtfile);
		}else{
			args.add("-c");
			args.add("-t");
			args.add(fieldTerm);
			args.add("-r");
			args.add(rowTerm);
		}
		return args;
	}
	/**
	 * Reads the conf file relative to the working directory, unlike init, which uses AIM_ROOT.
	 * MySQL and PostgreSQL load the configured driver, and any other type loads the jTDS driver.
	 * Returns null when no connection could be opened.
	 */
	public Connection createConnection()
	{
		Connection dbCon=null;
		try
		{
			DBParamsParser dbParser=DBParamsParser.getInstance(new File("."+File.separator+"conf"+File.separator+"database_params.conf"));
			String dbType=dbParser.getDatabaseName();
			if(dbType.equalsIgnoreCase("MySQL") || dbType.equalsIgnoreCase("POSTGRESQL")) {
				Class.forName(dbParser.getDriverName());
			} else {
	    	    Class.forName("net.sourceforge.jtds.jdbc.Driver");
	    	}
			dbCon=DriverManager.getConnection(dbParser.getURL(), dbParser.getUserName(), dbParser.getPassword());
			dbCon.setAutoCommit(true);
					}
		catch(Exception e)
		{
			e.printStackTrace();
			try
			{
				if(dbCon!=null)
					dbCon.close();
			}
				catch(SQLException sqe)
			{
				sqe.printStackTrace();
			}
		}
		return dbCon;
	}
    /**
     * Arguments are fileName, tableName and optionally fieldTerm and rowTerm. If either optional
     * one is missing, both fall back to the defaults. Missing required arguments print the usage
     * text.
     */
    public static void main(String arr[])
    {
	try
	{
		String fileName=arr[0];
		String tableName=arr[1];
		String fieldTerm=null;
                                isStandAloneDump = true;
		String rowTerm;
		try
		{
			fieldTerm=arr[2];
			rowTerm=arr[3];
		}
		catch(ArrayIndexOutOfBoundsException x)
		{
			fieldTerm=COLUMN_SEPERATOR;
			rowTerm=ROW_SEPERATOR;
		}
		new DBDumpUtil().loadDataFromFile(fileName,tableName,fieldTerm,rowTerm,null,"sqlerr.txt");
	}
	catch(Exception x)
	{
		System.out.println("Exception :: "+x.getMessage());
		System.out.println("usage ==>DBDump.bat fileName tableName fieldTerminator<OPTIONAL> rowTerminator<OPTIONAL>");
		System.out.println("Example ==>DBDump.bat state"+"\\"+"discovery"+"\\"+"ManagedObject_1234.dat ManagedObject $opm$ 0x0A");
	}
    }
}
