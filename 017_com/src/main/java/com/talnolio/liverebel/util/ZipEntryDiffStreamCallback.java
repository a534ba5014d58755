/*
 * Connects MD5CheckSum.md5Hex with diff writing. execute passes the stream it receives, together
 * with the target entry it was built with, to the owning ZipEntryDiffCallback's makeZipDiff.
 */
package com.talnolio.liverebel.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

class ZipEntryDiffStreamCallback implements MD5CheckSum.InputStreamCallback {
    final ZipDiffUtil.ZipEntryDiffCallback owner;
    final ZipEntry toEntry;

    ZipEntryDiffStreamCallback(ZipDiffUtil.ZipEntryDiffCallback owner, ZipEntry toEntry) {
        this.owner = owner;
        this.toEntry = toEntry;
    }

    public void execute(final InputStream in) throws IOException {
        // writing the diff of the entry to the patch
        owner.makeZipDiff(in, toEntry);
    }
}
