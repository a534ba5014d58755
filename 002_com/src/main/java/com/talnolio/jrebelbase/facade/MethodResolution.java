/*
 * Result of a method search: the declaring class plus a resolver entry, a reflective Method, or
 * neither, with access flags taken from whichever is present.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.ResolvedMethod;

import java.lang.reflect.Method;

public class MethodResolution {

    public final Class<?> clazz;
    public final ResolvedMethod info;
    public final Method method;
    public final int modifier;

    MethodResolution(final Class<?> clazz, final ResolvedMethod info, final Method method, final int defaultModifier) {
        this.clazz = clazz;
        this.info = info;
        this.method = method;
        // Resolver flags take precedence, then Method modifiers; defaultModifier counts only when
        // both are null.
        this.modifier = (null != info ? info.access : (null != method) ? method.getModifiers() : defaultModifier);
    }

    public int getModifiers() {
        return modifier;
    }

}
