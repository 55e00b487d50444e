package com.me.opmanager.extranet.utils.server.buffer;

import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.extranet.utils.server.SharedFileIfc;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This class stores Objects in a file and read when needed. It follows
 * "First IN First Out Algorithm". The objects are read from and written to the
 * files "BUF#.dmp" where # = 0,1,2.. once the in-memory Vector is filled.
 */
public class NormalBuffer extends Buffer
{

	/**
	 * inQ takes new objects and outQ is drained by get(). FIFO order holds because outQ is older
	 * than every BUF file, and the files are older than inQ.
	 */
	private Vector inQ;
	private Vector outQ;
	private int qSize;
	/**
	 * Files BUF<n>.dmp exist for n from dataFilesStartCount (next to read) up to dataFilesEndCount
	 * (next to write), end exclusive. Equal counts mean no pending files.
	 */
	private int dataFilesStartCount = 0;
	private int dataFilesEndCount = 0;
	private String fileName;
	private File directory;
	/**
	 * Set only by close() and never cleared. While set, add returns false, get returns null and
	 * isEmpty reports true.
	 */
	private boolean freezeQ = false;
	/**
	 * Constructs default Buffer <br>
	 * <b>Usage</b> Used by the Buffer Factory
	 *
	 * @param bufferDir the buffer directory where the files will be stored
	 * @param qSize the number that will determine the maximum number of entries kept in the RAM
	 */
	protected NormalBuffer(String bufferDir, int qSize)
	{
		// A non-positive qSize falls back to 50 entries kept in memory.
		if (qSize > 0)
		{
			this.qSize = qSize;
		}
		else
		{
			this.qSize = 50;
		}
		inQ = new Vector<String>(this.qSize);
		directory = new File(bufferDir);

		FileHandler fHandle = new FileHandler(bufferDir);
		try
		{
			if (!fHandle.isDirectory())
			{
				fHandle.mkdirs();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (!fHandle.exists())
		{
			throw new IllegalArgumentException("Buffer Directory does not exist " + bufferDir);
		}
		// The prefix must be set before resetFileCounts, which matches directory entries against
		// it. That call may also move directory to the local state folder, so it must run before
		// getMemFile.
		fileName = "BUF";
		resetFileCounts();

		// load the outQ from a saved file
		File memFile = getMemFile();
		FileHandler memHandle = new FileHandler(NmsWrapperUtil.smbFileFormat(memFile.toString()));
		// MEMORY.dmp holds the outQ saved by close(). It is deleted once loaded, so it is restored
		// at most once.
		if (memHandle.exists())
		{
			outQ = loadFromFile(memFile);
		}

		// If there is no memory file or it is unreadable, fall back to the oldest BUF files. Each
		// file tried is deleted whether or not it loads.
		while (outQ == null && dataFilesEndCount > dataFilesStartCount)
		{
			outQ = loadFromFile(getNextReadFile());
		}

		if (outQ == null)
		{
			outQ = new Vector<String>(this.qSize);
		}
	}

	/**
	 * Appends the specified element to the end of this buffer. <br>
	 * <b>Usage</b> call this method to add a object to Buffer
	 *
	 * @param obj The Object to be added to the buffer
	 * @return boolean indicates succesfull adding to file
	 */
	@Override
	public synchronized boolean add(final Object obj)
	{
		if (freezeQ)
		{
			return false;
		}
		// When inQ is full, the whole of it is written as one BUF file. Example: with qSize 50,
		// the 51st add writes 50 objects to the next file and keeps only the new one in memory.
		// Every attempt takes a new file number, so failed attempts leave gaps in the numbering.
		if (inQ.size() >= qSize)
		{
			int tryCount = 0;
			while (tryCount < 10 && !saveToFile(inQ, getNextWriteFile()))
			{
				tryCount++;
			}
			// Once tryCount reaches 10, obj is not added and inQ is left as it was.
			if (tryCount == 10)
			{
				return false;
			}
			inQ.removeAllElements();
		}
		inQ.add(obj);
		return true;
	}

	/**
	 * Removes the head of the buffer and returns it. If the in-memory queue is
	 * empty the next saved file is loaded, otherwise the pending input queue is used <br>
	 * <b>Usage</b> call this method to get one object from the Buffer
	 *
	 * @return Object Returns Object from the Buffer
	 */
	@Override
	public synchronized Object get()
	{
		if (freezeQ)
		{
			return null;
		}
		// Refill order is outQ, then BUF files oldest first, then inQ itself, which keeps FIFO
		// because inQ holds the newest objects.
		if (outQ.size() == 0)
		{
			if (dataFilesEndCount > dataFilesStartCount)
			{
				outQ = loadFromFile(getNextReadFile());
				// A missing or corrupt file loads as null and is skipped. Its data is gone because
				// loadFromFile has already deleted it.
				while (outQ == null && dataFilesEndCount > dataFilesStartCount) // if
																				// null/corrupted,
																				// continue to
																				// next file
				{
					outQ = loadFromFile(getNextReadFile());
				}
				if (outQ == null) // when all next files were empty/null
				{
					// The inQ Vector itself becomes outQ, so a fresh inQ is needed.
					outQ = inQ;
					inQ = new Vector<String>(qSize);
					if (outQ.size() == 0)
					{
						return null;
					}
				}
			}
			else
			{
				outQ = inQ;
				inQ = new Vector<String>(qSize);
				if (outQ.size() == 0)
				{
					return null;
				}
			}
		}
		return outQ.remove(0);
	}

	/**
	 * Not supported by this buffer type.
	 *
	 * @return vector
	 */

	@Override
	public Vector getNextBatch()
	{
		throw new UnsupportedOperationException("Allowed only for Buffers of type BATCH");
	}

	/**
	 * Loops through the elements in the Buffer and calls bufferExecute(obj)
	 * for each element, up to the queue size
	 *
	 * @param command BufferExecution Object which is to implemented by the
	 *            user
	 * @return the number of elements executed
	 *
	 */
	@Override
	public synchronized int execute(BufferExecution command)
	{
		return execute(command, qSize);
	}

	/**
	 * Loops through the Buffer and calls bufferExecute(obj) for each element
	 * upto the specified count
	 *
	 * @param command BufferExecution Object which is to implemented by the
	 *            user
	 * @param exeCount the maximum number of objects to be executed
	 * @return the number of elements executed
	 */

	@Override
	public synchronized int execute(BufferExecution command, int exeCount)
	{
		int count = 0;
		// This is rechecked on every pass, so it stops at exeCount, when the buffer drains, or if
		// the command closes the buffer.
		for (; count < exeCount && !freezeQ && !isEmpty(); count++)
		{
			command.bufferExecute(get());
		}
		return count;
	}

	/**
	 * Closes the Buffer sotring the objects in buffered state to the disk <br>
	 * <b>Usage</b> Call this method to close the buffer
	 */

	@Override
	public synchronized void close()
	{
		// Freeze first so no add or get runs during or after the save. inQ goes to the next BUF
		// file and outQ to MEMORY.dmp, which the constructor reads before the BUF files. Save
		// results are not checked, and both queues are cleared regardless.
		freezeQ = true;

		if (inQ.size() > 0)
		{
			saveToFile(inQ, getNextWriteFile());
		}
		if (outQ.size() > 0)
		{
			saveToFile(outQ, getMemFile());
		}
		inQ.removeAllElements();
		outQ.removeAllElements();
	}
	/**
	 * boolean isEmpty<br>
	 * <b>Usage</b> Call this method to check whether the Buffer is empty
	 * or not
	 * @return boolean Indication that the Buffer is empty or not.
	 */

	@Override
	public synchronized boolean isEmpty()
	{
		if (freezeQ)
		{
			return true;
		}
		// Pending file numbers count as content even if those files later turn out unreadable.
		if (inQ.size() > 0 || outQ.size() > 0 || dataFilesEndCount > dataFilesStartCount)
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns the next name of file where the Objects are to be written
	 */
	private synchronized File getNextWriteFile()
	{
		File file = new File(directory, fileName + dataFilesEndCount + ".dmp");
		dataFilesEndCount++;
		return file;
	}

	/**
	 * Returns the next name of file from which the Objects are to be read
	 */
	private File getNextReadFile()
	{
		File file = new File(directory, fileName + dataFilesStartCount + ".dmp");
		dataFilesStartCount++;
		return file;
	}

	/**
	 * Returns the filename to store outQ
	 */
	private File getMemFile()
	{
		return new File(directory, "MEMORY.dmp");
	}

	// Serializes this vector to a file using
	// ObjectOutputStream
	private synchronized boolean saveToFile(Vector persistV, File file)
	{
		OutputStream fout = null;
		ObjectOutputStream out = null;
		try
		{
			String fileName = NmsWrapperUtil.smbFileFormat(file.toString());
			FileHandler fHandle = new FileHandler(fileName);
			if (fHandle.getSharedFileType(fileName) != SharedFileIfc.STANDARD_STATE_FOLDER && FileHandler.isNetworkShareDisconnected() && !fHandle.exists())
			{
				fHandle.createNewFile();
				DistributedLogManager.DISTOUT.log("NormalBuffer : Network share disconnected. Hence buffer files will be write into local state folder." + file, 3);
			}
			fout = (new FileHandler(fileName)).getOutputStream();
			out = new ObjectOutputStream(fout);
			out.writeObject(persistV);
			out.flush(); // clears output stream
		}
		catch (Exception e)
		{
			System.out.println("Unable to save state " + file.getName());
			return false;
		}
		finally
		{
			try
			{
				if (fout != null)
				{
					fout.close();
				}
				if (out != null)
				{
					out.close();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			out = null;
			fout = null;
		}
		return true;
	}

	/**
	 * Returns null when the file is missing or unreadable. The file is deleted in every case, so a
	 * corrupt file is never retried.
	 */
	private Vector loadFromFile(File file)
	{
		InputStream fin = null;
		ObjectInputStream oin = null;
		Vector persistV = null;
		try
		{
			fin = (new FileHandler(NmsWrapperUtil.smbFileFormat(file.toString()))).getInputStream();
			oin = new ObjectInputStream(fin);
			persistV = (Vector) oin.readObject(); // reads the first object
		}
		catch (Exception e)
		{
			System.out.println("State File corrupted " + file.getName());
		}
		finally
		{
			try
			{
				if (oin != null)
				{
					oin.close();
				}
				if (fin != null)
				{
					fin.close();
				}
				deleteFile(file);
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
			}
		}
		return persistV;
	}

	public synchronized void deleteFile(File file)
	{
		FileHandler han = new FileHandler(NmsWrapperUtil.smbFileFormat(file.toString()));
		if (han.exists())
		{
			han.delete();
		}
	}

	/**
	 * Sets the counters from the BUF files already present. Example: BUF3.dmp and BUF5.dmp give
	 * start 3 and end 6, and the absent BUF4.dmp later loads as null and is skipped.
	 */
	public void resetFileCounts()
	{
		int min = -1, max = -1;
		String dirName = NmsWrapperUtil.smbFileFormatForDirectory(directory.toString());
		fileName = fileName.replace('\\', '/');

		FileHandler fhandle = new FileHandler(dirName);
		if (fhandle.getSharedFileType(dirName) != SharedFileIfc.STANDARD_STATE_FOLDER && FileHandler.isNetworkShareDisconnected())
		{
			/*
			 * Network shared folder is disconnected, hence make state buffer to write files into
			 * local state folder.
			 */
			dirName = FileHandler.getLocalStateFolderUrl(dirName);
			directory = new File(dirName);
			DistributedLogManager.DISTOUT.log("BatchBuffer : Network share disconnected, so state buffer directory reset to : " + dirName, 3);
			fhandle = new FileHandler(dirName);
		}
		String[] fileList = null;
		try
		{
			fileList = fhandle.list();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		fileName = NmsWrapperUtil.smbFileFormat(fileName);
		for (int i = 0; fileList != null && i < fileList.length; i++)
		{
			if (fileList[i].startsWith(fileName))
			{
				// Strips the prefix and the 4-character ".dmp". A non-numeric remainder throws
				// NumberFormatException.
				String baseName = fileList[i].substring(fileName.length(), fileList[i].length() - 4);
				int currVal = Integer.parseInt(baseName);
				// min == -1 means this is the first matching file.
				if (currVal <= min || min == -1)
				{
					min = currVal;
				}
				if (currVal >= max || max == -1)
				{
					max = currVal + 1;
				}
			}
		}
		if (min != -1)
		{
			dataFilesStartCount = min;
		}
		if (max != -1)
		{
			dataFilesEndCount = max;
		}
	}
}
