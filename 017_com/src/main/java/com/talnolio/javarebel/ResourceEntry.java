/*
 * Serializable record of one resource's metadata: its URL, the real file path, modification time,
 * length and whether it is a directory.
 */
package com.talnolio.javarebel;

import java.io.Serializable;
import java.net.URL;

class ResourceEntry implements Serializable {

  private static final long serialVersionUID = 1;

  /**
   * Null when the servlet context had no URL for the path; the fields are package-visible and read
   * directly by ResourceTreeNode and ServletResourceSource.
   */
  final URL url;
  final String realPath;
  final long lastModified;
  final long contentLength;
  final boolean directory;

  public ResourceEntry(URL url, String realPath, long lastModified, long contentLength, boolean directory){
    this.url = url;
    this.realPath = realPath;
    this.lastModified = lastModified;
    this.contentLength = contentLength;
    this.directory = directory;
  }

  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append("Entry [");
    buff.append("URL=").append(this.url).append(",");
    buff.append("realPath=").append(this.realPath).append(",");
    buff.append("lastModified=").append(this.lastModified).append(",");
    buff.append("contentLength=").append(this.contentLength).append(",");
    buff.append("isDirectory=").append(this.directory);
    buff.append("]");
    return buff.toString();
  }
}
