/*
 * Holds a class's methods in three forms: an array taken from one map's values and copied on each
 * read, a second map returned as is, and an index by MethodKey2 built in the constructor.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Method cache. */
final class MethodCache {

    /** Array of methods. */
    private final Method[] methods;

    /** Hash of methods. */
    private final Map lookup;
    
    private final Map byKey;

    /** Constructor. */
    public MethodCache(Map arrayMap, Map methodMap) {
        this.methods = (Method[]) arrayMap.values().toArray(new Method[arrayMap.values().size()]);
        this.lookup = methodMap;
        this.byKey = new HashMap();
        for (int a = 0; a < methods.length; a++) {
            MethodKey2 key = new MethodKey2(methods[a]);
            Method previous = (Method)this.byKey.get(key);
            
            // When two methods share a key, the later one replaces the kept one only if the kept
            // return type is assignable from its own. Object then String keeps String, String then
            // Object also keeps String, and equal types keep the later one.
            if (previous == null ||
                (previous.getReturnType().isAssignableFrom( methods[a].getReturnType()))) {
                this.byKey.put(key, methods[a]);
            }
        }
    }

    /** Method to get all methods of this class */
    public Method[] getMethods() {
        Method[] m = new Method[this.methods.length];
        System.arraycopy(this.methods, 0, m, 0, this.methods.length);
        return m;
    }

    /** Method that returns contents of lookup table. */
    public Map getLookup() {
        return this.lookup;
    }

    public Method getMethod(MethodKey2 key) {
        return (Method) this.byKey.get(key);
    }
}
