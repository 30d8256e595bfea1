// Stand-in for the Polyv SDK's PolyvDownloadDirUtil: makes a directory with its parents.
package com.easefun.polyvsdk.util;

import java.io.File;

public class PolyvDownloadDirUtil {
    /** True when dir is a directory afterwards (it was there, or it was made). */
    public static boolean mkdirs(File dir) {
        return dir.isDirectory() || dir.mkdirs() || dir.isDirectory();
    }
}
