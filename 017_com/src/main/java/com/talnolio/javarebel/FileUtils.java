/*
 * Static helpers that copy a file into a stream or a stream into a file, and that pick a sibling
 * file name not yet taken. Copying goes through IoUtils, and each method closes only the stream it
 * opened itself.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileUtils {
    public static void copyFileTo(File file, OutputStream out) throws IOException {
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            IoUtils.copy(in, out);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public static void copyStreamTo(InputStream in, File file) throws IOException {
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            IoUtils.copy(in, out);
            // Closing inside the try lets a failed flush of buffered bytes surface as an
            // IOException instead of being swallowed by the quiet close in finally.
            out.close();
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    public static File nextAvailableFile(File file) {
        File parentDir = file.getParentFile();
        String baseName = file.getName();

        // Tries base_0, base_1 and so on in the same directory and returns the first name that
        // does not exist, never the original name. For example, with log.txt_0 present, log.txt
        // yields log.txt_1. No file is created.
        for (int i = 0;; i++) {
            File candidate = new File(parentDir, new StringBuffer().append(baseName).append("_").append(i).toString());
            if (!candidate.exists()) {
                return candidate;
            }
        }
    }
}
