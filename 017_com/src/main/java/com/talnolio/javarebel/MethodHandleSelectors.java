/*
 * Implements the selector entry points by calling one fixed method through a special method
 * handle. The handle skips virtual dispatch, so the declaring class's own body runs even when the
 * receiver overrides it. The lookup behind it is read once, at class load, from the private
 * IMPL_LOOKUP field. Only __jr_selector__ does work: the package and static selectors return null
 * and __rebel_clinit is empty.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Selectors that call a method through a special method handle
 * obtained from the trusted lookup.
 */
public class MethodHandleSelectors implements RebelSelectors {
    
    /**
     * Caches the Class of MethodHandles.Lookup once acquireImplLookup has run.
     */
    static Class lookupClass;

    private static MethodHandles.Lookup acquireImplLookup() {
        try {
            Class aLookupClass = lookupClass == null ? lookupClass = new MethodHandles.Lookup[0].getClass().getComponentType() : lookupClass;
            Field f = aLookupClass.getDeclaredField("IMPL_LOOKUP");
            f.setAccessible(true);
            // IMPL_LOOKUP is static, so get takes null. Any failure is logged and turns into a
            // null lookup.
            return (MethodHandles.Lookup) f.get(null);
        } catch (Throwable e) {
            RebelLogger.getInstance("Core").info("Acquiring lookup failed with: " + e.getMessage(), e);
            return null;
        }
    }

    private static MethodHandles.Lookup implLookup = acquireImplLookup();

    private final MethodHandle handle;

    public MethodHandleSelectors(Method method) {
        Class declaringClass = method.getDeclaringClass();

        MethodHandle handle = null;
        try {
            // The declaring class serves as both target and special caller. The handle stays null
            // when the lookup is missing or resolution fails.
            handle = implLookup == null ? null : implLookup
                .in(declaringClass)
                .findSpecial(
                    declaringClass, 
                    method.getName(), 
                    MethodType.methodType(method.getReturnType(), method.getParameterTypes()),
                    declaringClass
                );
        } catch (NoSuchMethodException e) {
            RebelLogger.getInstance("Core").info("Special lookup failed with: " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            RebelLogger.getInstance("Core").info("Special lookup failed with: " + e.getMessage(), e);
        }
        this.handle = handle;
    }

    public void __rebel_clinit() {}

    public Object __jr_selector__(int stop, Object proxyObject, Object[] params) {
        try {
            // stop is ignored. bindTo makes proxyObject the first argument, and params supplies
            // the rest. A null handle throws NullPointerException, which the first catch rethrows;
            // checked exceptions and Errors are logged and wrapped.
            return this.handle.bindTo(proxyObject).invokeWithArguments(params);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            RebelLogger.getInstance("Core").info("We got an exception when calling the taget: " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    public Object __jr_package_selector__(int stop, Object proxyObject, Object[] params) {
        return null;
    }

    public Object __jr_static_selector__(int stop, Object[] params) {
        return null;
    }
}
