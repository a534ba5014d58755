/*
 * Notes which storage field a bundle class declares and wraps its methods: ordinary methods with
 * PropertyBundleMethodAdapter and constructors with PropertyBundleCtorAdapter.
 */
package com.talnolio.javarebel;

public class ResourceBundleClassAdapter extends DelegatingClassVisitor implements Opcodes {

  /**
   * PropertyBundleMethodAdapter reads this when method code starts, which relies on the fields
   * being visited before any method code.
   */
  boolean hasResourcesField;

  public ResourceBundleClassAdapter(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    if ("resources".equals(name) && "Ljava/util/Properties;".equals(desc)) {
      hasResourcesField = true;
    } else if ("lookup".equals(name) && "Ljava/util/Map;".equals(desc)) {
      // Clearing final allows the reload code to store into lookup from outside a constructor.
      access &= ~Opcodes.ACC_FINAL;
    }
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (!name.startsWith("<")) {
      return new PropertyBundleMethodAdapter(this, mv);
    } else if ("<init>".equals(name)) {
      return new PropertyBundleCtorAdapter(mv);
    }
    return mv;
  }

}
