/*
 * Buffers trace lines in memory and appends them to a per-session log file on its own background
 * HandlerThread, and runs the upload cycle through handler messages. Callers append to the write
 * buffer under the object's lock, and each append posts message 1024. On the handler thread that
 * message swaps the two buffers and writes the swapped-out one to the file under a file lock, then
 * reposts itself every 10 s. Message 1025 starts an upload through TraceSender, which reports back
 * with 1026, 1027 or 1028, and the uploading flag stops uploads from overlapping.
 */
package com.fentenix.service.trace;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;
import com.fentenix.common.PathManager;
import com.fentenix.common.StorageInfo;
import com.fentenix.service.data.EventStore;
import com.fentenix.service.data.TraceEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileLock;
import java.util.Map;

public final class FileTracer implements Handler.Callback {
    /**
     * Set by resolveLogFile and read by openOutputStream to choose which partition's free space to
     * check.
     */
    private static boolean useExternalStorage = false;
    /**
     * Refreshed from the storage permission on Android M and later each time getCurrentLogFile
     * runs.
     */
    private static boolean externalWritable = true;
    /**
     * 16777216 bytes is 16 MiB; any partition with this much free space or less is not written to.
     */
    private static long minFreeBytes = 16777216L;
    /**
     * The log files live under <base>/fentenix/statistics/<appKey>/<category>/<sessionId>.log.
     */
    private static String baseDir = new StringBuilder("fentenix").append(File.separator).append("statistics").toString();
    /**
     * Keeps flushBuffers from running again while a flush is in progress.
     */
    private volatile boolean flushing = false;
    private Handler handler;
    private HandlerThread thread;
    /**
     * Serves both as the char block size for TraceBuffer.writeTo and as the file length in bytes
     * above which openOutputStream stops returning a stream.
     */
    private int bufferSize = 4096;
    private String sessionId;
    private long flushIntervalMs = 10000L;
    private static long uploadIntervalMs = 300000L;
    private String category;
    private FileOutputStream outputStream;
    private File currentFile;
    /**
     * Makes the 30-day event-store check run only on the first flush message this tracer handles.
     */
    private boolean firstRun = true;
    private volatile TraceBuffer bufferOne;
    private volatile TraceBuffer bufferTwo;
    /**
     * writeBuffer takes new appends while flushBuffer is being written out; the two always point
     * at different buffers and trade places on each flush.
     */
    private volatile TraceBuffer writeBuffer;
    private volatile TraceBuffer flushBuffer;
    private boolean uploading = false;

    /**
     * Opens the output stream on the caller's thread, then starts the background thread and queues
     * the first flush.
     */
    public FileTracer(int bufferSize, String threadName, String category, String sessionId) {
        this.bufferSize = bufferSize;
        this.bufferOne = new TraceBuffer();
        this.bufferTwo = new TraceBuffer();
        this.writeBuffer = this.bufferOne;
        this.flushBuffer = this.bufferTwo;
        this.category = category;
        this.sessionId = sessionId;
        this.openOutputStream();
        this.thread = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);
        if (this.thread != null) {
            this.thread.start();
        }

        if (this.thread.isAlive()) {
            this.handler = new Handler(this.thread.getLooper(), this);
        }

        this.scheduleFlush();
    }

    /**
     * Dropping any pending 1024, including the delayed periodic one, collapses a burst of appends
     * into one queued flush, which then reposts its own 10 s delay.
     */
    private void scheduleFlush() {
        if (this.handler.hasMessages(1024)) {
            this.handler.removeMessages(1024);
        }

        this.handler.sendEmptyMessage(1024);
    }

    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Periodic flush. It is skipped during an upload, and because it returns without
            // reposting, the 10 s cycle then continues only once a later append or upload message
            // queues a flush.
            case 1024:
                if (this.uploading) {
                    return true;
                }

                if (this.firstRun) {
                    // Drop the stored events once they are 30 days old
                    PathManager pm = PathManager.getInstance();
                    long diff = System.currentTimeMillis() - pm.getFirstRunTime();
                    // 2592000000 ms is 30 days, i.e. 30 × 86,400,000.
                    if (diff >= 2592000000L) {
                        EventStore.getInstance().clear();
                        pm.resetFirstRunTime();
                    }

                    this.firstRun = false;
                }

                this.flushBuffers();
                this.handler.sendEmptyMessageDelayed(1024, this.flushIntervalMs);
                break;
            // Upload request. The buffers are flushed first so the file holds everything recorded
            // so far.
            case 1025:
                if (this.uploading) {
                    Log.i("FileTracer", "uploading the statistics log");
                    break;
                }

                this.uploading = true;
                this.flushBuffers();
                if (EventStore.getInstance().size() > 0) {
                    TraceSender.startUpload(this.handler);
                } else {
                    File crashLogFile = UncaughtExceptionManager.getInstance().getLogFile();
                    // With no stored events, an upload starts only if the current log file or the
                    // crash log has content; otherwise the flag is cleared at once.
                    if ((this.currentFile == null || this.currentFile.length() <= 0L) && (crashLogFile == null || crashLogFile.length() <= 0L)) {
                        this.uploading = false;
                    } else {
                        TraceSender.startUpload(this.handler);
                    }
                }

                // The next upload is scheduled 5 minutes from now, whatever this one's outcome.
                this.scheduleUpload(uploadIntervalMs);
                break;
            // Upload success. A "soft_list_data" result queues another upload at once; any other
            // result deletes the current log file and the crash log, and openOutputStream creates
            // a fresh file on the next flush.
            case 1026:
                this.uploading = false;
                File logFile = null;

                if (msg.getData().getString("what_data_success").equals("soft_list_data")) {
                    this.scheduleUpload(0L);
                } else {
                    if (this.currentFile != null) {
                        this.currentFile.delete();
                        this.currentFile = null;
                    }

                    if ((logFile = UncaughtExceptionManager.getInstance().getLogFile()) != null) {
                        logFile.delete();
                    }
                }
                break;
            // Upload failure only clears the flag, so the files stay for the next scheduled
            // attempt.
            case 1027:
                Log.e("FileTracer", "upload the statistics fail!!!");
                this.uploading = false;
                break;
            // Clears the header and event files whose names contain the tag the sender returned.
            case 1028:
                this.uploading = false;
                Bundle data = msg.getData();
                if (!TextUtils.isEmpty(data.getString("what_data_success"))) {
                    StatsManager.clearHeaders(data.getString("what_data_success"));
                    StatsManager.clearEvents(data.getString("what_data_success"));
                }
        }

        return true;
    }

    /**
     * Every call queues its own 1025 message, and existing ones are not removed.
     */
    public final void scheduleUpload(long delay) {
        this.handler.sendEmptyMessageDelayed(1025, delay);
    }

    /**
     * Returns a directory path only and does not create it. If neither partition can be read, the
     * space checks are skipped and the cache directory is returned.
     */
    private File resolveLogFile() {
        boolean useSdCard = false;
        PathManager pm = PathManager.getInstance();
        String defaultDir = baseDir + File.separator + pm.getAppKey() + File.separator + this.category;
        StorageInfo sdCardDir = ResourceUtils.getSdCardDir();
        StorageInfo dataDir = StorageInfo.fromPath(Environment.getDataDirectory());
        if (sdCardDir != null && externalWritable) {
            // External storage is preferred when writable with more than 16 MiB free. Otherwise the
            // internal cache is used if the data partition has that much free; otherwise null is
            // returned.
            if (sdCardDir.getAvailableSize() > minFreeBytes) {
                useSdCard = true;
                useExternalStorage = true;
            } else {
                if (dataDir == null || dataDir.getAvailableSize() <= minFreeBytes) {
                    return null;
                }

                useExternalStorage = false;
            }
        } else if (dataDir != null) {
            if (dataDir.getAvailableSize() <= minFreeBytes) {
                return null;
            }

            useExternalStorage = false;
        }

        return useSdCard ? new File(Environment.getExternalStorageDirectory(), defaultDir) : new File(pm.getCacheDir(), defaultDir);
    }

    /**
     * The storage flag is reset first so that it shows only this call's choice. The file is named
     * after the session id, e.g. 1712345678901.log.
     */
    public final File getCurrentLogFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            externalWritable = PathManager.getInstance().getContext().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        }

        useExternalStorage = false;
        File dir = ensureDirectory(this.resolveLogFile());
        return dir != null ? new File(dir, this.sessionId + ".log") : null;
    }

    public final File getLogDirectory() {
        return ensureDirectory(this.resolveLogFile());
    }

    /**
     * The result of mkdirs is ignored, so the returned directory may not exist.
     */
    private static File ensureDirectory(File dir) {
        if (dir != null) {
            dir.mkdirs();
        } else {
            dir = null;
        }

        return dir;
    }

    /**
     * Runs only on this tracer's handler thread; calls from any other thread return without
     * swapping.
     */
    private void flushBuffers() {
        if (Thread.currentThread() != this.thread) {
            return;
        }

        if (this.flushing) {
            return;
        }

        this.flushing = true;
        FileLock lock = null;
        // Swap the write and flush buffers
        synchronized (this) {
            if (this.writeBuffer == this.bufferOne) {
                this.writeBuffer = this.bufferTwo;
                this.flushBuffer = this.bufferOne;
            } else {
                this.writeBuffer = this.bufferOne;
                this.flushBuffer = this.bufferTwo;
            }
        }

        try {
            FileOutputStream stream;
            // A null stream means the file is over size, space is low or opening failed. The
            // finally block still clears the buffer, so those entries are dropped.
            if ((stream = this.openOutputStream()) != null) {
                // The file lock stops other processes writing to the file at the same time; the
                // writer is not closed here, so the shared stream stays open.
                lock = stream.getChannel().lock();
                OutputStreamWriter writer = new OutputStreamWriter(stream);
                this.flushBuffer.writeTo(writer, this.bufferSize);
            }
        } catch (Exception e) {
            Log.e("FileTracer", "flushBuffer fail!", e);
        } finally {
            if (lock != null) {
                try {
                    lock.release();
                } catch (Exception ignored) {
                    ;
                }
            }

            this.flushBuffer.clear();
        }

        this.flushing = false;
    }

    /**
     * Returns null when the current file is already longer than bufferSize, e.g. more than 4096
     * bytes, or when the partition in use has less than 16 MiB free. When the resolved path
     * changes, it closes the old stream and opens the new file in append mode.
     */
    private FileOutputStream openOutputStream() {
        File file = this.getCurrentLogFile();
        if (this.currentFile != null && this.currentFile.length() > this.bufferSize) {
            return null;
        }

        StorageInfo storage;
        if (useExternalStorage) {
            if ((storage = ResourceUtils.getSdCardDir()) != null && storage.getAvailableSize() < minFreeBytes) {
                return null;
            }
        } else if ((storage = StorageInfo.fromPath(Environment.getDataDirectory())) != null && storage.getAvailableSize() < minFreeBytes) {
            return null;
        }

        if (file != null && !file.equals(this.currentFile)) {
            this.currentFile = file;
            try {
                if (this.outputStream != null) {
                    this.outputStream.flush();
                    this.outputStream.close();
                }
            } catch (Exception ignored) {
                ;
            }

            try {
                this.outputStream = new FileOutputStream(this.currentFile, true);
            } catch (IOException e) {
                return null;
            }
        }

        return this.outputStream;
    }

    /**
     * Each event is serialized to JSON and appended with no separator, so entries follow one
     * another directly in the file.
     */
    protected final void recordEvent(String eventType, String action, Map param) {
        String message = (new TraceEvent(eventType, action, param)).toJson();
        // Under the swap's lock, so an entry never lands in a buffer that is being flushed.
        synchronized (this) {
            this.writeBuffer.append(message);
        }
        this.scheduleFlush();
    }

    /**
     * Appends text as given; StatsManager uses it for the single header record.
     */
    protected final void appendLine(String content) {
        synchronized (this) {
            this.writeBuffer.append(content);
        }
        this.scheduleFlush();
    }
}
