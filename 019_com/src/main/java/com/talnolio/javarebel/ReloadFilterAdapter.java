/*
 * Answers the resource-filter questions for ResourceFilterFacade, which ReloadRegistry's static
 * initializer points at an instance of this class: which methods are tracked, which classes count
 * as internal or library, and how a method name maps to a path. Tracking stays off until the first
 * reload clears ReloadComparator.BeforeReload, and internal exclusions apply only once
 * VmBooted.booted is set.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

import java.util.Set;

final class ReloadFilterAdapter implements ResourceFilterHooks {

    private Set<String> excludedNames = null;

    /**
     * Filled on first use after boot with the names of three classes from this package, so those
     * classes are treated as internal.
     */
    private Set<String> getExcludedNames() {
        if (excludedNames == null) {
            excludedNames = new ReloadSet<String>();
            excludedNames.add(ReloadInterceptor.class.getName());
            excludedNames.add(ReflectionForwarder.class.getName());
            excludedNames.add(ProxyInvoker.class.getName());
        }
        return excludedNames;
    }

    @Override
    public boolean isTracked(String methodName) {
        if (ReloadComparator.BeforeReload) {
            return false;
        }

        return "invokeWithParams2".equals(methodName) ||
               "invokeWithNoParams".equals(methodName) ||
               "invokeNewConstructorOneParam".equals(methodName) ||
               "invokeNewConstructor".equals(methodName);
    }

    @Override
    public boolean isInternal(String className) {
        // Only skip framework classes if after boot
        if (!VmBooted.booted) {
            return false;
        }

        return getExcludedNames().contains(className);
    }

    @Override
    public boolean isLibrary(String className) {
        return className.startsWith("_jr$ig$") || className.startsWith("_jr$ip$");
    }

    @Override
    public String mapPath(String methodName) {
        if ("_jr$$iniF".equals(methodName)) {
            return "<clinit>";
        }

        return methodName;
    }
}
