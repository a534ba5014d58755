/*
 * Tracks per thread which class names are entered; other threads do not see these entries.
 */
package com.talnolio.javarebel;

import java.util.Set;

public class ActiveTracker {
    private static final ThreadLocal<Set<String>> activeSets = new ThreadSetLocal();

    public static boolean isActive(String className) {
        return activeSets.get().contains(className);
    }

    public static void enter(String className) {
        // A set, not a count: entering a name twice and then exiting once leaves it inactive.
        activeSets.get().add(className);
    }

    public static void exit(String className) {
        activeSets.get().remove(className);
    }
}
