/*
 * Looks up the reflective Method handles that VfsFile calls on org.jboss.vfs.VirtualFile objects
 * and caches them per class. forClass builds the handle set once for each Class object and reuses
 * it afterwards. Because the key is the Class object, same-named classes from different loaders
 * get separate entries.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Cached java.lang.reflect.Method objects for accessing methods of org.jboss.vfs.VirtualFile instances.
 *
 */
class VfsFileMethods {

    private static Map<Class<?>, VfsFileMethods> cache = new HashMap<Class<?>, VfsFileMethods>();
    
    public final Method isFileMethod;
    public final Method isDirectoryMethod;
    public final Method getParentMethod;
    public final Method getNameMethod;
    public final Method toUrlMethod;
    public final Method getChildrenMethod;
    public final Method getPathNameRelativeToMethod;
    public final Method openStreamMethod;
    public final Method getPhysicalFileMethod;
    
    public synchronized static VfsFileMethods forClass(Class<?> clazz) {
        try {
            // If any lookup fails, nothing is cached and the exception is rethrown unchecked, so
            // the next call tries the lookup again.
            if (!cache.containsKey(clazz)) {
                VfsFileMethods methods = new VfsFileMethods(clazz);
                cache.put(clazz, methods);
            }
            return cache.get(clazz);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    private VfsFileMethods(Class<?> clazz) throws SecurityException, NoSuchMethodException {
        isFileMethod = findMethod(clazz, "isFile");
        isDirectoryMethod = findMethod(clazz, "isDirectory");
        getParentMethod = findMethod(clazz, "getParent");
        getNameMethod = findMethod(clazz, "getName");
        toUrlMethod = findMethod(clazz, "toURL");
        getChildrenMethod = findMethod(clazz, "getChildren");
        getPathNameRelativeToMethod = findMethod(clazz, "getPathNameRelativeTo", clazz);
        openStreamMethod = findMethod(clazz, "openStream");
        getPhysicalFileMethod = findMethod(clazz, "getPhysicalFile");
    }

    private Method findMethod(Class<?> clazz, String name, Class<?>... types) throws SecurityException, NoSuchMethodException {
        // getDeclaredMethod sees only methods declared on this exact class, not inherited ones;
        // setAccessible then allows calling them even when they are not public.
        Method m = clazz.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

}
