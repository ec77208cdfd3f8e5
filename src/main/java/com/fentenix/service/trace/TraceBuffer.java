/*
 * Holds a lock-free queue of trace strings and a running total of their lengths. FileTracer
 * appends to it from any thread and later copies its contents to a Writer in fixed-size char
 * blocks.
 */
package com.fentenix.service.trace;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class TraceBuffer implements Iterable<String> {
    private ConcurrentLinkedQueue<String> entries = null;
    private AtomicInteger totalLength = null;

    public TraceBuffer() {
        this.entries = new ConcurrentLinkedQueue<>();
        this.totalLength = new AtomicInteger(0);
    }

    /**
     * Returns the total character count after this append, not the length of this message.
     */
    public final int append(String message) {
        int length = message.length();
        this.entries.add(message);
        return this.totalLength.addAndGet(length);
    }

    /**
     * Packs entries into one char block and writes it each time it fills, then writes any
     * remainder and flushes. For example, with bufferSize 4096 and entries of 3000 and 2000 chars,
     * one 4096-char block is written, then the final 904 chars. Exceptions are swallowed, so
     * output can stop partway.
     */
    public final void writeTo(Writer writer, int bufferSize) throws IOException {
        if (writer == null) {
            return;
        } else {
            char[] block = new char[bufferSize];
            int entryLength = 0;
            int idx = 0;
            int blockSpace = bufferSize;
            int blockPos = 0;

            try {
                Iterator<String> it = this.iterator();

                while (true) {
                    String entry;
                    do {
                        if (!it.hasNext()) {
                            if (blockPos > 0) {
                                writer.write(block, 0, blockPos);
                            }

                            writer.flush();
                            return;
                        }

                        entry = it.next();
                        entryLength = entry.length();
                        idx = 0;
                    } while (entryLength <= 0);

                    while (entryLength > 0) {
                        int chunk = blockSpace > entryLength ? entryLength : blockSpace;
                        entry.getChars(idx, idx + chunk, block, blockPos);
                        blockSpace -= chunk;
                        blockPos += chunk;
                        entryLength -= chunk;
                        idx += chunk;
                        if (blockSpace == 0) {
                            writer.write(block, 0, bufferSize);
                            blockPos = 0;
                            blockSpace = bufferSize;
                        }
                    }
                }
            } catch (Exception ignored) {
                ;
            }
        }
    }

    /**
     * The queue and the total are reset in two steps, so FileTracer calls this only on the buffer
     * that no longer receives appends.
     */
    public final void clear() {
        this.entries.clear();
        this.totalLength.set(0);
    }

    public final Iterator<String> iterator() {
        return this.entries.iterator();
    }
}
