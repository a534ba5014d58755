/*
 * A source that can also return its bytes through a cache.
 */
package org.zeroturnaround.javarebel.weblogic;

public interface JrFileSource extends JrSource {
  byte[] getBytesUsingCache();
}
