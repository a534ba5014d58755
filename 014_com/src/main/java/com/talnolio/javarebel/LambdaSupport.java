/*
 * Normalizes lambda class names and gives identity-based hashing and equality helpers.
 */
package com.talnolio.javarebel;

public class LambdaSupport {
    // strip the part between "$$M$" and "$$Lambda" out of the lambda class name
    public static String fixLambdaName(Class<?> clz, String name) {
        int idxm = name.indexOf("$$M$");
        if (idxm == -1) return name;
        int idxl = name.indexOf("$$Lambda");
        // Only strips when "$$Lambda" occurs at or after "$$M$"; for example "a.B$$M$x$$Lambda$1"
        // becomes "a.B$$Lambda$1".
        if (idxl != -1 && idxl >= idxm) {
            String base = name.substring(0, idxm);
            String lambda = name.substring(idxl);
            return base + lambda;
        }
        return name;
    }

    // identity based hashing and equality

    public static int hash(Object obj) {
        return System.identityHashCode(obj);
    }

    public static boolean eq(Object a, Object b) {
        return a == b;
    }

    /**
     * Compares element by element with ==, not equals; two nulls or the same array count as equal.
     */
    public static boolean arrayEq(Object[] a, Object[] b) {
        if (a == b) return true;
        if (a == null || b == null || a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }
}
