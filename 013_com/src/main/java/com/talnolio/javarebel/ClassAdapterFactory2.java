package com.talnolio.javarebel;

final class ClassAdapterFactory2 implements ClassWriterFactory {
    /**
     * Each call wraps the given writer in a new ClassVisitorAdapter.
     */
    public ClassVisitor create(ByteCodeWriter cw) {
        return new ClassVisitorAdapter(cw);
    }
}
