package com.talnolio.javarebel;

// imitate methods from Arrays and add some more
public class ArrayUtils {

  /**
   * Same formula as Arrays.hashCode: null gives 0, an empty array gives 1, and null elements add
   * 0.
   */
  public static int arrayHashCode(Object[] a) {
    if (a == null)
      return 0;

    int result = 1;

    for (int i = 0; i < a.length; i++)
      result = 31 * result + (a[i] == null ? 0 : a[i].hashCode());

    return result;
  }

  public static int byteArrayHashCode(byte[] a) {
    if (a == null)
      return 0;

    int result = 1;

    // Bytes are added as signed values, so byte -1 contributes -1.
    for (int i = 0; i < a.length; i++)
      result = 31 * result + a[i];

    return result;
  }

  /**
   * Same format as Arrays.toString. For example, {1, null} gives "[1, null]".
   */
  public static String arrayToString(Object[] a) {
    if (a == null) {
      return "null";
    }
    int len = a.length - 1;
    if (len == -1) {
      return "[]";
    }
    StringBuilder sb = new StringBuilder();
    sb.append('[');
    for (int i = 0;; i++) {
      sb.append(String.valueOf(a[i]));
      if (i == len) {
        return sb.append(']').toString();
      }
      sb.append(", ");
    }
  }

  public static boolean containsBytes(byte[] source, byte[] search) {
    // An empty search array always counts as contained, since the search returns 0. A null source
    // throws NullPointerException.
    return indexOfBytes(source, search) > -1;
  }

  private static int indexOfBytes(byte[] source, byte[] search) {
    return indexOf(source, 0, source.length,
                    search, 0, search.length, 0);
  }

  /**
   * Searches for the target bytes in the source bytes.
   *
   * @param   source       the bytes being searched.
   * @param   sourceOffset offset of the source bytes.
   * @param   sourceCount  count of the source bytes.
   * @param   target       the bytes being searched for.
   * @param   targetOffset offset of the target bytes.
   * @param   targetCount  count of the target bytes.
   * @param   fromIndex    the index to begin searching from.
   */
  private static int indexOf(byte[] source, int sourceOffset, int sourceCount,
                             byte[] target, int targetOffset, int targetCount,
                             int fromIndex) {
    if (fromIndex >= sourceCount) {
      // At or past the end, only an empty target matches, at the end position.
      return (targetCount == 0 ? sourceCount : -1);
    }
    if (fromIndex < 0) {
      fromIndex = 0;
    }
    if (targetCount == 0) {
      return fromIndex;
    }

    byte first = target[targetOffset];
    // Last start index where the whole target still fits. For a source of 5 bytes and a target of
    // 2, max is 3.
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
        // j stops at end, one past the last byte compared. Reaching end means all targetCount
        // bytes matched.
        for (int k = targetOffset + 1; j < end && source[j]
                == target[k]; j++, k++) {
          ;
        }

        if (j == end) {
          /* Found whole target. */
          return i - sourceOffset;
        }
      }
    }
    return -1;
  }
}
