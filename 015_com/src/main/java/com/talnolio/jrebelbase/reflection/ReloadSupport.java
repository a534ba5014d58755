/*
 * Keeps a per-thread nesting counter and combines it with the debugger flag and the reloader's
 * view of a class to decide whether generated code should be used.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.javarebel.DebuggerState;

import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReloadSupport {
    private static ThreadLocal<Integer> stackDepth = new ThreadLocal<Integer>();

    /**
     * A thread with no counter stays unset. Otherwise the count drops by one, and it can go below
     * zero if decrements outnumber increments.
     */
    public static void decOnStackCount() {
        Integer depth = stackDepth.get();
        if (depth == null)
            stackDepth.set(null);
        else
            stackDepth.set(depth - 1);
    }

    public static void incOnStackCount() {
        Integer depth = stackDepth.get();
        if (depth == null)
            stackDepth.set(1);
        else
            stackDepth.set(depth + 1);
    }

    /**
     * True only when DebuggerState.enabled is set and either this thread has a positive count or
     * the class is reloadable.
     */
    public static boolean shouldUseGenerated(Class<?> method) {
        return DebuggerState.enabled && (isOnStack() || shouldUseRebelInvoke(method));
    }

    /**
     * False when no Reloader instance is available.
     */
    public static boolean shouldUseRebelInvoke(Class<?> method) {
        Reloader reloader = ReloaderFactory.getInstance();
        return reloader != null && reloader.isReloadableClass(method);
    }

    private static boolean isOnStack() {
        Integer depth = stackDepth.get();
        return depth != null && depth > 0;
    }

}
