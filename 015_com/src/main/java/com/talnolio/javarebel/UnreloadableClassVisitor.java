/*
 * Configures the reloadable-class transformer for a class that will not be reloaded. The
 * constructor overrides the inherited flagged and reloadable fields after super runs, and every
 * method is additionally passed through LocalIndexShiftAdapter. isFrozen and shouldStripSuper
 * always answer false, and the LDC bootstrap choice comes from the constructor's last argument.
 */
package com.talnolio.javarebel;

public class UnreloadableClassVisitor extends ReloadableClassTransformer {

  private final boolean reloadable2;

  public UnreloadableClassVisitor(ClassVisitor cm, String className, ClassLoader cl, boolean reloadable2) {
    super(cm, className, cl);
    this.reloadable2 = reloadable2;
    this.flagged = true;
    this.reloadable = false;
  }

  @Override
  public boolean isFrozen() {
    return false;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
      String[] exceptions) {
    MethodVisitor cv = super.visitMethod(access, name, desc, signature, exceptions);
    return cv = new LocalIndexShiftAdapter(cv, this);
  }

  @Override
  protected boolean usesLdcBootstrap() {
    return reloadable2;
  }

  @Override
  protected boolean shouldStripSuper(int access, String name) {
    return false;
  }

}
