/*
 * Immutable, serializable record of one servlet resource: where it can be read from, its
 * file-system path, its modification time and length, and whether it is a directory. All fields
 * are final and set only by the constructor, and toString renders them for logging.
 */
package com.talnolio.javarebel;

import java.io.Serializable;
import java.net.URL;

/**
 * Cache entry to store servlet resource info.
 * Contains info about one resource.
 */
class CacheEntry implements Serializable {
  /**
   * A fixed stream version so that serialized entries keep matching this class.
   */
  private static final long serialVersionUID = 1L;

  final URL url;
  final String realPath;
  final long lastModified;
  final long contentLength;
  final boolean directory;

  public CacheEntry(URL url, String realPath, long lastModified, long contentLength, boolean directory) {
    this.url = url;
    this.realPath = realPath;
    this.lastModified = lastModified;
    this.contentLength = contentLength;
    this.directory = directory;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Entry [");
    sb.append("URL=").append(url).append(",");
    sb.append("realPath=").append(realPath).append(",");
    sb.append("lastModified=").append(lastModified).append(",");
    sb.append("contentLength=").append(contentLength).append(",");
    sb.append("isDirectory=").append(directory);
    sb.append("]");
    return sb.toString();
  }

}
