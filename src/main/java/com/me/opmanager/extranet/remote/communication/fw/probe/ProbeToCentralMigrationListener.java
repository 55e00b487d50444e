/*
 * Backs up a list of database tables into per-table CSV files, zips them, and posts the archive to
 * the central server over HTTP. setRequest runs the flow in order: it builds a folder name from
 * the region ID, then getProbeBackupData dumps each table, createZipFile packs the folder into the
 * migration directory, deleteBackupFolder removes the raw CSVs, and sendZipToCentral uploads the
 * zip. The single instance registers for notifications under the same module ID that getModuleID
 * returns. shutDown deregisters it and clears the instance.
 */
package com.me.opmanager.extranet.remote.communication.fw.probe;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.ProxyServerAuthenticator;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.PureUtils;
import com.manageengine.opmanager.server.util.OpManagerLicenseUtil;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.ModuleListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * All data will be backup in probe side while migrating the 
 * probe to central ,based on the <tableName>,
 * the entire data will be stored in csv format 
 */

public class ProbeToCentralMigrationListener implements ModuleListener {
  
  /**
   * Lazily created singleton. shutDown resets it to null, so the next getInstance builds a fresh
   * instance, which registers again.
   */
  private static ProbeToCentralMigrationListener handle = null;
  static String rootDir = PureUtils.rootDir;
  static char seperator = File.separatorChar;
  /**
   * Holds the zip archives. sendZipToCentral rebuilds this same path using File.separator.
   */
  static String migrateRootDir = rootDir+"migration"+seperator;
  /**
   * 2*1024*1024 = 2,097,152 bytes, the largest read buffer zipFile allocates.
   */
  static int two_mb_in_bytes = 2*1024*1024; 

  // Singleton Class ProbeToCentralMigrationListener
  public static synchronized ProbeToCentralMigrationListener getInstance() {
    if (handle == null) {
      handle = new ProbeToCentralMigrationListener();
    }
    return (handle);
  }

  /**
   * Registration happens here, so it runs only when getInstance creates a new instance. If
   * registration fails, the error is logged and the instance is still returned.
   */
  private ProbeToCentralMigrationListener () {
    try
    {
      if(NmsUtil.getServerRole() == 2)//We need to register only for Regional Server
      {
        NOCServerCommAPI.getInstance().registerForNotification(1111, this);      
      }
      
    }
    catch(Exception exp)
    {
      OpManagerLogger.printErr(1 ,"[migration.exception]  Error occured on register probe notification  : 1111",exp);
    }
  }

  /**
   * The user properties must hold "tableNames" as a comma-separated list. If the key is absent,
   * the split fails and control ends in the catch below, which logs the error and skips the
   * remaining steps.
   */
  public void setRequest(final DataObject dataObject) {
    if (dataObject == null) {
      OpManagerLogger.printErr(1 ,"[migration.exception]  Migration Listener cant set request, because dataobject is null  : "+dataObject, null);
      return;
    }
    String folderName=null;
    try {
      Properties props = dataObject.getUserProperties();
      String tablesStr=(String)props.get("tableNames");
      
       // For example, region ID 5 gives "5_ConfigData_Backup". The same name is used for the
       // backup folder under rootDir, for the zip file, and for the zipFileName query parameter.
       folderName=(new StringBuilder(dataObject.getRegionID())).append("_").append("ConfigData_Backup").toString();
      
      // The zip must be built before the folder is deleted, and the upload reads the zip from the
      // migration directory. If the backup throws, it has already removed the folder and the later
      // steps are skipped.
      getProbeBackupData(folderName,tablesStr.split(","));
      createZipFile(folderName);
      deleteBackupFolder(rootDir+folderName);
      sendZipToCentral(folderName);
     }
    catch (Exception e) {
      OpManagerLogger.printErr(1 ,"[migration.exception]  Error occured for setting object in the migration listener  : "+folderName ,e);
    }
  }

  /**
   * The PostgreSQL path lets the database write the CSV itself through COPY, so the file lands on
   * the database host's file system.
   */
  private void backupDataFromPGSQL(final Statement stmt,final String tableName,final String fileName) throws Exception
  {
    final String qry = getPgSqlCopyCommand();
    String execQry=null;
    try
    {
      execQry=MessageFormat.format(qry,new Object[] {tableName, fileName});
      stmt.execute(execQry);
    }
    catch(Exception ex)
    {
     OpManagerLogger.printErr(1 ,"[migration.exception]  Error occured for migration probe backup data from PGSQL  : "+execQry ,ex);
     throw ex;
    }
  }

  private static String getPgSqlCopyCommand()
  {
    // In a MessageFormat pattern, doubled quotes become literal quotes. Table Foo and file
    // /x/1_Foo.csv yield COPY Foo TO '/x/1_Foo.csv' DELIMITER ',';
    return "COPY {0} TO ''{1}'' DELIMITER '','';";
  }

  /**
   * Writes each row as comma-separated columns in UTF-8. Nulls are written as \N, and each row
   * ends with CRLF, </EOR>, CRLF.
   */
  private void backupDataFromMSSQL(final Statement stmt,final String tableName,final String selQry, final File file) throws Exception
  {
    ResultSet rs  =null;
    BufferedOutputStream bw = null;
    StringBuilder sb= new StringBuilder(500);
    try
    {
      bw=new BufferedOutputStream(new FileOutputStream(file));
      String val = null;
      rs = stmt.executeQuery(selQry);
      // An empty result leaves a zero-byte file, and the finally block still closes both streams.
      if(!rs.isBeforeFirst())
      {
        return;
      }
      final ResultSetMetaData rsmd = rs.getMetaData();
      final int size = rsmd.getColumnCount();
      int rowCount=0;
      while(rs.next())
      {
        for( int i = 1; i <= size; i++ )
        {
          if((val = rs.getString(i))!=null)
          {
            final int colType = rsmd.getColumnType(i);
            if(colType == Types.INTEGER || colType == Types.NUMERIC || colType == Types.BIGINT || colType == Types.FLOAT)
            {
              sb.append(val);
            }
            else if(colType == Types.VARCHAR || colType == Types.CHAR || colType == Types.LONGVARCHAR || colType == Types.CLOB)
            {
              // Backslashes are doubled only in character columns, which keeps a literal \N value
              // distinct from the null marker.
              sb.append(val.replace("\\", "\\\\"));
            }
            else
            {
              sb.append(val);
            }
          }
          else
          {
            sb.append("\\N");
          }
          if(i < size)
          {
            sb.append(",");
          }
        }
        sb.append("\r\n</EOR>\r\n");
        // Because of the post-increment, the check sees 0 on the first row and 50 on the 51st. The
        // buffer is therefore written every 51 rows, and rowCount then restarts at 0.
        if(rowCount++ == 50)
        {
          bw.write(sb.toString().getBytes("UTF-8"));
          sb.setLength(0);
          rowCount=0; // reset
          bw.flush();
        }
      }
      // Writes whatever rows remain after the last 51-row batch.
      bw.write(sb.toString().getBytes("UTF-8"));
      bw.flush();
    }
    catch(Exception ex)
    {
      OpManagerLogger.printErr(1 ,"[migration.exception]  Error occured for migration probe backup data from MSSQL  : "+sb.toString() ,ex);
      throw ex;
    }
    finally
    {
      if(rs != null)
      {
        rs.close();
      }
      if(bw != null)
      {
        bw.close();
      }
     
    }
  }

  /**
   * Files are numbered from 1 in list order, so tables "A,B" produce 1_A.csv and 2_B.csv. If the
   * database name is neither POSTGRESQL nor MSSQL, no file is written. On any failure the folder
   * is removed and the exception is rethrown. The statement is always closed in the finally block.
   */
  private void getProbeBackupData(final String folderName,final String [] tableNames) throws Exception
  {
    Statement stmt =null;
    String qry = null ; String fileName =null;int i=1;
    try
    {
      if(tableNames==null)
      {
        OpManagerLogger.printLog(1 ,"[migration.info] No Table Names , Please check the MigrationTablesList.txt File , then only get the probe back up data");
        return;
      }
     
      final String dirName = rootDir+folderName+File.separatorChar;
      final File destDir = new File(dirName);
      if(!destDir.exists())
      {
        destDir.mkdirs();
      }
      NmsUtil.relapi.getConnectionPool();
      Connection con = ConnectionPool.getInstance().getConnection();
      stmt=con.createStatement();
      for(String tableName : tableNames)
      {
        // The post-increment uses the current number, then advances it for the next table.
        fileName=dirName+i+++"_"+tableName+".csv";   
        if(PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) //No I18N
        {
          backupDataFromPGSQL(stmt,tableName,fileName);
        }
        else if(PureServerUtils.getDatabaseName().equalsIgnoreCase("MSSQL")) //No I18N
        {
          final File csvFile = new File(fileName);
          csvFile.createNewFile();
          qry="SELECT * FROM "+tableName;
          backupDataFromMSSQL(stmt,tableName,qry,csvFile);
        }
       }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      deleteBackupFolder(rootDir+folderName);
      throw ex;
    }
    finally
    {
      OpManagerLicenseUtil.getInstance().closeResultSetAndStmt(stmt, null);
    }
  }

  /**
   * mkdir creates only one level, so rootDir must already exist. Zip errors are printed, not
   * rethrown, so setRequest still goes on to delete the folder and upload.
   */
  private void createZipFile(final String folderName)
  {
    ZipOutputStream zos = null;

    File file=new File(migrateRootDir);
    if(!file.exists())
    {
      file.mkdir();
    }

    final String zipFileName = migrateRootDir+folderName+".zip";

    try
    {

      zos = new ZipOutputStream(new FileOutputStream(zipFileName));
      zipDirectory(folderName,zos);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if(zos != null)
      {
        try
        {
          zos.close();
        }
        catch(Exception ex)
        {
          OpManagerLogger.printErr(1 ,"[migration.exception]  Exception for creating zip file  : "+zipFileName ,ex );       
        }
      }
    }
  }

  boolean zipDirectory(final String srcDir, final ZipOutputStream zos)
  {
    return zipDirectory(srcDir,zos,srcDir);
  }

  /**
   * Each entry name is destDir plus the file's relative path, and the recursion extends the prefix
   * by each subdirectory name. A failed zipFile call on a single file is ignored. False is
   * returned only if src is not a directory or an exception escapes.
   */
  boolean zipDirectory(final String srcDir, final ZipOutputStream zos, final String destDir)
  {
    try
    {
      File src = new File(srcDir);
      if(!src.exists() || !src.isDirectory() )
      {
        return false;
      }

      File dirFiles[] = src.listFiles();
      File f = null;
      for(int i = 0; i < dirFiles.length; i++)
      {
        f = dirFiles[i];
        if(f.isDirectory())
        {
          zipDirectory(f.getPath(),zos, destDir+File.separatorChar+f.getName());
        }
        else
        {
          zipFile(f.getPath(),zos, destDir+File.separatorChar+f.getName());
        }
      }
      return true;
    }
    catch(Exception ex)
    {
      return false;
    }
  }

  boolean zipFile(final String srcFile, final ZipOutputStream zos)
  {
    return (zipFile(srcFile,zos,srcFile));
  }

  boolean zipFile(final String srcFile, final ZipOutputStream zos, String destFile)
  {
    BufferedInputStream bis = null;
    FileInputStream fis  = null;
    try
    {
      if(srcFile == null || zos == null || destFile == null)
      {
        return false;
      }

      File src = new File(srcFile);
      if(!src.exists() || !src.isFile() )
      {
        return false;
      }
      // ZIP entry names use forward slashes, so Windows separators are converted.
      if(File.separatorChar != '/' )
      {
        destFile = destFile.replace('\\','/');
      }

      // An empty file gets a 10-byte buffer. A file up to 2 MB gets a buffer of exactly its
      // length, and a larger file gets 2 MB. For example, a 500,000-byte file is copied in a
      // single read.
      final long length = src.length();
      long bufSize = two_mb_in_bytes;
      if(length == 0)
      {
        bufSize=10;
      }
      else if(length <= two_mb_in_bytes)
      {
        bufSize=length;
      }
      final int buffer = (int) bufSize;
      final byte data[] = new byte[buffer];
      int len;
      bis = new BufferedInputStream(fis = new FileInputStream(src), buffer);
      zos.putNextEntry(new ZipEntry(destFile));
      len = 0;
      // The loop ends when read returns -1 at end of file.
      while((len = bis.read(data, 0, buffer)) > 0)
      {
        zos.write(data,0,len);
      }
      zos.closeEntry();
    }
    catch(Exception ex)
    {
      return false;
    }
    finally
    {
      try
      {
        if (bis != null) bis.close();
        if (fis != null) fis.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return true;
  }

  /**
   * A missing directory is only logged, and any failure is printed rather than thrown, so callers
   * continue.
   */
  void deleteBackupFolder(String folderPath) 
  {
    File directory = new File(folderPath); 
    try
    {
      if (!directory.exists()) 
      {
        OpManagerLogger.printLog(4 ,"[migration.info] Directory does not exist for delete backup folder "+directory);
         
      }
      else
      {
        try
        {
          delete(directory);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Deletes depth-first. A directory is removed only once its listing is empty, and the results of
   * File.delete are not checked.
   */
  void delete(final File file)throws IOException
  {
    if(file.isDirectory())
    {
      if(file.list().length == 0)
      {
        file.delete();
      }
      else
      {
        String files[] = file.list();
        for (String temp : files)
        {
          final File fileDelete = new File(file, temp);
          delete(fileDelete);

        }
        if(file.list().length == 0)
        {
          file.delete();
        }
      }
    } 
    else
    {
      file.delete();
    }
  }

  void sendZipToCentral(final String zipFileName)
  {
    String centralServer=null;
    String centralProtocol=null;
    String centralPort=null;
    NOCServerCommAPI commAPI = NOCServerCommAPI.getInstance();
    HttpURLConnection conn = null; 
    BufferedOutputStream bos = null;
    FileInputStream fis = null;
    try
    {
      centralServer = commAPI.getNOCServerName();
      centralPort=Integer.toString(commAPI.getNOCServerPort());
      centralProtocol= commAPI.getNOCProtocol();
      final String params = "?operation=downloadFileFromProbe&zipFileName="+zipFileName;
      // Installs the proxy authenticator as the JVM-wide default before the connection opens.
      Authenticator.setDefault(ProxyServerAuthenticator.getAuthenticator());
      String url=new StringBuilder(centralProtocol).append("://").append(centralServer).append(":").append(centralPort).append("/servlet/MigrateCentralData").append(params).toString();
      final URL migrateUrl = new URL (url);
      OpManagerLogger.printLog(4 ,"[migration.info] Successfully get the probes backup data and ready to send Central "+url);
      if (centralProtocol.equals("http"))
      {
        conn =(HttpURLConnection) migrateUrl.openConnection();
      }
      else
      {
        conn =(HttpURLConnection) migrateUrl.openConnection();
      }
      conn.setDoOutput(true);
      conn.setDoInput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/zip");
      String filePath=rootDir+"migration"+File.separator+zipFileName+".zip";
      bos=new BufferedOutputStream(conn.getOutputStream());
      fis=new FileInputStream(new File(filePath));
      byte b[] = new byte[fis.available()];
      int i  = 0;
      while((i  = fis.read(b)) != -1)	
      {
        bos.write(b, 0, i);
      }
      bos.flush();
      bos.close();
      // Requesting the response completes the exchange. An error status makes getInputStream
      // throw, and the catch below prints that exception.
      final InputStream in = conn.getInputStream();
      in.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
      
    }
    finally
    {
      try
      {
        if(fis!=null){
          fis.close();
        }
        if(bos!=null){
          bos.close();
        }
        if(conn!=null){
          conn.disconnect();
        }

      }
      catch(Exception exp)
      {
        OpManagerLogger.printErr(1 ,"[migration.exception]  Error occured for sending file to central : ", exp);
      }
    }
  }


  /**
   * Matches the ID used to register in the constructor and deregister in shutDown.
   */
  public int getModuleID() {
    return 1111;
  }

  class HostVerifier implements HostnameVerifier {
    @Override
    public boolean verify(final String strHostName, final SSLSession sslSession) {
      return true;
    }
  }

  @Override
  public void shutDown() {  
    // Deregisters and clears the singleton, so a later getInstance creates and registers a new
    // listener.
    NOCServerCommAPI.getInstance().deRegister(1111);
    handle=null;      
  }
  
}
