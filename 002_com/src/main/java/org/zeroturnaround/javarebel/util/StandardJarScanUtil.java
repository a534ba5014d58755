package org.zeroturnaround.javarebel.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Util class to be used inside <code>StandardJarScanFilter.check()</code>.
 * Holds a set per thread.
 */
public class StandardJarScanUtil {

    private static final ThreadLocal<Set<?>> threadLocal = new ThreadLocal<Set<?>>() {
        @Override
        protected Set<?> initialValue() {
            return new HashSet<Object>();
        }
    };

    /**
     * To be called to access the current thread associated set.
     *
     * @return thread local collection
     */
    public static Set<?> getSet() {
        return threadLocal.get();
    }

    /**
     * To be called to do the cleanup.
     */
    public static void cleanup() {
        // Drops this thread's set, so the next getSet() on the same thread starts with a new empty
        // one.
        threadLocal.remove();
    }
}
