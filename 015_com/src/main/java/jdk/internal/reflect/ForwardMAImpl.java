/*
 * A method accessor whose invoke ignores its target and arguments and returns null.
 */
package jdk.internal.reflect;

import java.lang.reflect.InvocationTargetException;

public class ForwardMAImpl extends MethodAccessorImpl {

    public Object invoke(Object obj, Object[] args) throws IllegalArgumentException, InvocationTargetException {
        return null;
    }
}
