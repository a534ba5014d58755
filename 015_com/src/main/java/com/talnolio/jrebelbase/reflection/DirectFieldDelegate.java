/*
 * Reads and writes a field through a platform FieldAccessor. The accessor is made once, at
 * construction, by the ReflectionFactory that ReflectionFieldAccessor shares, and overrideAccess
 * is passed through to that factory.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

import sun.reflect.FieldAccessor;

class DirectFieldDelegate implements FieldDelegate {

    final FieldAccessor accessor;

    DirectFieldDelegate(Field field, boolean overrideAccess) {
        this.accessor = ReflectionFieldAccessor.reflectionFactory.newFieldAccessor(field, overrideAccess);
    }

    public void write(Object target, Object value) throws IllegalArgumentException, IllegalAccessException {
        accessor.set(target, value);
    }

    public Object read(Object target) throws IllegalArgumentException {
        return accessor.get(target);
    }

}
