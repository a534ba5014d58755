package com.talnolio.javarebel;

/**
 * Creates a new SecureClassLoaderVisitor on every call. The factory itself keeps no state.
 */
final class SecureClassLoaderVisitorFactory implements ClassVisitorWrapper {
    public ClassVisitor transform(ClassVisitor next) {
        return new SecureClassLoaderVisitor(next);
    }
}
