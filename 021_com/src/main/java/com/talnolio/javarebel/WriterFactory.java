/*
 * Produces the class visitor for a writer by wrapping it in DefaultAdapter.
 */
package com.talnolio.javarebel;

final class WriterFactory implements ClassWriterFactory {

    public final ClassVisitor create(ClassWriter source) {
        return new DefaultAdapter(source);
    }

}
