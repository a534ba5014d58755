/*
 * Wraps a given class visitor in further adapters; AsmClassProcessor hands the visitor returned
 * here to its reader.
 */
package com.talnolio.javarebel;

@FunctionalInterface
public interface ClassVisitorBuilder {

	ClassVisitor build(ClassVisitor cv);

}
