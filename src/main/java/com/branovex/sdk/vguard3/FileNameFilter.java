/*
 * Lets a File listing keep only the names that FileManager.acceptDexaFile accepts, passing the
 * directory and name through unchanged.
 */
package com.branovex.sdk.vguard3;

import java.io.File;
import java.io.FilenameFilter;

public final class FileNameFilter implements FilenameFilter {
    @Override // java.io.FilenameFilter
    public final boolean accept(File dir, String name) {
        return FileManager.acceptDexaFile(dir, name);
    }
}
