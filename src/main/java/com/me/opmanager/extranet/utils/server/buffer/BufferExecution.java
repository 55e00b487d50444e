package com.me.opmanager.extranet.utils.server.buffer;

/**
 * The work Buffer.execute runs on each object it takes from a NORMAL buffer.
 */
public interface BufferExecution
{
	public void bufferExecute(Object obj);
}
