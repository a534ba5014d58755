/*
 * Wraps each given class visitor in a LoadBundleAdapter.
 */
package com.talnolio.javarebel;

class DelegatingTransformer implements ClassTransformer {

    public ClassVisitor wrap(ClassVisitor cv) {
        return new LoadBundleAdapter(cv);
    }

}
