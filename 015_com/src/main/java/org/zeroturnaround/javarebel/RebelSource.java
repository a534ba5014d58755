package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.Set;

/**
 * A directory or a jar named in <code>rebel.xml</code> that classes and resources are taken from.
 */
public interface RebelSource extends ResourceSource {

  /**
   * @return <code>true</code> if this source is a directory.
   */
  boolean isDir();

  /**
   * @return <code>true</code> if this source is a jar file.
   */
  boolean isJar();

  /**
   * @return the directory or jar file of this source.
   */
  File getFile();

  /**
   * @return the directory of this source.
   */
  File getDir();

  /**
   * @return <code>true</code> if include or exclude patterns limit this source.
   */
  boolean hasPatterns();

  /**
   * @param path a path relative to this source.
   * @return <code>true</code> if the patterns of this source accept the path.
   */
  boolean acceptPath(String path);

  /**
   * @return all paths in this source, relative to it.
   */
  Set<String> getAllPaths();

  /**
   * @return the sources that this source is made of.
   */
  RebelSource[] getSources();

}
