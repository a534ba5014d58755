package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.MemberFilter;

/**
 * Public static synthetic stubs through which rewritten code and companions reach the non-public
 * static fields of a reloadable class: "_jr$$sg$" + name reads, "_jr$$sp$" + name writes.
 */
public class FieldStubEmitter {

  /**
   * Adds the stubs of one static field unless both the class and the field are public. A final
   * field gets only the reading stub: the JVM refuses static-final stores outside the static
   * initializer, and such writes go through StaticFieldEmitter.emitPutStatic instead.
   */
  public static void instrumentFieldMember(ClassVisitor cv, ClassChange info, ExtendedClassVisitor ctx, MemberInfo2 field) {
    if (MemberFilter.isJaveleonMember(field.getName())) {
      return;
    }
    if (AccessFlags.isPublic(info.getAccess()) && AccessFlags.isPublic(field.access)) {
      return;
    }
    String owner = ctx.getClassName();
    TypeDescriptor type = TypeDescriptor.getType(field.getDescriptor());

    MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, stubMethodName(field.getName(), true), stubDescriptor(field.getDescriptor(), true), null, null);
    mv.visitCode();
    mv.visitFieldInsn(Opcodes.GETSTATIC, owner, field.getName(), field.getDescriptor());
    mv.visitInsn(type.getOpcode(Opcodes.IRETURN));
    mv.visitMaxs(2, 2);
    mv.visitEnd();

    if (field.isFinal()) {
      return;
    }
    mv = cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, stubMethodName(field.getName(), false), stubDescriptor(field.getDescriptor(), false), null, null);
    mv.visitCode();
    mv.visitVarInsn(type.getOpcode(Opcodes.ILOAD), 0);
    mv.visitFieldInsn(Opcodes.PUTSTATIC, owner, field.getName(), field.getDescriptor());
    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(2, 2);
    mv.visitEnd();
  }

  /**
   * Enum constants and the fields compilers generate for enum value arrays, switch maps and
   * serialVersionUID.
   */
  public static boolean isSyntheticField(MemberInfo2 member) {
    String name = member.getName();
    return AccessFlags.hasFlag(member.access, Opcodes.ACC_ENUM)
        || name.equals("$VALUES")
        || name.equals("ENUM$VALUES")
        || name.startsWith("$SwitchMap$")
        || name.startsWith("$SWITCH_TABLE$")
        || name.equals("serialVersionUID");
  }

  /**
   * "count" gives "_jr$$sg$count" for the reading stub and "_jr$$sp$count" for the writing one.
   */
  public static String stubMethodName(String fieldName, boolean get) {
    return (get ? "_jr$$sg$" : "_jr$$sp$") + fieldName;
  }

  /**
   * "I" gives "()I" for the reading stub and "(I)V" for the writing one.
   */
  public static String stubDescriptor(String desc, boolean get) {
    return get ? "()" + desc : "(" + desc + ")V";
  }
}
