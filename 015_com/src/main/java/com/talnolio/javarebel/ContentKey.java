/*
 * Wraps a byte array so that its contents, not its identity, decide equality as a map key: equals
 * compares the arrays element by element, and hashCode is derived from ArrayUtil.hashBytes.
 */
package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.Arrays;

class ContentKey implements Serializable {

  private static final long serialVersionUID = 1L;

  private final byte[] content;

  public ContentKey(byte[] content) {
    if (content == null) throw new IllegalArgumentException("bytes are required");

    // The array is stored by reference, so changing it after the key is placed in a map breaks
    // later lookups.
    this.content = content;
  }


  public byte[] getContent() {
    return content;
  }


  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ArrayUtil.hashBytes(content);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    ContentKey other = (ContentKey) obj;
    if (!Arrays.equals(content, other.content)) return false;
    return true;
  }


}
