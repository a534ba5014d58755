/*
 * Its invoke ignores both the target object and the argument array, so it can stand in where no
 * call should happen.
 */
package sun.reflect;

import java.lang.reflect.InvocationTargetException;

/**
 * null对象，不进行任何操作，反射操作结果为 null。
 */
public class NullMethodAccessor extends MethodAccessorImpl {
    public Object invoke(Object obj, Object[] args) throws IllegalArgumentException, InvocationTargetException {
        return null;
    }
}
