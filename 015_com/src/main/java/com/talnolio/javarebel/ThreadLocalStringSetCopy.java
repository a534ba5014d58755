/*
 * Same per-thread set operations, backed by a separate ThreadLocal, so its entries never mix with
 * ThreadLocalStringSet's.
 */
package com.talnolio.javarebel;

import java.util.Set;

public class ThreadLocalStringSetCopy {
    private static final ThreadLocal<Set<String>> threadSets = new StringSetThreadLocalCopy();

    public static boolean isPresent(String string) {
        return threadSets.get().contains(string);
    }

    public static void addEntry(String entry) {
        threadSets.get().add(entry);
    }

    public static void removeEntry(String entry) {
        threadSets.get().remove(entry);
    }
}
