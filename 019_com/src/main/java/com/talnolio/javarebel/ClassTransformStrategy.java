/*
 * Base for the per-kind transformation setups: it holds the class name, the internal name, the
 * defining loader and the original bytes, and subclasses chain visitors around a given one in
 * wrap. isModified reports true unless a subclass overrides it.
 */
package com.talnolio.javarebel;

abstract class ClassTransformStrategy {

    protected final String className;
    protected final String internalName;
    protected final ClassLoader loader;
    protected final byte[] bytes;

    ClassTransformStrategy(String className, String rawName, ClassLoader loader, byte[] bytes) {
        this.className = className;
        this.internalName = rawName;
        this.loader = loader;
        this.bytes = bytes;
    }

    abstract ClassVisitor wrap(ClassVisitor main);

    boolean isModified() {
        return true;
    }
}
