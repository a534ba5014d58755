/*
 * Wraps the method visitors of a property bundle class. Methods whose name has no leading < get a
 * reload check at entry, constructors get an attach call before returning, and <clinit> passes
 * through unchanged.
 */
package com.talnolio.javarebel;

/**
 * Adds reload hooks to the methods of property resource bundles.
 */
public class PropertyBundleRebelVisitor extends ClassAdapter implements Opcodes {

  public PropertyBundleRebelVisitor(ClassVisitor cv) {
    super(cv);
  }

  public FieldVisitor visitField(int access, String name, String desc, String signature,
                                 Object value) {
    if ("resources".equals(name) && "Ljava/util/Properties;".equals(desc)) {
      resourcesFound = true;
    }
    return super.visitField(access, name, desc, signature, value);
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                 String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (!name.startsWith("<")) {
      mv = new PropertyBundleReloadVisitor(this, mv);
    } else if ("<init>".equals(name)) {
      mv = new PropertyBundleAttachVisitor(mv);
    }

    return mv;
  }

  /**
   * Read when a reload hook begins a method body, so only a resources field visited before that
   * method counts.
   */
  static boolean hasResources(PropertyBundleRebelVisitor visitor) {
    return visitor.resourcesFound;
  }

  private boolean resourcesFound;
}
