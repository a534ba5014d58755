package com.talnolio.javarebel;

/**
 * Builds the visitor chain for one class: each call wraps the given visitor in a new transforming
 * visitor that forwards to it.
 */
interface TransformerFactory {

  ClassVisitor wrap(ClassVisitor next);
}
