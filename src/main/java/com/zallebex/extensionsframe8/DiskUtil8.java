package com.zallebex.extensionsframe8;

import java.io.File;
import java.io.IOException;

public class DiskUtil8 {

    /**
     * Recursively deletes everything inside the given directory, but not the directory itself.
     */
    public static void deleteContents(File dir) throws IOException {
        // listFiles returns null for a non-directory or an I/O error; both are reported as
        // IOException.
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("not a readable directory: " + dir);
        }
        for (File file : files) {
            // Subdirectories are emptied first because File.delete fails on a non-empty directory.
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete()) {
                throw new IOException("failed to delete file: " + file);
            }
        }
    }


    /**
     * Empties the directory if it exists, otherwise creates it.
     */
    public static void cleanOrCreateDirectory(File cacheDir) throws Exception {
        // An existing directory is kept; only its contents are removed.
        if( true == cacheDir.exists()){
            try {
                deleteContents(cacheDir);
            } catch (Exception e){
                e.printStackTrace();
                throw new Exception("Can't delete cache directory", e);
            }
        } else {
            // mkdir creates only the last path component, so a missing parent makes this throw.
            if (cacheDir.mkdir() == false) {
                throw new UnsupportedOperationException("Can't create cache directory");
            }
        }
    }


    /**
     * Returns -1 when the traversal throws, for example when listFiles returns null.
     */
    public static long sizeOfDir (File directory){
        long sumBytes;
        try {
            sumBytes = sizeOfDirInternal(directory);
        } catch (Exception e) {
            return -1L;
        }
        return sumBytes;
    }

    /**
     * Computes the total size in bytes of all files contained in the passed argument recursively.
     */
    private static long sizeOfDirInternal(File directory){
        long sum = 0;
        File[] childs = directory.listFiles();
        for (File child: childs){
            sum += child.isFile() ? child.length() : sizeOfDirInternal(child);
        }
        return sum;
    }


}
