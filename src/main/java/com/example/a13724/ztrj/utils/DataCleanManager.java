/*
 * Empties the app's internal cache directory and, when external storage is mounted, its external
 * cache directory, walking each tree depth-first and deleting the contents while keeping the two
 * roots.
 */
package com.example.a13724.ztrj.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 清除应用缓存
 */
public class DataCleanManager {

    /**
     * 清除内部缓存目录和外部缓存目录中的内容
     */
    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteDir(context.getExternalCacheDir());
        }
    }

    // 删除目录下的所有文件和子目录，目录本身保留
    private static void deleteDir(File dir) {
        // Ends the walk for null, which getExternalCacheDir() can return, and for a plain file.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Subfolders are emptied first because File.delete() removes a directory only when it
            // is empty; failed deletes are ignored.
            if (child.isDirectory()) {
                deleteDir(child);
            }
            child.delete();
        }
    }
}
