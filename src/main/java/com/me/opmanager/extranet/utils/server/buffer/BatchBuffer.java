package com.me.opmanager.extranet.utils.server.buffer;

import com.me.opmanager.extranet.remote.services.common.DistributedLogManager;
import com.me.opmanager.extranet.utils.server.FileHandler;
import com.me.opmanager.extranet.utils.server.FileUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.extranet.utils.server.SharedFileIfc;

import java.io.File;
import java.util.Vector;

/**
 * This class stores batches of Objects in files and hands them out oldest first. Each file
 * "BUF#.dmp" (# = 0,1,2..) holds one batch, a Vector of up to qSize objects. A batch stays in its
 * file until deleteFirst() is called or the file is deleted from outside (the probe's
 * acknowledgement handler deletes acknowledged files), so it can be sent again after a failure.
 */
public class BatchBuffer extends Buffer
{
	/**
	 * The batch being filled by add. It becomes a file when it is full, when getNextBatch finds no
	 * pending file, or on close.
	 */
	private Vector inBatch;
	private int qSize;
	/**
	 * Files BUF<n>.dmp are pending for n from dataFilesStartCount (oldest) up to
	 * dataFilesEndCount (next to write), end exclusive. Numbers of files deleted from outside are
	 * skipped when read.
	 */
	private int dataFilesStartCount = 0;
	private int dataFilesEndCount = 0;
	/**
	 * The number of the file whose batch getNextBatch returned last, -1 when none.
	 */
	private int currentFileNumber = -1;
	private String fileName;
	private File directory;
	/**
	 * Set only by close(). While set, add returns false, getNextBatch returns null and isEmpty
	 * reports true.
	 */
	private boolean freezeQ = false;

	/**
	 * Constructs a batch Buffer <br>
	 * <b>Usage</b> Used by the Buffer Factory
	 *
	 * @param bufferDir the buffer directory where the files will be stored
	 * @param qSize the number of objects in one batch
	 */
	protected BatchBuffer(String bufferDir, int qSize)
	{
		// A non-positive qSize falls back to 50 objects per batch.
		this.qSize = qSize > 0 ? qSize : 50;
		inBatch = new Vector(this.qSize);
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
		fileName = "BUF";
		resetFileCounts();

		// COUNT.dmp keeps the next file number, written each time a number is taken, so numbers (and
		// the data IDs made from them) do not start again at 0 when every file was deleted before a
		// restart.
		File countFile = getCountFile();
		if (new FileHandler(NmsWrapperUtil.smbFileFormat(countFile.toString())).exists())
		{
			Vector saved = loadFromFile(countFile);
			if (saved != null && saved.size() == 1 && ((Integer) saved.get(0)).intValue() > dataFilesEndCount)
			{
				if (dataFilesStartCount >= dataFilesEndCount)
				{
					dataFilesStartCount = ((Integer) saved.get(0)).intValue();
				}
				dataFilesEndCount = ((Integer) saved.get(0)).intValue();
			}
		}
	}

	/**
	 * Adds the object to the batch being filled. When the batch reaches qSize it is written as the
	 * next file; if that fails it stays in memory and is written later.
	 *
	 * @param obj The Object to be added to the buffer
	 * @return false only when the buffer is closed
	 */
	@Override
	public synchronized boolean add(final Object obj)
	{
		if (freezeQ)
		{
			return false;
		}
		inBatch.add(obj);
		if (inBatch.size() >= qSize)
		{
			writeInBatch();
		}
		return true;
	}

	/**
	 * Not supported by this buffer type.
	 */
	@Override
	public Object get()
	{
		throw new UnsupportedOperationException("Allowed only for Buffers of type NORMAL");
	}

	/**
	 * Returns the batch of the oldest pending file without removing it, or null when the buffer is
	 * empty. When no file is pending, the batch being filled is first written as the next file.
	 * Files deleted from outside are skipped, and an unreadable file is deleted and skipped.
	 * getCurrentFileNumber() then gives the number of the file returned.
	 *
	 * @return vector the oldest batch
	 */
	@Override
	public synchronized Vector getNextBatch()
	{
		currentFileNumber = -1;
		if (freezeQ)
		{
			return null;
		}
		while (true)
		{
			skipMissingFiles();
			if (dataFilesEndCount <= dataFilesStartCount)
			{
				if (inBatch.size() == 0 || !writeInBatch())
				{
					return null;
				}
				continue;
			}
			File file = getFile(dataFilesStartCount);
			Vector batch = loadFromFile(file);
			if (batch != null)
			{
				currentFileNumber = dataFilesStartCount;
				return batch;
			}
			deleteFile(file);
			dataFilesStartCount++;
		}
	}

	/**
	 * The number n of the file BUF<n>.dmp whose batch getNextBatch returned last, -1 when it
	 * returned null.
	 */
	public synchronized int getCurrentFileNumber()
	{
		return currentFileNumber;
	}

	/**
	 * Deletes the oldest pending file, the one getNextBatch returns.
	 */
	public synchronized void deleteFirst()
	{
		skipMissingFiles();
		if (dataFilesEndCount > dataFilesStartCount)
		{
			deleteFile(getFile(dataFilesStartCount));
			dataFilesStartCount++;
		}
		currentFileNumber = -1;
	}

	/**
	 * Not supported by this buffer type.
	 */
	@Override
	public int execute(BufferExecution command)
	{
		throw new UnsupportedOperationException("Allowed only for Buffers of type NORMAL");
	}

	/**
	 * Not supported by this buffer type.
	 */
	@Override
	public int execute(BufferExecution command, int exeCount)
	{
		throw new UnsupportedOperationException("Allowed only for Buffers of type NORMAL");
	}

	/**
	 * Closes the Buffer, writing the batch being filled as the next file <br>
	 * <b>Usage</b> Call this method to close the buffer
	 */
	@Override
	public synchronized void close()
	{
		freezeQ = true;
		if (inBatch.size() > 0)
		{
			saveToFile(inBatch, getNextWriteFile());
		}
		inBatch.removeAllElements();
	}

	/**
	 * Pending file numbers count as content even if those files were deleted from outside.
	 *
	 * @return boolean Indication that the Buffer is empty or not.
	 */
	@Override
	public synchronized boolean isEmpty()
	{
		if (freezeQ)
		{
			return true;
		}
		return inBatch.size() == 0 && dataFilesEndCount <= dataFilesStartCount;
	}

	/**
	 * Writes the batch being filled as the next file and starts a new one. Returns false, keeping
	 * the batch in memory, when the file cannot be written.
	 */
	private boolean writeInBatch()
	{
		if (!saveToFile(inBatch, getNextWriteFile()))
		{
			return false;
		}
		inBatch = new Vector(qSize);
		return true;
	}

	/**
	 * Moves the start past files that no longer exist, such as files deleted by an acknowledgement.
	 */
	private void skipMissingFiles()
	{
		while (dataFilesEndCount > dataFilesStartCount
				&& !(new FileHandler(NmsWrapperUtil.smbFileFormat(getFile(dataFilesStartCount).toString()))).exists())
		{
			dataFilesStartCount++;
		}
	}

	private File getNextWriteFile()
	{
		File file = getFile(dataFilesEndCount);
		dataFilesEndCount++;
		Vector count = new Vector(1);
		count.add(Integer.valueOf(dataFilesEndCount));
		saveToFile(count, getCountFile());
		return file;
	}

	private File getFile(int number)
	{
		return new File(directory, fileName + number + ".dmp");
	}

	private File getCountFile()
	{
		return new File(directory, "COUNT.dmp");
	}

	// Serializes this vector to a file through FileUtil
	private boolean saveToFile(Vector persistV, File file)
	{
		String name = NmsWrapperUtil.smbFileFormat(file.toString());
		FileHandler fHandle = new FileHandler(name);
		try
		{
			if (fHandle.getSharedFileType(name) != SharedFileIfc.STANDARD_STATE_FOLDER && FileHandler.isNetworkShareDisconnected() && !fHandle.exists())
			{
				fHandle.createNewFile();
				DistributedLogManager.DISTOUT.log("BatchBuffer : Network share disconnected. Hence buffer files will be write into local state folder." + file, 3);
			}
		}
		catch (Exception e)
		{
			DistributedLogManager.DISTERR.log("BatchBuffer : Unable to save state " + file + " : " + e, 2);
			return false;
		}
		return FileUtil.saveToFile(persistV, fHandle);
	}

	/**
	 * Returns null when the file is missing or unreadable. The file is kept.
	 */
	private Vector loadFromFile(File file)
	{
		return FileUtil.loadFromFile(new FileHandler(NmsWrapperUtil.smbFileFormat(file.toString())));
	}

	private void deleteFile(File file)
	{
		FileHandler han = new FileHandler(NmsWrapperUtil.smbFileFormat(file.toString()));
		if (han.exists())
		{
			han.delete();
		}
	}

	/**
	 * Sets the counters from the BUF files present in the folder. Example: BUF3.dmp and BUF5.dmp
	 * give start 3 and end 6, and the absent BUF4.dmp is skipped when read.
	 */
	public synchronized void resetFileCounts()
	{
		int min = -1, max = -1;
		String dirName = NmsWrapperUtil.smbFileFormatForDirectory(directory.toString());

		FileHandler fhandle = new FileHandler(dirName);
		if (fhandle.getSharedFileType(dirName) != SharedFileIfc.STANDARD_STATE_FOLDER && FileHandler.isNetworkShareDisconnected())
		{
			// The shared state folder is disconnected, so the buffer uses the local state folder.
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
		for (int i = 0; fileList != null && i < fileList.length; i++)
		{
			if (fileList[i].startsWith(fileName) && fileList[i].endsWith(".dmp"))
			{
				int currVal;
				try
				{
					currVal = Integer.parseInt(fileList[i].substring(fileName.length(), fileList[i].length() - 4));
				}
				catch (NumberFormatException e)
				{
					continue;
				}
				if (currVal < min || min == -1)
				{
					min = currVal;
				}
				if (currVal + 1 > max)
				{
					max = currVal + 1;
				}
			}
		}
		if (min != -1)
		{
			dataFilesStartCount = min;
			dataFilesEndCount = max;
		}
	}
}
