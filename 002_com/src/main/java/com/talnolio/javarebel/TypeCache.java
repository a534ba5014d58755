/*
 * Holds one loader's rewrite settings and memoizes final-class answers: isFinalClass asks
 * ClassUtil for this loader and isBootFinal for the bootstrap loader, and each keeps its answers
 * in its own map.
 */
package com.talnolio.javarebel;

import java.util.Map;

public class TypeCache {
    private final ClassLoader loader;
    private final Class<?> bootClass;
    private final boolean checkFinal;
    private final boolean skipFinal;

    private final com.talnolio.reload.ClassVersions config;

    private final Map<String, Boolean> resultCache = new DefaultHashMap<>();
    private final Map<String, Boolean> bootResultCache = new DefaultHashMap<>();

    public TypeCache(ClassLoader loader, Class<?> bootClass, boolean checkFinal, boolean skipFinal, com.talnolio.reload.ClassVersions config) {
        this.loader = loader;
        this.bootClass = bootClass;
        this.checkFinal = checkFinal;
        this.skipFinal = skipFinal;
        this.config = config;
    }

    /**
     * This form leaves bootClass and config null.
     */
    public TypeCache(ClassLoader loader, boolean checkFinal, boolean skipFinal) {
        this(loader, null, checkFinal, skipFinal, null);
    }

    /**
     * A result put here answers both the loader query and the bootstrap query for that name.
     */
    public void putResult(String cname, Boolean fin) {
        this.resultCache.put(cname, fin);
        this.bootResultCache.put(cname, fin);
    }

    public ClassLoader getLoader() {
        return this.loader;
    }

    public Class<?> getBootClass() {
        return this.bootClass;
    }

    public boolean isCheckFinal() {
        return this.checkFinal;
    }

    public boolean isSkipFinal() {
        return this.skipFinal;
    }

    public com.talnolio.reload.ClassVersions getConfig() {
        return this.config;
    }


    /**
     * False answers are stored as well, so a later markFinal for that name is not seen by this
     * instance.
     */
    public boolean isFinalClass(String clazz) {
        Boolean cached = this.resultCache.get(clazz);
        if (cached != null) return cached.booleanValue();

        boolean result = com.talnolio.javarebel.ClassUtil.isFinalClass(this.loader, clazz);
        this.resultCache.put(clazz, Boolean.valueOf(result));
        return result;
    }

    public boolean isBootFinal(String clazz) {
        Boolean cached = this.bootResultCache.get(clazz);
        if (cached != null) return cached.booleanValue();

        boolean result = com.talnolio.javarebel.ClassUtil.isFinalClass(null, clazz);
        this.bootResultCache.put(clazz, Boolean.valueOf(result));
        return result;
    }
}
