/*
 * Creates ClassHandles from class files, releases them, and exposes the current store.
 */
package com.talnolio.javarebel;

public interface TypeHandler
{
    ClassHandle create(ClassFile classFile, long timestamp) throws DefaultComponent;

    void release(ClassHandle typeBinding);

    DefaultStore current();
}
