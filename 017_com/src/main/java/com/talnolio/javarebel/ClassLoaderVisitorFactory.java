package com.talnolio.javarebel;

/**
 * Creates a new ClassLoaderClassVisitor on every call. The factory itself keeps no state.
 */
final class ClassLoaderVisitorFactory implements ClassVisitorWrapper {
    public ClassVisitor transform(ClassVisitor next) {
        return new ClassLoaderClassVisitor(next);
    }
}
