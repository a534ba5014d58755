/*
 * Static helpers for arrays: order-sensitive hash codes for object and byte arrays, a bracketed
 * string form of an object array, and a search for a byte sequence inside another. indexOf and
 * contains share one search routine, which they always start at index 0 and run over the whole
 * source.
 */
package com.talnolio.javarebel;

public class ArrayUtil {

  public static int hashObjects(Object[] a) {
    if (a == null) return 0;

    int result = 1;
    for (int i=0; i<a.length; i++) {
      // Polynomial hash with multiplier 31, where a null element adds 0, so {null} hashes to 31
      // and an empty array to 1, which differs from the 0 returned for a null array.
      result = 31 * result + (a[i]==null ? 0 : a[i].hashCode());
    }
    return result;
  }

  public static int hashBytes(byte[] a) {
    if (a == null) return 0;
    
    int result = 1;
    for (int i=0; i<a.length; i++) {
      // Bytes add as signed values; {1, 2} gives 31*(31*1+1)+2 = 994.
      result = 31 * result + a[i];
    }
    return result;
  }

  public static String arrayToString(Object[] a) {
    if (a == null) return "null";
    int iMax = a.length - 1;
    if (iMax == -1) return "[]";
    
    StringBuilder b = new StringBuilder();
    b.append('[');
    for (int i = 0; ; i++) {
        b.append(String.valueOf(a[i]));
        if (i == iMax) return b.append(']').toString();
        b.append(", ");
    }
  }


  public static boolean contains(byte[] array, byte[] pattern) {
    return indexOf(array, pattern) > -1;
  }

  public static int indexOf(byte[] src, byte[] pattern) {
    // A null src or pattern throws NullPointerException here, and an empty pattern matches at 0,
    // so contains is then true.
    return indexOfFrom(src, 0, src.length, pattern, 0, pattern.length, 0);
  }

  private static int indexOfFrom( byte[] src, int srcOffset, int srcCount,
                                  byte[] pattern, int patternOffset, int patternCount, int fromIndex) {

    if (fromIndex >= srcCount)
      return patternCount == 0 ? srcCount : -1;

    if (fromIndex < 0)
      fromIndex = 0;

    if (patternCount == 0)
      return fromIndex;

    byte firstByte = pattern[patternOffset];

    // Last start index where the whole pattern still fits; for src {1,2,3,2,4} and pattern {2,4}
    // max is 3, the start at 1 fails on its second byte, and the scan returns 3.
    int max = srcOffset + (srcCount - patternCount);

    loops:    for (int i = srcOffset + fromIndex; i <= max; i++) {

      /* Look for first byte match */
      if (src[i] != firstByte) {
        while (++i <= max && src[i] != firstByte);
      }

      if (i <= max) {
        int j = i + 1;
        int end = j + patternCount - 1;
        int k = patternOffset + 1;

        while (j < end) {
          if (src[j++] != pattern[k++]) {
            continue loops;
          }
        }
        return i - srcOffset;
      }
    }
    return -1;
  }

}
