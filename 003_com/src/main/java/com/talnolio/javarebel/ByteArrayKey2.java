package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Wrapper for byte array that ensures proper equals and hashCode methods for using such values as map keys.
 */
public class ByteArrayKey2 implements Serializable
{
  private final byte[] bytes;

  /**
   * The array is kept without copying. Changing it after it is used as a map key changes hashCode
   * and makes the entry unreachable.
   */
  public ByteArrayKey2(byte[] bytes)
  {
    if (bytes == null)
    {
      throw new IllegalArgumentException("bytes are required");
    }
    this.bytes = bytes;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode(bytes);
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class comparison means a subclass instance never equals an instance of this class.
    if (getClass() != obj.getClass())
      return false;
    ByteArrayKey2 other = (ByteArrayKey2)obj;
    // Compares contents, not array identity.
    if (!Arrays.equals(bytes, other.bytes))
      return false;
    return true;
  }
}
