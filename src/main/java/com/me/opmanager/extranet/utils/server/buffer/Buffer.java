package com.me.opmanager.extranet.utils.server.buffer;

import java.util.Vector;

/**
 * A FIFO store kept in a folder, so that its content survives a restart. Type 0 (NORMAL) hands
 * out single objects (NormalBuffer); type 1 (BATCH) hands out whole batches (BatchBuffer).
 */
public abstract class Buffer
{
	/**
	 * Set by createBuffer.
	 */
	private int type = 0;

	protected Buffer()
	{
	}

	/**
	 * Makes a buffer in the folder bufferDir (created when missing).
	 *
	 * @param bufferDir the folder of the buffer files
	 * @param qSize the number of objects kept in memory (NORMAL) or in one batch (BATCH)
	 * @param type 0 for a NormalBuffer, 1 for a BatchBuffer
	 */
	public static Buffer createBuffer(String bufferDir, int qSize, int type)
	{
		Buffer buffer;
		if (type == 0)
		{
			buffer = new NormalBuffer(bufferDir, qSize);
		}
		else if (type == 1)
		{
			buffer = new BatchBuffer(bufferDir, qSize);
		}
		else
		{
			throw new IllegalArgumentException("Unknown buffer type " + type);
		}
		buffer.type = type;
		return buffer;
	}

	/**
	 * 0 for a NORMAL buffer, 1 for a BATCH buffer.
	 */
	public int getType()
	{
		return type;
	}

	public abstract boolean add(Object obj);

	public abstract Object get();

	public abstract Vector getNextBatch();

	public abstract int execute(BufferExecution command);

	public abstract int execute(BufferExecution command, int exeCount);

	public abstract void close();

	public abstract boolean isEmpty();
}
