package org.zeroturnaround.zip;

import java.io.IOException;
import java.util.zip.ZipEntry;

/**
 * Called by ZipUtil.iterate for each entry of an archive, without reading the entry's contents.
 */
public interface ZipInfoCallback {

  void process(ZipEntry zipEntry) throws IOException;
}
