/*
 * Resolves methods by MethodKey2 in the map given at construction; a missing key yields null.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Map;

final class MethodLookup {
    
    private final Map map;
    
    public MethodLookup(Map map) {
        this.map = map;
    }
    
    public Method getMethod(MethodKey2 key){
        return (Method) this.map.get(key);
    }

}
