/*
 * Wraps every method named newBundle, whatever its descriptor, in PropertyBundleInitLocaleAdapter
 * so its bundle constructions record their context. All other methods pass through unchanged.
 */
package com.talnolio.javarebel;

/**
 * Instruments <code>newBundle</code> methods to track the bundle being loaded.
 */
public class ResourceBundleClassVisitor extends ClassAdapter implements BundleHook {

  public ResourceBundleClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("newBundle")){
      return new PropertyBundleInitLocaleAdapter(mv);
    }
    else {
      return mv;
    }
  }
}
