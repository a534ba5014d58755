package com.talnolio.javarebel;

final class ClassAdapterFactory3 implements ClassWriterFactory {
    /**
     * Each call wraps the given writer in a new ClassVisitorAdapter.
     */
    public ClassVisitor create(ByteCodeWriter cw) {
        return new ClassVisitorAdapter(cw);
    }
}
