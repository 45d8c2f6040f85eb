/*
 * Works on plain files under one base folder, taken once from getExternalFilesDir(null) when the
 * object is built. It lists them by time and checks, writes and deletes them. I/O failures come
 * back as an empty list or false rather than as exceptions.
 */
package com.galdetor.uitl;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Files under the app's external files dir, the one DownloadManager saves into; every path is
 * relative to it.
 */
public class FileStorageUtils {
    private final File baseDir;

    public FileStorageUtils(Context context) {
        baseDir = context.getExternalFilesDir(null);
    }

    /**
     * Names of the files in dir by last change: oldest first when ascending, else newest first.
     */
    public List<String> getDirListByTime(String dir, boolean ascending) {
        // The filter keeps regular files only, so subfolders never appear; listFiles gives null
        // when dir is missing or not a directory, which yields the empty list below.
        File[] files = new File(baseDir, dir).listFiles(File::isFile);
        List<String> names = new ArrayList<>();
        if (files == null) {
            return names;
        }
        Comparator<File> byTime = Comparator.comparingLong(File::lastModified);
        // Example: files changed at 1000 and 2000 ms list as the 1000 one first when ascending,
        // else the 2000 one first; files with equal times keep listFiles order, as this sort is
        // stable.
        Arrays.sort(files, ascending ? byTime : byTime.reversed());
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }

    public boolean isFileExists(String path) {
        return new File(baseDir, path).isFile();
    }

    public boolean writeFile(String path, String content) {
        File file = new File(baseDir, path);
        File parent = file.getParentFile();
        // A missing parent folder is created first; if it can't be, nothing is written and false
        // is returned.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        // An existing file is overwritten, and the content is stored as UTF-8.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean deleteFile(String path) {
        // False when nothing is there or it can't be removed; a folder path is removed only if
        // empty.
        return new File(baseDir, path).delete();
    }
}
