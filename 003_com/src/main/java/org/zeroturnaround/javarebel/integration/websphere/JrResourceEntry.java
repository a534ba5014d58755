/*
 * Gives access to a resource entry's contents as an InputStream.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import java.io.InputStream;

public interface JrResourceEntry {
  public InputStream getInputStream();
}
