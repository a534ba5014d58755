/*
 * Class visitor for ObjectStreamClass$FieldReflector that passes every method through. For the
 * four prim/obj field-value getters and setters, it wraps the method visitor in
 * FieldValueAccessVisitor so their first argument slot is migrated on entry.
 */
package com.talnolio.javarebel;

public class FieldReflectorAdapter extends DelegatingClassVisitor {

  public static final String fieldReflectorInternalName = "java/io/ObjectStreamClass$FieldReflector";
  /**
   * Dotted form of the internal name: slashes become dots and the $ stays, giving
   * java.io.ObjectStreamClass$FieldReflector.
   */
  public static final String fieldReflectorDotName = fieldReflectorInternalName.replace('/', '.');

  public FieldReflectorAdapter(ClassVisitor cw) {
    super(cw);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // The delegate's visitor is fetched first so the wrapper forwards to it; any other method gets
    // it back unwrapped.
    MethodVisitor me = super.visitMethod(access, name, desc, signature, exceptions);

    boolean getter = name.equals("getPrimFieldValues") || name.equals("getObjFieldValues");
    boolean setter = name.equals("setPrimFieldValues") || name.equals("setObjFieldValues");

    if (getter || setter) {
      me = new FieldValueAccessVisitor(this, me);
    }

    return me;
  }
}
