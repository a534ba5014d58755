package com.talnolio.javarebel;

class ClassVisitorWrapperTransform implements ClassTransformer {
    /**
     * Every class passed through this transformer is wrapped in a ClassLoaderAdapter.
     */
    public ClassVisitor wrap(ClassVisitor cv) {
        return new ClassLoaderAdapter(cv);
    }
}
