package com.talnolio.javarebel;

class SystemTransformVisitor extends TransformerVisitor {

    private final InstrumentingClassRewriter fTransformer;

    public SystemTransformVisitor(ClassVisitor cv, String kind, InstrumentingClassRewriter transformer) {
        super(cv, kind);
        fTransformer = transformer;
    }

    /**
     * Enabled only when the InstrumentingClassRewriter in the chain reports hasRebelCtor.
     */
    boolean isEnabled() {
        return fTransformer.hasRebelCtor();
    }
}
