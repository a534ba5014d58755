/*
 * Creates a ClassMethodWrapper around each given ClassSource.
 */
package com.talnolio.javarebel;

final class ClassAdapterFactory implements RuntimeFactory {

    public ClassVisitor create(ClassSource source) {
        return new ClassMethodWrapper(source);
    }
}
