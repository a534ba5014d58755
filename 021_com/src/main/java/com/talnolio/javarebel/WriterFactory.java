package com.talnolio.javarebel;

final class WriterFactory implements RuntimeFactory {

    /**
     * Each call returns a new DefaultAdapter over the given source.
     */
    public final ClassVisitor create(ClassSource source) {
        return new DefaultAdapter(source);
    }

}
