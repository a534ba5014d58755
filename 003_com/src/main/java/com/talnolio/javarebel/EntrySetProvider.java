package com.talnolio.javarebel;

import java.util.Set;

/**
 * A provider for JarResourceEntry instances.
 */
public interface EntrySetProvider {

    /**
     * Returns the set of all entries.
     *
     * @return The set of all entries
     */
    Set getAllEntries();

    /**
     * Returns the set of all entries of the given path (resource name).
     *
     * @param path The path (resource name)
     *
     * @return The set of all entries of the given path (resource name)
     */
    Set getEntriesFor(String path);
}
