package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Called by ZipUtil.walk for each entry of an archive, with a stream of the entry's contents.
 */
interface EntryHandler {
  void handleEntry(InputStream stream, ZipEntry entry) throws IOException;
}
