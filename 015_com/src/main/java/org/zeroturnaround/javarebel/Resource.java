package org.zeroturnaround.javarebel;

import java.net.URL;

/**
 * A resource (class file or other file) found by a {@link ResourceSource}.
 */
public interface Resource {

  /**
   * @return the contents of the resource, or <code>null</code> if it can't be read.
   */
  byte[] getBytes();

  /**
   * @return the last modification time of the resource.
   */
  long lastModified();

  /**
   * @return the URL of the resource.
   */
  URL toURL();

}
