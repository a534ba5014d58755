package com.talnolio.javarebel;

class SystemTransformVisitor extends TransformerVisitor {

    private final RebelClassVisitor fTransformer;

    public SystemTransformVisitor(ClassVisitor cv, String kind, RebelClassVisitor transformer) {
        super(cv, kind);
        fTransformer = transformer;
    }

    /**
     * Enabled only when the RebelClassVisitor in the chain reports hasRebelCtor.
     */
    boolean isEnabled() {
        return fTransformer.hasRebelCtor();
    }
}
