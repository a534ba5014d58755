/*
 * Accepts a resource only when its name ends in ".class" and its raw bytes contain the JPA Entity
 * annotation descriptor, found by plain text search.
 */
package org.zeroturnaround.jrebel.integration.global.eclipselink;

import java.io.UnsupportedEncodingException;

import org.zeroturnaround.javarebel.watcher.ResourceByteFilter;

class EntityClassFilter implements ResourceByteFilter {

  public boolean accept(String name, byte[] bytes) {
    if (name.endsWith(".class")) {
      try {
        // ISO-8859-1 maps every byte to exactly one char, so the ASCII descriptor stays intact
        // amid arbitrary binary bytes.
        String s = new String(bytes, "ISO-8859-1");
        return s.contains("Ljavax/persistence/Entity;");
      } catch(UnsupportedEncodingException ex) {
        throw new IllegalStateException(ex);
      }
    }
    return false;
  }
}
