package com.talnolio.javarebel;

/**
 * Used instead of a plain InvokeDynamicAdapter when the adapter uses a method suffix.
 */
class CompanionNameClassVisitor extends InvokeDynamicAdapter {

  CompanionNameClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  // companion methods get a distinct suffix
  @Override
  protected String mapMethodName(String name) {
    // For example, "run" becomes "runCompanion".
    return name + "Companion";
  }
}
