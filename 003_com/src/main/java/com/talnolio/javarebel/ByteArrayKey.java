package com.talnolio.javarebel;

public class ByteArrayKey {

  private byte[] bytes;
  
  private int hash;

  public boolean equals(Object object) {
    if (!(object instanceof ByteArrayKey)) return false;
    
    ByteArrayKey other = (ByteArrayKey) object;
    
    if (other.hash != hash) return false;
    
    return ArrayUtil.areEqual(bytes, other.bytes);
  }
  
  public int hashCode() {
    return hash ^ ArrayUtil.hashBytes(bytes);
  }

}
