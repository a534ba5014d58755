/*
 * Hashes the source-zip entries that the diff pass skipped: process hands an entry to the
 * superclass only when its name has no value yet in the map given at construction.
 */
package com.talnolio.liverebel.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;

class UnlistedEntriesChecksumCalculator extends  ZipEntriesCheckSumCalculator {

    UnlistedEntriesChecksumCalculator(Map map) {
        super(map);
    }

    public void process(InputStream in, ZipEntry entry) throws IOException {
        String name = entry.getName();
        Object fromChecksum = checksumsByEntryName.get(name);
        if (fromChecksum == null) { // it may be already in the from entry list
            super.process(in, entry);
        }
    }
}
