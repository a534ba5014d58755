/*
 * Hashes arrays with the 31-multiplier scheme, prints object arrays as bracketed lists, and
 * searches one byte array for another. contains and indexOf run indexOfFrom over the whole of both
 * arrays from position zero. The search scans for the target's first byte and then compares the
 * remaining bytes at that spot.
 */
package com.talnolio.javarebel;

public class ArrayUtils2 {

    public static int hashObjects(Object[] a) {
        // A null array hashes to 0 and an empty one to 1, so the two stay distinct.
        if (a == null) {
            return 0;
        }
        final int prime = 31;
        int result = 1;
        for (int i = 0; i < a.length; i++) {
            result = prime * result + ((a[i] == null) ? 0 : a[i].hashCode());
        }
        return result;
    }

    public static int hashBytes(byte[] a) {
        if (a == null) {
            return 0;
        }
        final int prime = 31;
        int result = 1;
        for (int i = 0; i < a.length; i++) {
            // Bytes are added as signed values; for {1, 2} the result is 31 * (31 * 1 + 1) + 2 =
            // 994.
            result = prime * result + a[i];
        }
        return result;
    }

    public static String arrayToString(Object[] a) {
        if (a == null) return "null";
        int iMax = a.length - 1;
        // The loop below has no condition of its own and leaves only through the return when i
        // reaches iMax, so the empty case must exit here.
        if (iMax == -1) return "[]";

        StringBuffer b = new StringBuffer();
        b.append('[');
        for (int i = 0;; i++) {
            b.append(String.valueOf(a[i]));
            if (i == iMax) return b.append(']').toString();
            b.append(", ");
        }
    }

    static public boolean contains(byte[] source, byte[] target) {
        return indexOf(source, target) > -1;
    }

    public static int indexOf(byte[] source, byte[] target) {
        // A null source or target throws NullPointerException when its length is read.
        return indexOfFrom(source, 0, source.length, target, 0, target.length, 0);
    }

    /**
     * Finds the first occurrence of the target bytes in the source bytes, starting at fromIndex.
     */
    private static int indexOfFrom(byte[] source, int sourceOffset, int sourceCount,
        byte[] target, int targetOffset, int targetCount,
        int fromIndex) {
        // Past the end of the source, an empty target still matches there, at sourceCount; any
        // other target cannot match.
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
        // max is the last start index where the whole target still fits; a 5-byte source and a
        // 2-byte target give max 3.
        int max = sourceOffset + (sourceCount - targetCount);

        for (int i = sourceOffset + fromIndex; i <= max; i++) {
            /*
             * Look for first byte.
             */
            if (source[i] != first) {
                while (++i <= max && source[i] != first) ;
            }

            /*
             * Found first byte, now look at the rest of the target
             */
            if (i <= max) {
                int j = i + 1;
                // end is one past the last source byte to compare. The loop stops at the first
                // mismatch, so j reaches end only if all remaining target bytes match. For source
                // {1,2,3} and target {2,3}: i = 1, j = 2, end = 3, one byte matches, j = 3, and 1
                // is returned.
                int end = j + targetCount - 1;
                for (int k = targetOffset + 1; j < end && source[j]
                    == target[k]; j++, k++) ;

                if (j == end) {
                    /*
                     * Found whole target.
                     */
                    return i - sourceOffset;
                }
            }
        }
        return -1;
    }

}
