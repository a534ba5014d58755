package com.talnolio.javarebel;

/**
 * Some array utils.
 * 
 */
public class ArrayUtils2 {

    /**
     * @return The hashCode of the array content.
     */
    public static int hashArray(Object[] arr) {
        final int prime = 31;
        // A null array gives 0 and an empty array gives 1, so the two hash differently. Null
        // elements count as 0.
        if (arr == null) return 0;
        int result = 1;
        for (int i = 0; i < arr.length; i++)
            result = prime * result + ((arr[i] == null) ? 0 : arr[i].hashCode());
        return result;
    }
    
    /**
     * @return The hashCode of the array content.
     */
    public static int hashBytes(byte[] arr) {
        final int prime = 31;
        if (arr == null) return 0;
        int result = 1;
        // Bytes are signed, so 0xFF adds -1. For {1, 2} the result is 31*(31*1+1)+2 = 994.
        for (int i = 0; i < arr.length; i++)
            result = prime * result + arr[i];
        return result;
    }

    /**
     * Utility method that puts the toString() of each element into a StringBuffer.
     */
    public static String toArrayString(Object[] objects) {
        if (objects == null) return "null";
        int l = objects.length-1;
        if (l == -1) return "[]";
        StringBuffer sb = new StringBuffer();
        sb.append('[');
        // The loop ends only through the return at the last index. The empty case is handled
        // above, so objects[0] always exists here.
        for (int i = 0; true; i++) {
            sb.append(String.valueOf(objects[i]));
            if (i == l) {
                return sb.append(']').toString();
            }
            else {
                sb.append(", ");
            }
        }
    }
}
