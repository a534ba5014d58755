/*
 * Writes the received stream into the given temporary file through a FileOutputStream opened in
 * execute and closed in finally even when writing fails. makeZipDiff then opens the same file as a
 * RandomAccessFileSeekableSource.
 */
package com.talnolio.liverebel.util;

import com.talnolio.javarebel.dj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class ZipEntryTempFileCallback implements MD5CheckSum.InputStreamCallback {
    final File tempFile;

    ZipEntryTempFileCallback(File tempFile) {
        this.tempFile = tempFile;
    }

    public void execute(InputStream stream) throws IOException {
        FileOutputStream fos = new FileOutputStream(tempFile);
        try {
            dj.a(stream, fos);
        } finally {
            fos.close();
        }
    }
}
