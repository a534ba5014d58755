// Compile-only stand-in for the IntelliJ platform class com.intellij.javaee.web.WebRoot (the IDE's Java EE support, not in openapi 7.0.3);
// the IDE provides the real one. A directory of a web facet and the path it has in the web application.
package com.intellij.javaee.web;

import com.intellij.openapi.vfs.VirtualFile;

public class WebRoot {

  private final VirtualFile file;
  private final String uri;

  public WebRoot(VirtualFile file, String uri) {
    this.file = file;
    this.uri = uri;
  }

  public VirtualFile getFile() {
    return file;
  }

  /** The directory's address, also when it does not exist. */
  public String getDirectoryUrl() {
    return file == null ? null : file.getUrl();
  }

  public String getURI() {
    return uri;
  }
}
