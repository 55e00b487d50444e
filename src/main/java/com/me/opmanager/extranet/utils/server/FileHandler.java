package com.me.opmanager.extranet.utils.server;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * The one door to state files. A handler wraps one path, a local file or, for an "smb:" path, a
 * file on an SMB share, through SharedFileImpl.
 *
 * The state folder is the STATE_FOLDER_PATH parameter when the server uses it (a shared state
 * folder: type 1, or 2 when it is an smb: path), otherwise rootDir/state (standard: type 3). The
 * SMB user, password and domain are the parameters STATE_FOLDER_USERNAME, STATE_FOLDER_PASSWORD
 * and STATE_FOLDER_DOMAIN; STATE_FOLDER_TIMEOUT is the wait in minutes before a share is taken as
 * disconnected (2 by default).
 */
public class FileHandler
{
    private static final String SMB_PREFIX = "smb:";
    private static final int DEFAULT_TIMEOUT_MINUTES = 2;

    /**
     * Set by initializerForStaticBlock when the shared state folder cannot be read.
     */
    private static volatile boolean networkShareDisconnected = false;

    private final SharedFileImpl sharedFile = new SharedFileImpl();

    /**
     * Wraps the path, as an SmbFile when it starts with "smb:", otherwise as a local File.
     *
     * @throws IllegalArgumentException for a malformed smb: path
     */
    public FileHandler(String path)
    {
        if (path.startsWith(SMB_PREFIX))
        {
            String url = NmsWrapperUtil.smbFileFormat(path);
            try
            {
                sharedFile.smbFile = createSmbFile(url);
            }
            catch (MalformedURLException e)
            {
                throw new IllegalArgumentException("Invalid SMB path " + url, e);
            }
        }
        else
        {
            sharedFile.getSharedFileInstance(path);
        }
    }

    /**
     * Returns the state folder path, a separator and rel.
     */
    public static String getFilePath(String rel)
    {
        String stateFolder = NmsWrapperUtil.getStateFolderPath();
        if (stateFolder.endsWith("/") || stateFolder.endsWith("\\"))
        {
            return stateFolder + rel;
        }
        return stateFolder + File.separator + rel;
    }

    /**
     * 1 for a shared state folder, 2 for one on an SMB share, 3 for the standard local one.
     */
    public static int getFileStorageType()
    {
        String shared = getSharedStateFolder();
        if (shared == null)
        {
            return SharedFileIfc.STANDARD_STATE_FOLDER;
        }
        return shared.startsWith(SMB_PREFIX) ? SharedFileIfc.SMB_SHARED_STATE_FOLDER : SharedFileIfc.SHARED_STATE_FOLDER;
    }

    /**
     * The storage type of the state folder (see getFileStorageType) when path lies in a shared
     * state folder, else 3 (standard).
     */
    public int getSharedFileType(String path)
    {
        String shared = getSharedStateFolder();
        if (shared == null)
        {
            return SharedFileIfc.STANDARD_STATE_FOLDER;
        }
        String dir = NmsWrapperUtil.smbFileFormatForDirectory(path);
        if (!dir.startsWith(NmsWrapperUtil.smbFileFormatForDirectory(shared)))
        {
            return SharedFileIfc.STANDARD_STATE_FOLDER;
        }
        return getFileStorageType();
    }

    public static boolean isNetworkShareDisconnected()
    {
        return networkShareDisconnected;
    }

    /**
     * Reads the shared folder settings and, for a shared state folder, records whether it can be
     * read (isNetworkShareDisconnected).
     */
    public static void initializerForStaticBlock(int serverRole)
    {
        SharedFileImpl.initializeBlock();
        String shared = getSharedStateFolder();
        if (shared == null)
        {
            networkShareDisconnected = false;
            return;
        }
        boolean reachable;
        try
        {
            reachable = new FileHandler(NmsWrapperUtil.smbFileFormatForDirectory(shared)).sharedFile.canRead();
        }
        catch (Exception e)
        {
            reachable = false;
        }
        networkShareDisconnected = !reachable;
        DistributedLogManager.DISTOUT.log("FileHandler : state folder " + shared + " of server role " + serverRole
                + (reachable ? " is reachable" : " is disconnected, buffers use the local state folder"), 2);
    }

    /**
     * Maps a folder of the shared state folder to the same place under rootDir/state, and makes
     * that folder. A folder outside the shared state folder is returned unchanged.
     */
    public static String getLocalStateFolderUrl(String dir)
    {
        String shared = getSharedStateFolder();
        String dirName = NmsWrapperUtil.smbFileFormatForDirectory(dir);
        if (shared == null)
        {
            return dirName;
        }
        String sharedDir = NmsWrapperUtil.smbFileFormatForDirectory(shared);
        if (!dirName.startsWith(sharedDir))
        {
            return dirName;
        }
        String localDir = NmsWrapperUtil.smbFileFormatForDirectory(PureUtils.rootDir + "state") + dirName.substring(sharedDir.length());
        new File(localDir).mkdirs();
        return localDir;
    }

    /**
     * Returns "url" (the shared state folder) and, when set, "username", "password" and "domain";
     * an empty map when the state folder is not shared.
     */
    public static Map<String, String> getSharedCredentials()
    {
        Map<String, String> credentials = new HashMap<String, String>();
        String shared = getSharedStateFolder();
        if (shared != null)
        {
            credentials.put("url", shared);
            putParameter(credentials, "username", "STATE_FOLDER_USERNAME");
            putParameter(credentials, "password", "STATE_FOLDER_PASSWORD");
            putParameter(credentials, "domain", "STATE_FOLDER_DOMAIN");
        }
        return credentials;
    }

    /**
     * Minutes to wait before a share that cannot be read is taken as disconnected.
     */
    public static int getTimeoutPeriod()
    {
        String value = NmsUtil.getParameter("STATE_FOLDER_TIMEOUT");
        if (value != null)
        {
            try
            {
                return Integer.parseInt(value.trim());
            }
            catch (NumberFormatException e)
            {
                DistributedLogManager.DISTERR.log("FileHandler : invalid STATE_FOLDER_TIMEOUT " + value, 2);
            }
        }
        return DEFAULT_TIMEOUT_MINUTES;
    }

    public boolean exists()
    {
        try
        {
            return sharedFile.exists();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public boolean delete()
    {
        try
        {
            return sharedFile.delete();
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.log("FileHandler : unable to delete " + sharedFile.getPath() + " : " + e, 2);
            return false;
        }
    }

    public void createNewFile() throws Exception
    {
        sharedFile.createNewFile();
    }

    public boolean mkdirs() throws Exception
    {
        return sharedFile.mkdirs();
    }

    public boolean isDirectory() throws Exception
    {
        return sharedFile.isDirectory();
    }

    public boolean isFile() throws Exception
    {
        return sharedFile.isFile();
    }

    public String[] list() throws Exception
    {
        return sharedFile.list();
    }

    /**
     * The entries as java.io.File or jcifs.smb.SmbFile; null when the folder cannot be listed.
     */
    public Object[] listFiles()
    {
        try
        {
            return sharedFile.listFiles();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * dest is a File for a local handler and an SmbFile for an SMB one (see getFile).
     */
    public void renameTo(Object dest)
    {
        try
        {
            sharedFile.renameTo(dest);
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.log("FileHandler : unable to rename " + sharedFile.getPath() + " : " + e, 2);
        }
    }

    /**
     * The wrapped java.io.File or jcifs.smb.SmbFile.
     */
    public Object getFile()
    {
        return sharedFile.getFile();
    }

    public InputStream getInputStream() throws IOException
    {
        if (sharedFile.smbFile != null)
        {
            return sharedFile.smbFile.getInputStream();
        }
        return sharedFile.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        if (sharedFile.smbFile != null)
        {
            return sharedFile.smbFile.getOutputStream();
        }
        return sharedFile.getOutputStream();
    }

    public long length()
    {
        return sharedFile.getLength();
    }

    public String getAbsolutePath()
    {
        if (sharedFile.smbFile != null)
        {
            return sharedFile.smbFile.getPath();
        }
        return sharedFile.getAbsolutePath();
    }

    public String getName()
    {
        return sharedFile.getName();
    }

    /**
     * The state folder when it comes from STATE_FOLDER_PATH, else null (the standard folder).
     */
    private static String getSharedStateFolder()
    {
        String param = NmsUtil.getParameter("STATE_FOLDER_PATH");
        if (param == null || !param.equals(NmsWrapperUtil.getStateFolderPath()))
        {
            return null;
        }
        return param;
    }

    private static void putParameter(Map<String, String> map, String key, String parameter)
    {
        String value = NmsUtil.getParameter(parameter);
        if (value != null)
        {
            map.put(key, value);
        }
    }

    private static SmbFile createSmbFile(String url) throws MalformedURLException
    {
        Map<String, String> credentials = getSharedCredentials();
        String user = credentials.get("username");
        if (user == null)
        {
            return new SmbFile(url);
        }
        return new SmbFile(url, new NtlmPasswordAuthentication(credentials.get("domain"), user, credentials.get("password")));
    }
}
