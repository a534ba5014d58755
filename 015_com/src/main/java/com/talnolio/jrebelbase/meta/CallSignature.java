/*
 * Immutable holder for one call's receiver, declaring class, parameter types and return type. The
 * parameter array is kept as passed in, not copied.
 */
package com.talnolio.jrebelbase.meta;

public class CallSignature {
    public final Object receiver;
    public final Class<?> declaringClass;
    public final Class<?>[] parameterTypes;
    public final Class<?> returnType;

    public CallSignature(Object receiver, Class<?> declaringClass, Class<?>[] parameterTypes, Class<?> returnType) {
        this.receiver = receiver;
        this.declaringClass = declaringClass;
        this.parameterTypes = parameterTypes;
        this.returnType = returnType;
    }
}
