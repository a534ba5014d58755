package com.talnolio.javarebel;

/**
 * Creates a new DefaultAdapter for each class source and keeps no state itself.
 */
final class ReloadAdapterFactory implements RuntimeFactory
{
    public final ClassVisitor create(ClassSource source)
    {
        return new DefaultAdapter(source);
    }
}
