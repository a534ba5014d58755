/*
 * Records, for one class loader, which internal names are final, filling the set from addFinal or
 * from loaded classes found to be final.
 */
package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class FinalClassCache {
    /**
     * Held weakly; once the loader is gone, only names already recorded count as final.
     */
    private final WeakReference<ClassLoader> loaderRef;
    private final Set<String> finalNames = Collections.synchronizedSet(new HashSet<String>());

    FinalClassCache(ClassLoader loader) {
        this.loaderRef = new WeakReference<ClassLoader>(loader);
    }

    boolean isFinal(String type) {
        if (this.finalNames.contains(type)) return true;

        Class<?> clazz = findClass(type);
        if (clazz != null) {
            // A final class that getModule places in a module is not counted, and only positive
            // answers are stored, so false is checked again next time.
            boolean result = (Modifier.isFinal(clazz.getModifiers()) && com.talnolio.reload.ReloadSupport.getModule(clazz) == null);
            if (result) {
                addFinal(type);
            }
            return result;
        }
        return false;
    }

    private Class<?> findClass(String type) {
        ClassLoader loader = this.loaderRef.get();
        if (loader == null) return null;
        return LoadedClassFinder.findLoadedClass(loader, type.replace('/', '.'));
    }

    void addFinal(String name) {
        this.finalNames.add(name);
    }
}
