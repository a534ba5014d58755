package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class FileUtils {

    private static final Logger LOG = LoggerFactory.getLogger("Util");

    public static void move(File from, File to) throws IOException {

        if (LOG.isTraceEnabled()) {
            LOG.trace("Moving: " + from + " to " + to);
        }

        // Rename is tried first. If it fails, for example across filesystems, the file is copied
        // and the original deleted.
        if (!from.renameTo(to)) {
            RebelFileUtil.copyFile(from, to);
            // If the original cannot be deleted, the copy is removed so the file does not exist in
            // two places, and then IOException is thrown.
            if (!from.delete()) {
                try {
                    //then we clean up the destination file
                    to.delete();
                } catch (Exception e) {
                    // we tried
                }
                throw new IOException("Failed to delete original file '" + from
                    + "' after copy to '" + to + "'");
            }
        }

    }

    /**
     * Copy a file from source to dest.
     * 
     * @param src The source
     * @param dest The destination
     * @throws Exception in any error condition
     */
    public static void copyFile(File src, File dest) throws Exception {
        // CheckStyle:InnerAssignment OFF
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dest);
            // Only the bytes actually read are written, so a short final read copies no stale
            // buffer content.
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
        } finally {
            // Each stream is closed in its own try, so a failure closing one still closes the
            // other. Close failures are swallowed.
            try {
                if (fis != null) fis.close();
            } catch (IOException ex) {
            }
            try {
                if (fos != null) fos.close();
            } catch (IOException ex) {
            }
        }
        // CheckStyle:InnerAssignment ON
    }

    /**
     * Copies the whole directory structure from one location to another.
     * Files will be simply copied and not compared (if they are in sync or not).
     * 
     * @param src the source
     * @param dest the destination
     */
    public static void copyDirectory(File src, File dest) {
        // dest must not exist yet and its parent must exist, because mkdir returns false in both
        // other cases. Recursion keeps this true, since each subdirectory is freshly created.
        if (!dest.mkdir()) {
            throw new IllegalStateException("Could not create directory '" + dest + "'");
        }

        File[] files = src.listFiles();
        // listFiles gives null when src is not a directory or cannot be read.
        if (files == null) {
            throw new IllegalStateException("Could not get list of files for '" + src + "'");
        }

        for (int i = 0; i < files.length; i++) {
            File dir = files[i];
            File destFile = new File(dest, dir.getName());
            if (dir.isDirectory()) {
                copyDirectory(dir, destFile);
            } else {
                RebelFileUtil.copyFile(dir, destFile);
            }
        }
    }

}
