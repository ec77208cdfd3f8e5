/*
 * Default uncaught-exception handler that appends each crash's stack trace to a log file in the
 * cache directory, then hands the crash to the handler that was in place before it.
 */
package com.fentenix.service.trace;

import com.fentenix.common.PathManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public final class UncaughtExceptionManager implements Thread.UncaughtExceptionHandler {
    private static final UncaughtExceptionManager instance = new UncaughtExceptionManager();
    private Thread.UncaughtExceptionHandler previous;

    public static UncaughtExceptionManager getInstance() {
        return instance;
    }

    public void install() {
        // Without this check a second install would store this object as previous and forward to
        // itself forever.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            this.previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public File getLogFile() {
        PathManager pm = PathManager.getInstance();
        return pm.isInitialized() ? new File(pm.getCacheDir(), "fentenix_crash.log") : null;
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        File file = getLogFile();
        if (file != null) {
            PrintWriter out = null;
            try {
                // Append mode lets several crashes accumulate; only opening the file can throw
                // here, since PrintWriter keeps write errors to itself.
                out = new PrintWriter(new FileWriter(file, true));
                ex.printStackTrace(out);
            } catch (IOException e) {
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
        if (this.previous != null) {
            this.previous.uncaughtException(thread, ex);
        }
    }
}
