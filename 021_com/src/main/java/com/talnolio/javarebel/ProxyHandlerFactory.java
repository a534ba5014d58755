package com.talnolio.javarebel;

/**
 * Handler factory for javassist proxy classes.
 */
final class ProxyHandlerFactory implements ClassWriterFactory {

    /**
     * Creates a new <code>ClassVisitor</code> using the
     * class source passed to this method at creation
     * request time.
     *
     * @param clazz the source bearer of the class file bytes
     *
     * @return new <code>ClassVisitor</code> for this class
     *
     * @see ClassVisitor
     * @see ClassSource
     */
    public final ClassVisitor create( final ClassWriter clazz ) {

        // Needs no runtime or name. It is registered only when RebelBootstrap.bypassForbidden is
        // set.
        return new DefaultAdapter( clazz );
    }
}
