/*
 * Generates public static synthetic getter and setter methods that read and write a static field
 * with GETSTATIC and PUTSTATIC. Their names are fixed prefixes plus the field name, and
 * FieldCompanions calls them for non-public fields. isSkippedField recognises fields such as enum
 * value arrays that are treated separately.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadFilters;

public class ShadowFieldGenerator
{
  public static void addFieldAccessors(ClassVisitor cv, String className, ClassDescriptor classInfo, MethodInfo2 member)
  {
    // Members matched by ReloadFilters.isJaveleonMember get no accessors.
    if (ReloadFilters.isJaveleonMember(member.getDescriptor(), member.access)) return;
    // Accessors are added unless both the class and the field are public.
    if ((!classInfo.isPublic()) || 
      (!AccessFlags.isPublic(member.access))) {
      addShadowGetter(cv, className, member);
      addShadowSetter(cv, className, member);
    }
  }
  
  public static boolean isSkippedField(MethodInfo2 member) {
    String name = member.getDescriptor();
    // Covers enum value arrays, enum switch-map fields, serialVersionUID, and class$ fields only
    // when their type is the Class descriptor.
    return (name.equals("$VALUES")) || 
      (name.equals("ENUM$VALUES")) || 
      (name.startsWith("$SwitchMap$")) || 
      (name.startsWith("$SWITCH_TABLE$")) || 
      (name.equals("serialVersionUID")) || ((
      (name.startsWith("class$")) && (member.getName().equals(KnownNames.CLASS_DESC))));
  }
  
  private static void addShadowGetter(ClassVisitor cv, String className, MethodInfo2 member) {
    // 4105 marks the method public, static and synthetic.
    MethodVisitor code = cv.visitMethod(4105, accessorName(member.getDescriptor(), true), accessorDescriptor(member.getName(), true), null, null);
    code.visitCode();
    code.visitFieldInsn(178, className, member.getDescriptor(), member.getName());
    code.visitInsn(TypeDescriptor.getType(member.getName()).getOpcode(172));
    code.visitMaxs(2, 2);
    code.visitEnd();
  }
  
  private static void addShadowSetter(ClassVisitor cv, String className, MethodInfo2 member) {
    MethodVisitor code = cv.visitMethod(4105, accessorName(member.getDescriptor(), false), accessorDescriptor(member.getName(), false), null, null);
    code.visitCode();
    code.visitVarInsn(TypeDescriptor.getType(member.getName()).getOpcode(21), 0);
    code.visitFieldInsn(179, className, member.getDescriptor(), member.getName());
    code.visitInsn(177);
    code.visitMaxs(2, 2);
    code.visitEnd();
  }
  
  public static String shadowFieldName(String name) {
    return "_jr$$ss$" + name;
  }
  
  /**
   * Example: accessorName("count", true) gives _jr$$sg$count, and accessorDescriptor("I", false)
   * gives (I)V.
   */
  public static String accessorName(String name, boolean get) {
    return get ? "_jr$$sg$" + name : "_jr$$sp$" + name;
  }
  
  public static String accessorDescriptor(String desc, boolean get) {
    return get ? "()" + desc : "(" + desc + ")V";
  }
}
