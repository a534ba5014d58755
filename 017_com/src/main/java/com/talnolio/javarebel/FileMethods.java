/*
 * Caches, per class, reflective handles to a fixed set of file-like operations declared on that
 * class. forClass builds an instance on the first request for a class and returns that same
 * instance afterwards. The constructor resolves every handle eagerly, so a class lacking any one
 * of them yields no instance at all.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class FileMethods {    

    private static Map cache = new HashMap();

    public static synchronized FileMethods forClass(Class clazz){
        try {
            // A lookup failure is wrapped in RuntimeException and nothing is cached, so a later
            // call for the same class tries again; the method is synchronized because the cache is
            // a plain HashMap.
            if (!cache.containsKey(clazz)) {
                FileMethods fm = new FileMethods(clazz);
                cache.put(clazz, fm);
            }
            return (FileMethods) cache.get(clazz);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final Method isFile;
    public final Method isDirectory;
    public final Method getParent;
    public final Method getName;
    public final Method toURL;
    public final Method getChildren;
    public final Method getPathNameRelativeTo;
    public final Method openStream;
    public final Method getPhysicalFile;

    private FileMethods(Class clazz) throws SecurityException, NoSuchMethodException {
        this.isFile = lookupMethod(clazz, "isFile", new Class[0]);
        this.isDirectory = lookupMethod(clazz, "isDirectory", new Class[0]);
        this.getParent = lookupMethod(clazz, "getParent", new Class[0]);
        this.getName = lookupMethod(clazz, "getName", new Class[0]);
        this.toURL = lookupMethod(clazz, "toURL", new Class[0]);
        this.getChildren = lookupMethod(clazz, "getChildren", new Class[0]);
        this.getPathNameRelativeTo = lookupMethod(clazz, "getPathNameRelativeTo", new Class[] {clazz});
        this.openStream = lookupMethod(clazz, "openStream", new Class[0]);
        this.getPhysicalFile = lookupMethod(clazz, "getPhysicalFile", new Class[0]);
    }

    /**
     * getDeclaredMethod sees only methods declared on clazz itself, not inherited ones, and
     * setAccessible lets non-public ones be invoked.
     */
    private Method lookupMethod(Class clazz, String name, Class[] params) throws SecurityException, NoSuchMethodException {
        Method m = clazz.getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m;
    }

}
