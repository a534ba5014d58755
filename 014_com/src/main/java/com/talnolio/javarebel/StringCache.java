/*
 * Interns strings as integer ids. An id is the string's position in idToString, and stringToId
 * maps back. Ids are handed out 0, 1, 2 in first-seen order and are never reused or removed, so
 * "a", "b", "a" get 0, 1, 0. All access to the two collections happens under the class lock, which
 * keeps them in step.
 */
package com.talnolio.javarebel;

import java.util.List;
import java.util.Map;

public class StringCache {

    private final static Map<String,Integer>   stringToId = new DefaultHashMap<String, Integer>(1000);
    private final static List<String>          idToString = new ArrayCollection<String>(1000);

    /**
     * Null maps to null. The lookup is timed when PerfTimer supplies a stopwatch.
     */
    public synchronized static Integer getOrCreateId(String text) {
        if (text == null) {
            return null;
        }

        PerfTimer timer = PerfTimer.createStopWatch("StringCache#key");
        try {
            Integer ret = stringToId.get(text);
            if (ret == null) {
                idToString.add(text);
                ret = idToString.size()-1;

                stringToId.put(text, ret);
            }

            return ret;
        } finally {
            if (timer != null) {
                timer.stop();
            }
        }
    }

    /**
     * Unboxing form of getOrCreateId; a null argument gives a null Integer, and unboxing it throws
     * NullPointerException.
     */
    public static int getId(String value) {
        return getOrCreateId(value);
    }

    public synchronized static Integer[] getOrCreateIds(String[] cp) {
        if (cp == null) {
            return null;
        }

        Integer[] ret = new Integer[cp.length];
        for (int i = 0; i < cp.length; i++) {
            ret[i] = getOrCreateId(cp[i]);
        }
        return ret;
    }

    public synchronized static String getString(Integer id) {
        if (id == null) {
            return null;
        }

        return idToString.get(id);
    }

    public synchronized static String[] getStrings(Integer[] cp) {
        if (cp == null) {
            return null;
        }

        PerfTimer timer = PerfTimer.createStopWatch("StringCache#values");
        try {
            String[] ret = new String[cp.length];
            for (int i = 0; i < cp.length; i++) {
                ret[i] = getString(cp[i]);
            }

            return ret;
        } finally {
            if (timer != null) {
                timer.stop();
            }
        }
    }

    public synchronized static long size() {
        return idToString.size();
    }

    /**
     * Counts two bytes per character, so "abc" adds 6. Object and collection overhead is not
     * included.
     */
    public synchronized static long estimatedBytes() {
        long ret = 0;
        for (String str : idToString) {
            ret += str.length() * 2;
        }

        return ret;
    }

}
