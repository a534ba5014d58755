package com.talnolio.jrebel.remoting.io;

import java.io.IOException;
import java.io.InputStream;

/** A local file the remoting client reads: a configuration file or a file to upload. */
public interface Source {

  String getPath();

  InputStream getInputStream() throws IOException;

  /** MD5 hash of the content, or null when it cannot be read. */
  String getHash();
}
