/*
 * Adds FieldReflectorMethodVisitor to methods named getPrimFieldValues, getObjFieldValues,
 * setPrimFieldValues or setObjFieldValues, which are the field-value methods of the JDK class
 * named by fieldReflectorClass. Every other method keeps the superclass's visitor.
 */
package com.talnolio.javarebel;

public class FieldReflectorClassVisitor
  extends PlainClassDefinition
{
  public static final String fieldReflectorClass = "java/io/ObjectStreamClass$FieldReflector";

  public FieldReflectorClassVisitor(ClassVisitor cv, String name, ClassLoader loader) {
    super(name, cv, loader);
  }

  
  @Override
  public MethodVisitor visitMethodCode(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethodCode(access, name, desc, signature, exceptions);
    
    // Matching is by name only, so any descriptor with these names is wrapped.
    boolean isGetMethod = (name.equals("getPrimFieldValues") || name.equals("getObjFieldValues"));
    boolean isSetMethod = (name.equals("setPrimFieldValues") || name.equals("setObjFieldValues"));
    if (isGetMethod || isSetMethod) {
      mv = new FieldReflectorMethodVisitor(this, mv);
    }
    
    return mv;
  }
}
