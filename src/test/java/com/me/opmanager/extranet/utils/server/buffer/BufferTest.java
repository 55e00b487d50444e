/*
 * Checks that the disk-spilling buffer returns items first-in first-out across its dump files and
 * across a restart on the same folder. It also checks the batch variant, which hands out one
 * file's items at a time and repeats the oldest batch until deleteFirst drops it. That variant
 * must skip files removed from outside and keep counting file numbers after a reopen. Passing 1 as
 * createBuffer's last argument yields a BatchBuffer, as the casts require.
 */
package com.me.opmanager.extranet.utils.server.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BufferTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void normalBufferKeepsFifoAcrossFilesAndRestart() throws Exception
    {
        File dir = tmp.newFolder("normal");
        Buffer buffer = Buffer.createBuffer(dir.getPath(), 3, 0);
        for (int i = 0; i < 8; i++)
        {
            assertTrue(buffer.add(i));
        }
        // With 3 as the second argument, eight adds already leave items in BUF0.dmp before any
        // get.
        assertTrue(new File(dir, "BUF0.dmp").exists());
        assertEquals(0, buffer.get());
        assertEquals(1, buffer.get());
        buffer.close();
        // close must persist what is still held, so the reopened buffer below can return the six
        // items 2 to 7 left after two gets, in order.
        assertTrue(new File(dir, "MEMORY.dmp").exists());

        Buffer reopened = Buffer.createBuffer(dir.getPath(), 3, 0);
        for (int i = 2; i < 8; i++)
        {
            assertEquals(i, reopened.get());
        }
        // Once drained, get gives null rather than blocking or throwing.
        assertNull(reopened.get());
        assertTrue(reopened.isEmpty());
    }

    @Test
    public void batchBufferHandsOutOldestBatchUntilDeleted() throws Exception
    {
        File dir = tmp.newFolder("batch");
        BatchBuffer buffer = (BatchBuffer) Buffer.createBuffer(dir.getPath(), 2, 1);
        for (int i = 0; i < 7; i++)
        {
            assertTrue(buffer.add("d" + i));
        }
        assertEquals(Arrays.asList("d0", "d1"), buffer.getNextBatch());
        // getNextBatch does not consume, so the oldest batch (file 0, holding d0 and d1 at batch
        // size 2) comes back until deleteFirst.
        assertEquals(Arrays.asList("d0", "d1"), buffer.getNextBatch());
        assertEquals(0, buffer.getCurrentFileNumber());
        buffer.deleteFirst();
        assertFalse(new File(dir, "BUF0.dmp").exists());
        // deleted from outside, as an acknowledgement does
        assertTrue(new File(dir, "BUF1.dmp").delete());
        // BUF1, which held d2 and d3, is gone, so the buffer moves past it to file 2 with d4 and
        // d5.
        assertEquals(Arrays.asList("d4", "d5"), buffer.getNextBatch());
        assertEquals(2, buffer.getCurrentFileNumber());
        buffer.close();

        BatchBuffer reopened = (BatchBuffer) Buffer.createBuffer(dir.getPath(), 2, 1);
        // The batch that was not acknowledged before close is handed out again after the reopen.
        assertEquals(Arrays.asList("d4", "d5"), reopened.getNextBatch());
        reopened.deleteFirst();
        assertEquals(Arrays.asList("d6"), reopened.getNextBatch());
        // d6, the odd seventh item, is served from file 3.
        assertEquals(3, reopened.getCurrentFileNumber());
        reopened.deleteFirst();
        assertNull(reopened.getNextBatch());
        assertTrue(reopened.isEmpty());
        reopened.close();

        // numbering goes on after a restart on an empty folder, with or without close()
        BatchBuffer again = (BatchBuffer) Buffer.createBuffer(dir.getPath(), 2, 1);
        again.add("d7");
        assertEquals(Arrays.asList("d7"), again.getNextBatch());
        // A fresh buffer on the now empty folder numbers its first file 4, not 0.
        assertEquals(4, again.getCurrentFileNumber());
        again.deleteFirst();
        BatchBuffer afterCrash = (BatchBuffer) Buffer.createBuffer(dir.getPath(), 2, 1);
        afterCrash.add("d8");
        afterCrash.getNextBatch();
        // The buffer `again` was never closed, yet the number still advances to 5.
        assertEquals(5, afterCrash.getCurrentFileNumber());
    }
}
