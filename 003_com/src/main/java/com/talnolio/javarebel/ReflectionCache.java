/*
 * Per-class member lookup that resolves fields, methods and constructors through MemberResolver
 * and remembers each result. The stored loader and type are passed to every resolver call, so
 * results depend on the class doing the lookup. Four separate maps, each keyed by a key object
 * built from the lookup arguments, keep repeated requests from running the resolver again.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

public class ReflectionCache {

    private ClassPath loader;
    private Class type;

    public ReflectionCache(ClassPath loader, Class clazz) {
        this.loader = loader;
        this.type = clazz;
    }

    public boolean checkAccess(int flags, Class clazz, boolean checkSubclass) {
        return MemberResolver.isMemberAccessible(flags, this.type, clazz, checkSubclass);
    }

    public Class loadClass(final String name) throws ReloadException {
        return MemberResolver.loadClassByName(loader, name);
    }

    public Class findClass(final String name) throws ReloadException {
        return MemberResolver.loadClassByDescriptor(loader, name);
    }

    /**
     * Cache for getMethod, keyed by owner class, name, return type and static flag.
     */
    private Map methodCache = new HashMap();

    /**
     * Resolves through findField, not a method finder. If the resolver returns null, null is
     * stored, so the next call finds null again and runs the resolver again.
     */
    public MemberInfo getMethod(Class clazz, String name, Class returnType, boolean staticFlag) throws ReloadException {
        MemberInfo member;
        MemberKey2 key = new MemberKey2(clazz, name, returnType, staticFlag);
        if ((member = (MemberInfo) methodCache.get(key)) == null) {
            member = MemberResolver.findField(this.type, clazz, name, returnType, staticFlag);
            methodCache.put(key, member);
        }
        return member;
    }

    /**
     * Cache for virtual-method lookups, keyed by class, name and argument string. It is kept apart
     * from the static cache, which uses the same key type.
     */
    private Map namedCache = new HashMap();

    public MemberInfo getVirtualMethod(Class clazz, String name, String args) throws ReloadException {
        MemberInfo member;
        MethodKey key = new MethodKey(clazz, name, args);
        if ((member = (MemberInfo) namedCache.get(key)) == null) {
            member = MemberResolver.findVirtualMethod(this.loader, this.type, clazz, name, args);
            namedCache.put(key, member);
        }
        return member;
    }

    private Map secondaryCache = new HashMap();

    /**
     * Uses the same key shape as getVirtualMethod but its own map, so a static and a virtual
     * lookup with the same signature do not overwrite each other.
     */
    public MemberInfo getStaticMethod(Class clazz, String name, String args) throws ReloadException {
        MemberInfo member;
        MethodKey key = new MethodKey(clazz, name, args);
        if ((member = (MemberInfo) secondaryCache.get(key)) == null) {
            member = MemberResolver.findStaticMethod(this.loader, this.type, clazz, name, args);
            secondaryCache.put(key, member);
        }
        return member;
    }

    private Map constructorCache = new HashMap();

    public MemberInfo getConstructor(Class clazz, String args) throws ReloadException {
        MemberInfo member;
        // Constructors are keyed under the name "<init>", so the cache key depends only on the
        // class and the argument string.
        MethodKey key = new MethodKey(clazz, "<init>", args);
        if ((member = (MemberInfo) constructorCache.get(key)) == null) {
            member = MemberResolver.findConstructor(this.loader, this.type, clazz, args);
            constructorCache.put(key, member);
        }
        return member;
    }

}
