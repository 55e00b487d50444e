/*
 * Declares a file abstraction whose operations mirror java.io.File, plus streams, a connectivity
 * check and getFile for reaching the wrapped object. Callers can thus handle a local path or a
 * network share through one type. The int constants tag the kind of state folder.
 */
package com.me.opmanager.extranet.utils.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public interface SharedFileIfc {
    /**
     * Folder kind codes. SharedFileImpl reports SHARED_STATE_FOLDER.
     */
    public static final int SHARED_STATE_FOLDER=1;
    public static final int SMB_SHARED_STATE_FOLDER=2;
    public static final int STANDARD_STATE_FOLDER=3;
    public boolean canRead() throws Exception;

    public boolean canWrite() throws Exception;

    public boolean exists() throws Exception;

    public void createNewFile() throws Exception;

    public boolean delete() throws Exception;

    public boolean equals(Object obj);
    public int hashCode();

    public String getCanonicalPath();
    public String getAbsolutePath();
    public String getPath();
    public long getLength();
    public boolean mkdir() throws Exception;

    public boolean mkdirs() throws Exception;
    public InputStream getInputStream() throws Exception;
    public OutputStream getOutputStream() throws IOException;

    public boolean isDirectory() throws Exception;

    public boolean isFile() throws Exception;

    public String[] list() throws Exception;

    /**
     * Returns the wrapped file class's own array type, so each element needs a cast.
     */
    public Object[] listFiles() throws Exception;

    /**
     * dest is typed Object so that each implementation can accept its own file class.
     */
    public void renameTo(Object dest) throws Exception;
    
    public String toString();

    public URL toURL() throws MalformedURLException;
    
    public boolean checkNetworkConnectivity();
    
    public String getName();
    
    public Object getFile();
}
