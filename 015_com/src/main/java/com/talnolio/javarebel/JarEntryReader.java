/*
 * Callback that reads each non-directory zip entry fully into memory. It stores the bytes in the
 * jar source's entries map under the entry name and records that name in the supplied set.
 * Directory entries are skipped.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.zip.ZipEntry;

class JarEntryReader implements ZipEntryCallback {
    final Set entryNames;
    final JarResourceSource source;

    JarEntryReader(JarResourceSource jarResourceSource, Set entryNames) {
        this.source = jarResourceSource;
        this.entryNames = entryNames;
    }

    @Override // com.talnolio.javarebel.ZipEntryCallback
    public void onEntry(InputStream inputStream, ZipEntry zipEntry) throws IOException {
        if (!zipEntry.isDirectory()) {
            byte[] buf = new byte[8194];
            ByteArrayOutputStream output = new ByteArrayOutputStream(8194);
            // Reads in chunks until read returns -1, then publishes the collected bytes. The
            // stream is not closed here.
            while (true) {
                int count = inputStream.read(buf, 0, 8194);
                if (count != -1) {
                    output.write(buf, 0, count);
                } else {
                    String entryName = zipEntry.getName();
                    this.source.entries.put(entryName, output.toByteArray());
                    this.entryNames.add(entryName);
                    return;
                }
            }
        }
    }
}
