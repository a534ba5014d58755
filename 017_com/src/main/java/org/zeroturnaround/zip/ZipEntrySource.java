package org.zeroturnaround.zip;

import java.io.IOException;
import java.io.InputStream;

/**
 * The contents of one entry that ZipUtil.pack writes at the given path.
 */
public interface ZipEntrySource {

  String getPath();

  InputStream getInputStream() throws IOException;
}
