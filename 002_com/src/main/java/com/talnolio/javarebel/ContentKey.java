/*
 * Wraps a byte array so it can serve as a hash-map key compared by content rather than identity:
 * equals uses Arrays.equals and hashCode folds in ArrayUtils.byteArrayHashCode.
 */
package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.Arrays;

class ContentKey implements Serializable {

  private static final long serialVersionUID = 1L;
  
  private final byte[] content;

  public ContentKey(byte[] content) {
    if (content == null) {
      throw new IllegalArgumentException("bytes are required");
    }
    // The caller's array is kept as is, so it must not change while the key sits in a map.
    this.content = content;
  }

  public byte[] getContent() {
    return content;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ArrayUtils.byteArrayHashCode(content);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    
    ContentKey cc = (ContentKey) obj;
    if (!Arrays.equals(content, cc.content)) {
      return false;
    }
    return true;
  }

}
