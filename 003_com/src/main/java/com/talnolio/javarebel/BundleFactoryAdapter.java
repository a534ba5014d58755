/*
 * Class visitor that passes every method through unchanged except those named newBundle, which it
 * wraps in a NewBundleAdapter given this adapter. It also caches a class reference and loads
 * classes by name.
 */
package com.talnolio.javarebel;

public class BundleFactoryAdapter extends ClassAdapter implements FieldInstructionListener {
  
  public BundleFactoryAdapter(ClassVisitor visitor) {
    super(visitor);
  }

  /**
   * Matches on name only, so every overload of newBundle is wrapped, whatever its descriptor.
   */
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("newBundle")) {
      mv = new NewBundleAdapter(this, mv);
    }
    return mv;
  }

  static Class cachedClass;

  /**
   * Converts the checked ClassNotFoundException into a NoClassDefFoundError that carries the same
   * message.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
