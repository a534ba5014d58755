/*
 * Supplies script text from one named entry of a zip archive through zt-zip's ZipUtil, which
 * checks the entry exists, decodes it into a string, or extracts it to a file. Each of these calls
 * opens the archive again.
 */
package com.talnolio.liverebel.util.exec.impl;

import com.talnolio.liverebel.util.exec.ScriptSource;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.zip.ZipUtil;

public class ArchiveEntryScriptSource implements ScriptSource {
  private static final String DEFAULT_CHARSET = "UTF-8";

  private final File archive;
  private final String entryName;

  /**
   * Left null by the two-argument constructor, in which case getSource decodes the bytes as UTF-8.
   */
  private String charset;

  public ArchiveEntryScriptSource(File archive, String entry) {
    this.archive = archive;
    this.entryName = entry;
  }

  public ArchiveEntryScriptSource(File archive, String entry, String charset) {
    this.archive = archive;
    this.entryName = entry;
    this.charset = charset;
  }

  public boolean isValidSource() {
    return ZipUtil.containsEntry(archive, entryName);
  }

  public String getSource() throws IOException {
    byte[] bytes = ZipUtil.unpackEntry(archive, entryName);
    // ZipUtil gives null for an absent entry, and that case is raised here as an IOException
    // naming both the entry and the archive.
    if (bytes == null) {
      throw new IOException("Cannot find entry " + entryName
          + " in the archive " + archive);
    }
    if (charset == null) {
      return new String(bytes, DEFAULT_CHARSET);
    } else {
      return new String(bytes, charset);
    }
  }

  @Override
  public String toString() {
    // isValidSource opens the archive, so printing this object reads the zip file.
    return "ArchiveEntryScriptSource [archive=" + archive.getAbsolutePath() + ", entryName=" + entryName + ", valid=" + isValidSource() + "]";
  }

  public boolean fillFile(File file) throws IOException {
    return ZipUtil.unpackEntry(archive, entryName, file);
  }
}
