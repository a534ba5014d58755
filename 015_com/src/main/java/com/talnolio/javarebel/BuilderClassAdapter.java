/*
 * Module-builder transformer that keeps BaseClassLoaderTransformer's behaviour and also passes
 * every no-argument build method through ExportsMethodAdapter.
 */
package com.talnolio.javarebel;

final class BuilderClassAdapter extends BaseClassLoaderTransformer {
  /**
   * Holds builderName, the owner that ExportsMethodAdapter uses for the field read and the exports
   * calls it emits.
   */
  final String className;

  BuilderClassAdapter(String className, ClassVisitor cb, ClassLoader loader,
      String builderName) {
    super(className, cb, loader);
    this.className = builderName;
  }

  @Override
  public MethodVisitor visitMethod(
      int access,
      String name,
      String desc,
      String signature,
      String[] exceptions) {
    MethodVisitor mv =
      super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("build") && desc.startsWith("()")) {
      mv = new ExportsMethodAdapter(this, mv);
    }
    return mv;
  }
}
