/*
 * Wraps the given ClassWriter in a new DefaultAdapter on every create call.
 */
package com.talnolio.javarebel;

final class ReloadAdapterFactory implements ClassWriterFactory
{
    public final ClassVisitor create(ClassWriter source)
    {
        return new DefaultAdapter(source);
    }
}
