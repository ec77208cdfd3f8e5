/*
 * Reports the usable bytes of a directory, and is built only for a path that is a directory when
 * checked.
 */
package com.fentenix.common;

import java.io.File;

public final class StorageInfo {
    private final File path;

    private StorageInfo(File path) {
        this.path = path;
    }

    // Null when the path is not an existing directory.
    public static StorageInfo fromPath(File path) {
        return path != null && path.isDirectory() ? new StorageInfo(path) : null;
    }

    public long getAvailableSize() {
        return this.path.getUsableSpace();
    }
}
