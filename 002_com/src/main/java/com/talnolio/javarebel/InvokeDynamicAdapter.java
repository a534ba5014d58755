package com.talnolio.javarebel;

/**
 * Wraps every method so that its LambdaMetafactory bootstrap calls get redirected.
 */
public class InvokeDynamicAdapter extends DelegatingClassVisitor implements TransformingVisitor {

  /**
   * Shared by all methods of the class, so each redirected bootstrap gets a distinct value: 0, 1,
   * 2, ...
   */
  int counter = 0;

  public InvokeDynamicAdapter(ClassVisitor visitor) {
    super(visitor);
  }

  /**
   * Hook for subclasses; by default the LambdaMetafactory method name is kept.
   */
  protected String mapMethodName(String name) {
    return name;
  }

  /** True once a bootstrap call was redirected. */
  public boolean hasTransformations() {
    return counter > 0;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    return new InvokeDynamicRewriter(this, mv);
  }
}
