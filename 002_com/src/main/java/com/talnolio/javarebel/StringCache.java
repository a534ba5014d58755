package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.StopWatch;

/**
 * Simple caching mechanism for String values.
 */
public class StringCache {

    /**
     * Mapping from String to it's index.
     */
    private static final Map<String, Integer> stringToIndex = new HashMap<String, Integer>(1000);

    /**
     * Mapping from index to it's String.
     */
    private static final List<String> indexToString = new ArrayList<String>(1000);

    // poor man's StringInterner
    private static final ConcurrentHashMap<String, String> internPool = new ConcurrentHashMap<String, String>(1000);

    /**
     * Static method to intern Strings.
     *
     * @param name String Name of the string to be interned
     * @return interned string
     */
    public static String intern(String name) {
        if (name == null)
            return null;
        // putIfAbsent returns the instance already stored, or null when name was just added and so
        // becomes the shared copy.
        String interned = internPool.putIfAbsent(name, name);
        if (interned != null)
            return interned;
        return name;
    }

    /**
     * Gets the index for the key.
     *
     * @param key key
     * @return index for the key
     */
    public synchronized static Integer getIndex(String key) {
        if (key == null) return null;
        StopWatch watch = PerfTimer.start("StringCache#key");
        // Interned first so both maps hold the shared instance for this value.
        key = intern(key);
        try {
            Integer index = stringToIndex.get(key);
            // New keys get the next list position, so indices run densely from 0 and are never
            // reassigned. The first key gets 0, the next 1.
            if (index == null) {
                indexToString.add(key);
                index = indexToString.size() - 1;
                stringToIndex.put(key, index);
            }
            return index;
        } finally {
            watch.stop();
        }
    }

    /**
     * A null key makes getIndex return null, and unboxing that throws NullPointerException.
     */
    public static int getIndexValue(String key) {
        return getIndex(key);
    }


    /**
     * Gets indices for each key.
     *
     * @param keys keys
     * @return indices for each key in the raw
     */
    public synchronized static Integer[] getIndices(String[] keys) {
        // A null element in keys gives a null entry at the same position.
        if (keys == null) return null;
        Integer[] result = new Integer[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = getIndex(keys[i]);
        }
        return result;
    }

    /**
     * Gets the most commonly used String value for the supplied index.
     *
     * @param index index
     * @return corresponding String
     */
    public synchronized static String getString(Integer index) {
        // An index never handed out by getIndex makes List.get throw IndexOutOfBoundsException.
        if (index == null) return null;
        // Java does Integer cache for -128 - 127 values
        return indexToString.get(index);
    }

    /**
     * Gets the most commonly used String value for the supplied indices.
     *
     * @param indices indices
     * @return corresponding Strings
     */
    public synchronized static String[] getStrings(Integer[] indices) {
        if (indices == null) return null;
        StopWatch watch = PerfTimer.start("StringCache#values");
        try {
            String[] result = new String[indices.length];
            for (int i = 0; i < indices.length; i++) {
                result[i] = getString(indices[i]);
            }

            return result;
        } finally {
            watch.stop();
        }
    }

    /**
     * For debugging purposes.
     *
     * @return number of strings in the cache.
     */
    public synchronized static long size() {
        // Counts indexed strings only; strings that were only interned are not included.
        return indexToString.size();
    }

    /**
     * For debugging purposes.
     *
     * @return approximate bytes used by strings in cache
     */
    public synchronized static long estimatedBytes() {
        long result = 0;
        for (String s : indexToString) {
            // Character data only, ignoring object overhead. For example, "abc" counts as 6.
            result += s.length() * 2; // chars in java as 2 bytes
        }
        return result;
    }
}
