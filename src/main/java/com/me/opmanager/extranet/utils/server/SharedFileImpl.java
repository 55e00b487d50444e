/*
 * Wraps either a java.io.File or a jcifs SmbFile behind SharedFileIfc. Each operation checks file
 * first and falls back to smbFile when file is null, so one of the two must be set before use;
 * getSharedFileInstance sets file from a path. A static setup step reads the share url from
 * FileHandler's credentials. checkNetworkConnectivity probes that location and waits out a
 * configured timeout before giving up.
 */
package com.me.opmanager.extranet.utils.server;

import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SharedFileImpl implements SharedFileIfc {

    /**
     * Local target; when it is null, the delegating methods use smbFile.
     */
    File file = null;
    SmbFile smbFile = null;
    private static String url = null;

    /**
     * Keeps the credentials' url only when the map has entries; an exception is printed and leaves
     * url unchanged.
     */
    public static void initializeBlock() {
        try {
            Map<String, String> credentials = FileHandler.getSharedCredentials();
            if(credentials.size() > 0) {
                url = credentials.get("url");
            }
			
        }
        catch(Exception e) {
            e.printStackTrace();			 
        }
    }

    /**
     * Replaces the wrapped local file on each call and returns it; an exception, such as one from
     * a null name, yields null.
     */
    public File getSharedFileInstance(String fileName) {
        try {
            file = new File(fileName);
            return file;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Treats the credentials' url as a path, and a readable path means connected. Otherwise,
     * unless FileHandler already reports the share as disconnected, it sleeps for the timeout
     * period in minutes (2 becomes 120000 ms) and then returns whether the path has become
     * readable. An interrupt restores the thread's interrupt flag and goes straight to that
     * recheck. Any other exception, such as a missing url, is logged and gives false.
     */
    public boolean checkNetworkConnectivity() {
        try {
            File stateFolder = new File(FileHandler.getSharedCredentials().get("url"));
            if (stateFolder.canRead()) {
                return true;
            } else {
                if (FileHandler.isNetworkShareDisconnected()) {
                    return false;
                }
                try {
                    Thread.sleep(FileHandler.getTimeoutPeriod() * 60 * 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    DistributedLogManager.DISTOUT.log("SharedFileImpl : Network share disconnected, so state folder reset to local ", 3);
                }
                if (!(stateFolder.canRead())) {
					return false;
                }
                return true;
            }
        } catch (Exception ex) {
			DistributedLogManager.DISTOUT.log("[SharedFileImpl] : Network share disconnected, so state folder reset to local ", 3);
            return false;
        }
    }

    /**
     * Reports SHARED_STATE_FOLDER whichever file type is wrapped.
     */
    public int getSharedFileType() {
        return SharedFileIfc.SHARED_STATE_FOLDER;
    }

    public boolean canRead() throws Exception {
        return (file != null ? file.canRead() : smbFile.canRead());
    }

    public boolean canWrite() throws Exception {
        return (file != null ? file.canWrite() : smbFile.canWrite());
    }

    public boolean exists() throws Exception {
        return (file != null ? file.exists() : smbFile.exists());
    }

    public void createNewFile() throws Exception {
        if (file != null) {
            file.createNewFile();
        } else {
            smbFile.createNewFile();
        }
    }

    /**
     * SmbFile's delete returns nothing and signals failure by throwing, so the SMB branch returns
     * true once the call completes. mkdir and mkdirs follow the same rule.
     */
    public boolean delete() throws Exception {
        if (file != null) {
            return file.delete();
        }
        smbFile.delete();
        return true;
    }

    /**
     * Returns null when the path cannot be resolved; an IOException is printed, but a
     * SecurityException is not.
     */
    public String getCanonicalPath() {
        try {
            return (file != null ? file.getCanonicalPath() : smbFile.getCanonicalPath());
        }
        catch(SecurityException e) {

        }
        catch(IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * SMB names get a trailing slash appended here; local names are returned as File gives them.
     */
    public String getName() {
        try {
            return (file != null ? file.getName() : smbFile.getName() + "/");
        }
        catch(SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any failure gives 0, which cannot be told apart from an empty file.
     */
    public long getLength() {
        try {
            return (file != null ? file.length() : smbFile.length());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Uses the local file only; this method and both stream methods have no SMB branch.
     */
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    public String getPath() {
        return (file !=null ? file.getPath() : smbFile.getPath());
    }

    public boolean mkdir() throws Exception {
        if (file != null) {
            return file.mkdir();
        }
        smbFile.mkdir();
        return true;
    }

    public boolean mkdirs() throws Exception {
        if (file != null) {
            return file.mkdirs();
        }
        smbFile.mkdirs();
        return true;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    /**
     * Any failure is rethrown as SmbException with code 2, so local errors reach callers in the
     * same exception type as share errors; isFile and list do the same.
     */
    public boolean isDirectory() throws SmbException {
        try {
            return (file != null ? file.isDirectory() : smbFile.isDirectory());
        }
        catch (Exception e) {
            throw new SmbException(2, false);
        }
    }

    public boolean isFile() throws SmbException {
        try {
            return (file != null ? file.isFile() : smbFile.isFile());
        }
        catch (Exception e) {
            throw new SmbException(2, false);
        }
    }

    public String[] list() throws SmbException {
        try {
            return (file != null ? file.list() : smbFile.list());
        }
        catch(Exception e) {
            throw new SmbException(2,false);
        }
    }

    /**
     * Unlike list, failures here are not wrapped. The array holds File or SmbFile objects,
     * depending on which one is set.
     */
    public Object[] listFiles() throws SmbException {
        return (file != null ? file.listFiles() : smbFile.listFiles());
    }

    /**
     * A failed rename throws SmbException with code 2 for a local file; SMB failures are printed
     * and thrown. dest must match the wrapped kind.
     */
    public void renameTo(Object dest) throws SmbException {
        if (file !=null) {
            if (!file.renameTo((File)dest)) {
                throw new SmbException(2, false);
            }
        }
        else {
            try {
                smbFile.renameTo((SmbFile)dest);
            }
            catch(Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    public URL toURL() throws MalformedURLException {
        return (file != null ? file.toURL() : smbFile.toURL());
    }

    /**
     * Exposes whichever object is set, so callers can cast it to the concrete type, for example to
     * build a renameTo destination.
     */
    public Object getFile() {
        return (file != null ? file : smbFile);
    }
}
