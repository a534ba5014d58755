package com.talnolio.javarebel;

import sun.reflect.ReflectionFactory;

/**
 * Static access to the {@link ReloadModule}s of class loaders.
 */
public final class ModuleAccess {
    public static final ReflectionFactory REFLECTION_FACTORY = ReflectionFactory.getReflectionFactory();

    private ModuleAccess() {
    }


    /**
     * Check if the class loader has a registered module group.
     *
     * @param sourceLoader candidate that will be tested.
     * @return true if candidate is loader recognized.
     */

    public static boolean isModuleLoader(ClassLoader sourceLoader) {
        return ReloadRegistry.getModule(sourceLoader) != null;
    }

    /**
     * Gets a module for the class-loader, registered under the given name.
     *
     * @param sourceLoader source class-loader
     * @param name         label name
     * @return {@link ReloadModule}
     */
    public static ReloadModule getModule(ClassLoader sourceLoader, String name) {
        return ReloadRegistry.getOrCreateModule(sourceLoader, name).createModule();
    }

    public static ReloadModule getModuleFor(ClassLoader sourceLoader) {
        // The name and the module are both taken from the origin loader, not the one passed in.
        sourceLoader = (ClassLoader) VersionUtils.getOrigin(sourceLoader);
        // The name is the loader's class name plus its identity hash as eight hex digits, e.g.
        // hash 123456 gives "...:0001e240".
        return getModule(sourceLoader,
                String.format("%s:%08x"
                        , sourceLoader.getClass().getName()
                        , IdentityHashes.getIdentityHashCode(sourceLoader)));
    }

}
