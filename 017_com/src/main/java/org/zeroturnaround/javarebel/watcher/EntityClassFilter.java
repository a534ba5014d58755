/*
 * Accepts only .class files whose raw bytes contain the descriptor of the javax.persistence Entity
 * annotation, found by a plain text search without parsing the class.
 */
package org.zeroturnaround.javarebel.watcher;

import java.io.UnsupportedEncodingException;

public class EntityClassFilter implements ResourceByteFilter {

  public boolean accept(String fileName, byte[] bytes) {
    if (fileName.endsWith(".class")) {
      try {
        // ISO-8859-1 maps each byte to exactly one char, so the descriptor's ASCII bytes match
        // unchanged.
        return (new String(bytes, "ISO-8859-1")).contains("Ljavax/persistence/Entity;");
      } catch (UnsupportedEncodingException e) {
        IllegalStateException ise = new IllegalStateException(e.getMessage());
        ise.initCause(e);
        throw ise;
      }
    }

    return false;
  }

}
