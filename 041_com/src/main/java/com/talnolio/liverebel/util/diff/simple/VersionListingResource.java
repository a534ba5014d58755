/*
 * Describes one entry of a version listing: its path, whether it is a directory, an optional CRC,
 * and optional inline content bytes that replace the source file when a diff is written. The
 * path-only constructor makes a directory with no CRC, and the path-and-CRC constructor makes a
 * file.
 */
package com.talnolio.liverebel.util.diff.simple;

import com.talnolio.bundled.org.json.simple.JSONObject;

public class VersionListingResource {

  private String path;
  private Long crc;
  private boolean isDirectory;
  /**
   * Set only when the bytes are supplied directly; null means the diff writer reads them from the
   * source archive or directory.
   */
  private byte[] content;

  public VersionListingResource() {
  }

  /**
   * Keys that are absent leave crc null and isDirectory false; the casts throw ClassCastException
   * if the JSON holds another type, for example a crc parsed as a Double.
   */
  public VersionListingResource(JSONObject jsonResource) {
    this.path = (String)jsonResource.get("path");
    if(jsonResource.containsKey("crc"))
      this.crc = (Long)jsonResource.get("crc");
    if(jsonResource.containsKey("isDirectory"))
      this.isDirectory = (Boolean)jsonResource.get("isDirectory");
  }

  public VersionListingResource(String path) {
    super();
    this.path = path;
    this.crc = null;
    this.isDirectory = true;
  }

  public VersionListingResource(String path, Long crc) {
    super();
    this.path = path;
    this.crc = crc;
    this.isDirectory = false;
  }

  public byte[] getContent() {
    return content;
  }

  public Long getCrc() {
    return crc;
  }

  public String getPath() {
    return path;
  }

  public boolean isDirectory() {
    return isDirectory;
  }

  public void setContent(byte[] content) {
    this.content = content;
  }

  public void setCrc(Long crc) {
    this.crc = crc;
  }

  public void setDirectory(boolean isDirectory) {
    this.isDirectory = isDirectory;
  }

  public void setPath(String path) {
    this.path = path;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("VersionListingResource { path: ");
    builder.append(path);
    builder.append(", isDirectory: ");
    builder.append(isDirectory);
    builder.append(", crc: ");
    builder.append(crc);
    // Only whether content exists is printed, never the bytes themselves.
    if (content != null) {
      builder.append(", content: provided");
    }
    builder.append("}");
    return builder.toString();
  }

}
