package com.talnolio.javarebel;

/**
 * Rewrites a boot- or extension-loaded class. Natives keep their declarations, and only methods
 * visited while instrumentMethod is set get the reloading adapters; the others pass through.
 */
public class ClassReloadAdapter extends ReloadableClassVisitor {

  /**
   * Whether the method being visited gets the reloading adapters. Subclasses set it before each
   * visitMethod call.
   */
  protected boolean instrumentMethod = true;

  public ClassReloadAdapter(String className, ClassVisitor cv, ClassLoader loader) {
    super(cv, className, loader);
    jniEnabled = false;
  }

  /**
   * @return whether only some methods of the class are rewritten; such a class gets no marker
   *         constructor
   */
  public boolean isSelective() {
    return false;
  }

  @Override
  public boolean isSelfContained() {
    return isSelective() || super.isSelfContained();
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    if (!instrumentMethod) {
      return cv.visitMethod(access, name, desc, signature, exceptions);
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
