/*
 * Builds the visitor chain for the system kind. Events go through SystemTransformVisitor,
 * ClassEnhancer, ReloadGuard, InstrumentingClassRewriter and ClassPreprocessor straight into main,
 * with no loader wrapper or deferral. The rewriter is also handed to ClassEnhancer and to
 * SystemTransformVisitor, which asks it for hasRebelCtor.
 */
package com.talnolio.javarebel;

class SystemStrategy extends ClassTransformStrategy {

    private final boolean reloadable;

    SystemStrategy(String className, String internalName, ClassLoader loader, byte[] bytes,
            boolean isReloadable) {
        super(className, internalName, loader, bytes);
        reloadable = isReloadable;
    }

    @Override
    public ClassVisitor wrap(ClassVisitor main) {
        ClassPreprocessor cp = new ClassPreprocessor(main);
        InstrumentingClassRewriter rl = new InstrumentingClassRewriter(cp, internalName, loader, reloadable);
        ReloadGuard rg = new ReloadGuard(rl);
        ClassEnhancer ce = new ClassEnhancer(rg, internalName, loader, rl);
        return new SystemTransformVisitor(ce, "system", rl);
    }

}
