package com.me.opmanager.extranet.utils.server;

import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Saves and loads a Vector in a state file by Java serialization.
 */
public class FileUtil
{
    /**
     * Writes the Vector to the file, replacing it. Returns false, after logging, when it fails.
     */
    public static boolean saveToFile(Vector data, FileHandler file)
    {
        try (OutputStream out = file.getOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(out))
        {
            oos.writeObject(data);
            oos.flush();
            return true;
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.log("FileUtil : unable to save " + file.getName() + " : " + e, 2);
            return false;
        }
    }

    /**
     * Reads the Vector saved in the file; null, after logging, when it cannot be read.
     */
    public static Vector loadFromFile(FileHandler file)
    {
        try (InputStream in = file.getInputStream(); ObjectInputStream ois = new ObjectInputStream(in))
        {
            return (Vector) ois.readObject();
        }
        catch (Exception e)
        {
            DistributedLogManager.DISTERR.log("FileUtil : unable to load " + file.getName() + " : " + e, 2);
            return null;
        }
    }

    /**
     * Whether path resolves (as a canonical path) to a place inside folder; false when either
     * cannot be resolved.
     */
    public static boolean isInFolder(String folder, String path)
    {
        try
        {
            return new File(path).getCanonicalPath().startsWith(new File(folder).getCanonicalPath() + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
