/*
 * Static helpers for arrays: hash codes for object and byte arrays, a bracketed string form, and a
 * byte-sequence search. containsBytes and indexOfBytes both go through one offset-based scanner.
 */
package com.talnolio.javarebel;

public class ArrayUtils {

  public static int arrayHash(Object[] o) {
      final int PRIME = 31;
      if (o == null) {
          return 0;
      }
      int result = 1;
      for (int i = 0; i < o.length; i++) {
          // The 31-based fold depends on element order, and a null element counts as 0; for {"a"}
          // it gives 31*1 + 97 = 128, while a null array gives 0 rather than 1.
          result = PRIME * result + (o[i] == null ? 0 : o[i].hashCode());
      }
      return result;
  }

  public static int byteArrayHash(byte[] o) {
      final int PRIME = 31;
      
      if (o == null) {
          return 0;
      }
      
      int result = 1;
      
      for (int i = 0; i < o.length; i++) {
          // Bytes are added as signed values, so 0xFF adds -1; {1, 2} gives 31*1+1 = 32, then
          // 31*32+2 = 994.
          result = PRIME * result + o[i];
      }
      
      return result;
  }

  public static String arrayToString(Object[] a) {
    if (a == null) {
      return "null";
    }

    int iMax = a.length - 1;
    if (iMax == -1) {
      return "[]";
    }

    StringBuffer b = new StringBuffer();
    b.append('[');
    // The loop has no exit test: it returns right after appending the last element, so {1, null}
    // yields "[1, null]" with no trailing comma.
    for (int i = 0; ; i++) {
      b.append(String.valueOf(a[i]));
      if (i == iMax) {
        return b.append(']').toString();
      }
      b.append(", ");
    }
  }


  public static boolean containsBytes(byte[] source, byte[] target) {
    int index = indexOfBytes(source, target);
    return index > -1;
  }

  public static int indexOfBytes(byte[] source, byte[] target) {
    int lenSource = source.length;
    int lenTarget = target.length;
    int fromIndex = 0;
    return indexOfBytesFrom(source, 0, lenSource, target, 0, lenTarget, fromIndex);
  }
  
  private static int indexOfBytesFrom(byte[] source, int sourceOffset, int sourceCount,
                                      byte[] target, int targetOffset, int targetCount,
                                      int fromIndex) {
    if (fromIndex >= sourceCount) {
      return (targetCount == 0 ? sourceCount : -1);
    }
    if (fromIndex < 0) {
      fromIndex = 0;
    }
    if (targetCount == 0) {
      return fromIndex;
    }

    byte first = target[targetOffset];
    // This is the last start position where the target still fits; a source of length 5 and a
    // target of length 2 give max 3.
    int max = sourceOffset + (sourceCount - targetCount);

    for (int i = sourceOffset + fromIndex; i <= max; i++) {
      /* Look for first byte. */
      if (source[i] != first) {
        while (++i <= max && source[i] != first) {
          ;
        }
      }

      /* Found first byte, now look at the rest of target */
      if (i <= max) {
        int j = i + 1;
        int end = j + targetCount - 1;
        // Compares the remaining target bytes, and j reaching end means all of them matched; for
        // example, target {2,3} in {1,2,3,2,3} returns 1.
        for (int k = targetOffset + 1; j < end && source[j] == target[k]; j++, k++) {;}

        if (j == end) {
          /* Found whole target. */
          return i - sourceOffset;
        }
      }
    }
    return -1;
  }



}
