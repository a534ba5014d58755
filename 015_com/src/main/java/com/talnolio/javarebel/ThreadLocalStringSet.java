/*
 * Static per-thread string set. Entries a thread adds are visible only to that thread and stay
 * until that thread removes them.
 */
package com.talnolio.javarebel;

import java.util.Set;

public class ThreadLocalStringSet {
    private static final ThreadLocal<Set<String>> threadSets = new StringSetThreadLocal2();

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
