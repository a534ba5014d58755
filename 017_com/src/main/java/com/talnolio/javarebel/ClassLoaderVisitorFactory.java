/*
 * Wraps the next visitor in the chain with a ClassLoaderClassVisitor.
 */
package com.talnolio.javarebel;

final class ClassLoaderVisitorFactory implements ClassVisitorBuilder {
    public ClassVisitor build(ClassVisitor next) {
        return new ClassLoaderClassVisitor(next);
    }
}
