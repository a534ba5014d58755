/*
 * Builds the visitor chain for the dynamicProxy kind. Events enter a TransformerVisitor, then flow
 * through ClassEnhancer, ReloadGuard, BytesReloadableClass, DeferringClassVisitor and
 * ClassPreprocessor into the loader-specific wrapper around main. The reloadable flag goes to
 * BytesReloadableClass only.
 */
package com.talnolio.javarebel;

class DynamicProxyStrategy extends ClassTransformStrategy {

    private final boolean reloadable;

    DynamicProxyStrategy(String className, String internalName, ClassLoader loader,
            byte[] bytes, boolean isReloadable) {
        super(className, internalName, loader, bytes);
        reloadable = isReloadable;
    }

    @Override
    public ClassBuilder wrap(ClassBuilder main) {
        ClassBuilder wrapped = ClassTransformer.wrapForLoader(main, className, loader);

        ClassPreprocessor cp = new ClassPreprocessor(wrapped);
        DeferringClassVisitor deferrer = new DeferringClassVisitor(cp);
        BytesReloadableClass rl = new BytesReloadableClass(deferrer, internalName, className,
                loader, bytes, reloadable);
        ReloadGuard rg = new ReloadGuard(rl);
        // ClassEnhancer gets rl as a direct reference as well as reaching it through ReloadGuard.
        ClassEnhancer ce = new ClassEnhancer(rg, internalName, loader, rl);
        return new TransformerVisitor(ce, "dynamicProxy");
    }

}
