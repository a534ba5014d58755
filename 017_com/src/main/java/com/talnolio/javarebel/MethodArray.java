package com.talnolio.javarebel;

import java.lang.reflect.Method;

/** Holds an array of {@link Method} objects.
 * 
 *
 */
final class MethodArray {

    /** The methods. */
    private final Method[] methods;
    
    /**
     * Constructor.
     * @param methods the methods
     */
    public MethodArray(Method[] methods) {
        // The caller's array is stored without copying. Only getMethods copies.
        this.methods = methods;
    }
    
    
    public Method[] getMethods() {
        Method[] m = new Method[this.methods.length];
        System.arraycopy(this.methods, 0, m, 0, this.methods.length);
        return m;
    }
}
