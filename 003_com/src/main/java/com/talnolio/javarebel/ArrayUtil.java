/*
 * Static helpers for byte and int arrays: content equality, a content hash and a copy, each
 * accepting null input.
 */
package com.talnolio.javarebel;

public final class ArrayUtil
{
  private ArrayUtil()
  {
  }

  public static boolean areEqual(byte[] a, byte[] b)
  {
    if (a == b) return true;
    if (a == null || b == null) return false;
    if (a.length != b.length) return false;
    for (int i = 0; i != a.length; i++)
    {
      if (a[i] != b[i]) return false;
    }
    return true;
  }

  public static int hashBytes(byte[] a)
  {
    if (a == null) return 0;
    int position = a.length;
    int hash = position + 1;
    while (--position >= 0)
    {
      // Walks from the last byte to the first, starting from length + 1, so an empty array hashes
      // to 1 while null hashes to 0.
      hash = (hash * 257) ^ a[position];
    }
    return hash;
  }

  public static int[] copyInts(int[] a)
  {
    if (a == null) return null;
    int[] ret = new int[a.length];
    System.arraycopy(a, 0, ret, 0, a.length);
    return ret;
  }
}
