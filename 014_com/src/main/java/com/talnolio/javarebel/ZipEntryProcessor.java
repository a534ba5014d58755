/*
 * Given one input entry and its stream, writes that entry's replacement into the ZIP output.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public interface ZipEntryProcessor {

  void process(InputStream entryIn, ZipEntry entry, ZipOutputStream out) throws IOException;
}
