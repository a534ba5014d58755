/*
 * A ClassAdapter used for package-info classes that keeps a reference to its building
 * ClassTransformerBuilder.
 */
package com.talnolio.javarebel;

class PackageInfoTransformer extends ClassAdapter {
  private final ClassTransformerBuilder owner;

  PackageInfoTransformer(ClassTransformerBuilder builder, ClassVisitor pv) {
    super(pv);
    owner = builder;
  }
}
