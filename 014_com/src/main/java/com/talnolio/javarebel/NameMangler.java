/*
 * Adds public static synthetic accessor methods for private or protected fields, skipping any that
 * isJaveleonMember accepts, with names and descriptors built by the helpers below. The getter
 * reads the field with GETSTATIC and the setter writes it with PUTSTATIC on className.
 */
package com.talnolio.javarebel;

public class NameMangler {

  public static void addAccessors(ClassVisitor visitor, String className, FieldInfo field) {
    if (ReloadFilters.isJaveleonMember(field.getName(), field.access))
      return;
    if (AccessFlags.isPrivate(field.access) || AccessFlags.isProtected(field.access)) {
      addGetter(visitor, className, field);
      addSetter(visitor, className, field);
    }
  }

  public static boolean isSyntheticField(FieldInfo member) {
    String fname = member.getName();
    // True for enum constants and for fields named $VALUES, ENUM$VALUES or serialVersionUID, or
    // starting with a switch-table prefix.
    return AccessFlags.hasFlag(member.access, Opcodes.ACC_ENUM) ||
        fname.equals("$VALUES") ||
        fname.equals("ENUM$VALUES") ||
        fname.startsWith("$SwitchMap$") ||
        fname.startsWith("$SWITCH_TABLE$") ||
        fname.equals("serialVersionUID");
  }

  private static void addGetter(ClassVisitor cv, String originalName, FieldInfo field) {
    MethodVisitor mh = cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, NameMangler.accessorPrefixName(field.getName(), true), NameMangler.accessorDescriptor(field.getDescriptor(), true), null, null);
    mh.visitCode();
    mh.visitFieldInsn(Opcodes.GETSTATIC, originalName, field.getName(), field.getDescriptor());
    mh.visitInsn(TypeDescriptor.getType(field.getDescriptor()).getOpcode(Opcodes.IRETURN));
    mh.visitMaxs(2, 2);
    mh.visitEnd();
  }

  private static void addSetter(ClassVisitor cv, String originalName, FieldInfo field) {
    MethodVisitor ms = cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, NameMangler.accessorPrefixName(field.getName(), false), NameMangler.accessorDescriptor(field.getDescriptor(), false), null, null);
    ms.visitCode();
    ms.visitVarInsn(TypeDescriptor.getType(field.getDescriptor()).getOpcode(Opcodes.ILOAD), 0);
    ms.visitFieldInsn(Opcodes.PUTSTATIC, originalName, field.getName(), field.getDescriptor());
    ms.visitInsn(Opcodes.RETURN);
    // The new value sits in local 0, and a long or double takes slots 0 and 1, hence two locals.
    ms.visitMaxs(2, 2);
    ms.visitEnd();
  }

  public static String accessorName(String fieldName) {
    return "_jr$$ss$" + fieldName;
  }

  /**
   * For a field named count, get gives _jr$$sg$count and set gives _jr$$sp$count.
   */
  public static String accessorPrefixName(String fieldName, boolean get) {
    return (get ? "_jr$$sg$" : "_jr$$sp$") + fieldName;
  }

  public static String accessorDescriptor(String descriptor, boolean get) {
    return get ? "()" + descriptor : "(" + descriptor + ")V";
  }
}
