package com.talnolio.javarebel;

/**
 * Factory for the visitors that instrument a reloadable class itself, so that its methods go
 * through the runtime's accessors.
 *
 * @see ReloadingClassVisitor2
 */
final class InstrumentedClassFactory implements ClassWriterFactory {
    private final RebelRuntime runtime;
    private final String name;

    InstrumentedClassFactory(final RebelRuntime runtime, final String name) {
        this.runtime = runtime;
        this.name = name;
    }

    public final ClassVisitor create(final ClassWriter clazz) {
        return new ReloadingClassVisitor2(clazz, name, runtime);
    }
}
