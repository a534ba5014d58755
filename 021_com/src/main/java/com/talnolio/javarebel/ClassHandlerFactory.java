package com.talnolio.javarebel;

/**
 * Factory class for constructing new ReloadingClassVisitors
 *
 * @see ReloadingClassVisitor
 */
final class ClassHandlerFactory implements ClassWriterFactory {
    /**
     * Runtime to use when invoking the handler.
     */
    private final RebelRuntime runtime;
    /**
     * Name of the class handled by this factory.
     */
    private final String name;

    /**
     * Constructs a new <code>RuntimeFactory</code> for creating
     * instances of handlers using the runtime and name provided.
     *
     * @param runtime <code>RebelRuntime</code> in which context
     *                this factory was created
     * @param name name of the class handled by this factory
     */
    ClassHandlerFactory( final RebelRuntime runtime,
                         final String name ) {

        // Name and runtime are fixed for the life of the factory.
        this.runtime = runtime;
        this.name = name;
    }

    /**
     * Creates new <code>ReloadingClassVisitor</code> using the name and
     * runtime provided at factory creation time and the class file source
     * passed to this method at creation request time.
     *
     * @param clazz the source bearer of the class file bytes
     *
     * @return new <code>ReloadingClassVisitor</code>
     *
     * @see ReloadingClassVisitor
     * @see ClassSource
     */
    public final ClassVisitor create( final ClassWriter clazz ) {

        // Returns a new visitor on every call; only the name and runtime are shared between class
        // sources.
        return new ReloadingClassVisitor( clazz, name, runtime );

    }
}
