/*
 * Instruments a PropertyResourceBundle-like class. It records whether the class declares a
 * Properties field named resources, puts a reload check at the start of every ordinary method and
 * an attach call before constructor returns, and leaves the static initializer untouched.
 */
package com.talnolio.javarebel;

/* Weaves PropertiesLookupMethodVisitor into .classes to hook every access to it. */
public class PropertiesBundleClassVisitor extends ClassAdapter implements Opcodes {

  /**
   * ClassReader visits fields before methods, so this flag is settled before any lookup visitor
   * reads it in visitCode.
   */
  boolean hasResources;

  public PropertiesBundleClassVisitor(final ClassVisitor cv) {
    super(cv);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    if ("resources".equals(name) && "Ljava/util/Properties;".equals(desc)) {
      hasResources = true;
    }
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String desc,
      final String signature, final String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (!name.startsWith("<")) { // don't weave into initializers
      return new PropertiesLookupMethodVisitor(this, mv);
    } else if ("<init>".equals(name)) {
      return new PropertiesInitReturnVisitor(mv);
    }
    return mv;
  }

}
