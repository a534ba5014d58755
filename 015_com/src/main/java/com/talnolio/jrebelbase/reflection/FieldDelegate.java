/*
 * Read and write strategy for one field, chosen by ReflectionFieldAccessor.
 */
package com.talnolio.jrebelbase.reflection;

interface FieldDelegate {
    
    void write(Object target, Object value) throws IllegalArgumentException, IllegalAccessException;

    Object read(Object target) throws IllegalArgumentException;
    
}
