/*
 * Hands back a fresh ClassAdapter around the given ClassWriter on each call.
 */
package com.talnolio.javarebel;

final class ClassAdapterFactory2 implements ClassWriterFactory {
    public ClassVisitor create(ClassWriter cw) {
        return new ClassAdapter(cw);
    }
}
