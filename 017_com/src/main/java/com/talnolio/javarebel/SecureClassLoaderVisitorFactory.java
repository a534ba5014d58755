/*
 * Wraps the next visitor in the chain with a SecureClassLoaderVisitor.
 */
package com.talnolio.javarebel;

final class SecureClassLoaderVisitorFactory implements ClassVisitorBuilder {
    public ClassVisitor build(ClassVisitor next) {
        return new SecureClassLoaderVisitor(next);
    }
}
