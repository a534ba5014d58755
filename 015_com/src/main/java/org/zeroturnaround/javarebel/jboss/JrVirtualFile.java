/*
 * Describes a file in a virtual file system: its name and paths, whether it is a file or a
 * directory, its content as a stream or a physical file, its parent and children, and its URL
 * form.
 */
package org.zeroturnaround.javarebel.jboss;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public interface JrVirtualFile {

  /**
   * Get the name of this virtual file.
   */
  String getName();

  String getPathName();

  String getPathNameRelativeTo(JrVirtualFile parent) throws IllegalArgumentException;

  boolean isFile();

  boolean isDirectory();

  InputStream openStream() throws IOException;

  File getPhysicalFile() throws IOException;

  JrVirtualFile getParent();

  List<JrVirtualFile> getChildren();

  JrVirtualFile getChild(String string);

  URL toURL() throws MalformedURLException;
}
