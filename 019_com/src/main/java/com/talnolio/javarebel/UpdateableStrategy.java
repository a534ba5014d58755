/*
 * Builds the visitor chain for the updateable kind and keeps its ReloadableClassVisitor, so that
 * isModified can report whether that visitor found members.
 */
package com.talnolio.javarebel;

class UpdateableStrategy extends ClassTransformStrategy {

    private final boolean reloadable;
    private AbstractClassRewriter updater = null;

    UpdateableStrategy(String className, String internalName, ClassLoader loader,
            byte[] bytes, boolean reloadable) {
        super(className, internalName, loader, bytes);
        this.reloadable = reloadable;
    }

    @Override
    public ClassBuilder wrap(ClassBuilder main) {

        ClassBuilder wrapped = ClassTransformer.wrapForLoader(main, className, loader);

        ClassPreprocessor cp = new ClassPreprocessor(wrapped);
        DeferringClassVisitor deferrer = new DeferringClassVisitor(cp);
        ReloadableClassVisitor visitor = new ReloadableClassVisitor(deferrer, internalName, className, loader, bytes, reloadable);
        // isModified reads this field, so it is null, and isModified throws, until wrap has run.
        updater = visitor;
        ReloadGuard rg = new ReloadGuard(visitor);
        ClassAdapter ce = new ClassEnhancer(rg, internalName, loader, updater);
        if (ClassTransformer.LOG.isTraceEnabled()) {
            // With trace logging on, a ClassDumper2 sits between TransformerVisitor and
            // ClassEnhancer, so it sees events before the enhancer does.
            ce = new ClassDumper2(ce);
        }
        return new TransformerVisitor(ce, "updateable");
    }

    @Override
    boolean isModified() {
        return updater.hasMembers();
    }
}
