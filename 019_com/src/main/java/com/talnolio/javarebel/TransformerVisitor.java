/*
 * Pass-through adapter that tags a visitor chain with a kind label such as dynamicProxy, system or
 * updateable.
 */
package com.talnolio.javarebel;

class TransformerVisitor extends ClassAdapter {

    final String kind;

    public TransformerVisitor(ClassVisitor cv, String kind) {
        super(cv);
        this.kind = kind;
    }
}
