/*
 * Builds on demand a companion class whose static methods read and write the static fields of
 * another class, and emits call sites that target those methods. loadCompanionClass turns the
 * class name into a companion name by inserting the "$$F$" marker, and reuses a class of that name
 * if the context's loader already has one. Otherwise it generates the bytes with
 * generateCompanionBytes, dumps them and defines them in that loader. emitCompanionGetter and
 * emitCompanionSetter rebuild the same companion name from an owner and emit INVOKESTATIC calls
 * shaped like the generated getters "()desc" and setters "(desc)V".
 */
package com.talnolio.javarebel;

import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadSupport;
import com.talnolio.reload.ClassVersions;

public class CompanionClassLoader {
  /**
   * The class is recognised only by the "$$F$" marker appearing anywhere in its binary name, which
   * is the same text toCompanionName inserts.
   */
  public static boolean isCompanionClass(Class<?> c) {
    return c.getName().contains("$$F$");
  }

  /**
   * Loading and call emission both use this helper, so the name a call site targets matches the
   * name the class is defined under.
   */
  private static String toCompanionName(String name) {
    return ReloadSupport.insertBeforeMarker(name, "$$F$");
  }

  /**
   * Returns null when context is null, or when generation or definition fails and no class of that
   * name is loaded; otherwise it returns the companion class.
   */
  public static Class<?> loadCompanionClass(MarkerContext context, String clazzName) {
    if (context == null) {
      return null;
    }

    ClassLoader loader = context.getLoader().getClassLoader();
    String internalName = ClassUtil.toInternalName(clazzName);
    String internalClassName = toCompanionName(internalName);
    String name = ClassUtil.toBinaryName(internalClassName);
    // Checking first lets repeated requests reuse the existing class, because defining the same
    // name twice in one loader fails with a LinkageError.
    Class<?> clazz = LoadedClassFinder.findLoadedClass(loader, name);
    if (clazz != null) {
      return clazz;
    }

    try {
      byte[] bytes = generateCompanionBytes(context,
          ClassVersions.createFromName(context.getLoader(), internalName),
          clazzName,
          internalClassName);
      ClassDumper.getInstance().dumpClass(internalClassName, bytes, ClassStage.INSTRUMENTED, loader);
      return ClassDefiner.defineClass(loader, name, bytes);
    } catch (Throwable e) {
      // After a failure the loader is checked again, so a class of that name defined in the
      // meantime is returned without logging.
      clazz = LoadedClassFinder.findLoadedClass(loader, name);
      if (clazz != null) {
        return clazz;
      }
      Logger2.getLogger("FieldCompanion").error("Failed loading companion class", e);
      return null;
    }
  }

  private static byte[] generateCompanionBytes(MarkerContext context, ClassVersions versions, String clazzName, String internalClassName) {
    // With COMPUTE_MAXS and COMPUTE_FRAMES, ASM recomputes the stack sizes and frames, so the
    // visitMaxs(1, 1) values below only act as placeholders.
    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
    ClassVisitor visitor;
    visitor = cw;
    context.getLoader().registerClass(internalClassName);
    ClassInfo2 virtualClass = new ClassInfo2(internalClassName, context);
    // From here on every visit goes through the hook wrapper first and reaches cw last, so the
    // hooks see the whole generated class.
    visitor = ClassTransformPipeline.wrapWithInvocationHooks(visitor, internalClassName, virtualClass, versions);
    MemberTable fields = context.getLoader().getClassInfo(clazzName).getFields();
    visitor.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC, internalClassName, null, ClassSetHolder.OBJECT_NAME, null);
    // The private no-arg constructor means the companion is only used through its static methods.
    MethodVisitor mv = visitor.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC, "<init>", "()V", null, null);
    mv.visitCode();
    ClassReadUtil.readWith(mv, 50001);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, ClassSetHolder.OBJECT_NAME, "<init>", "()V", false);
    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(1, 1);
    mv.visitEnd();
    String internalName = ClassUtil.toInternalName(clazzName);
    // Each entry yields two overloads that share the field's name and differ only by descriptor: a
    // getter "()desc" and a setter "(desc)V".
    for (MemberInfo2 f : fields.getMethods()) { // the static fields
      // static getter for the field
      mv = visitor.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
          f.getName(), "()" + f.getDescriptor(), null, null);
      mv.visitCode();
      ClassReadUtil.readAll(mv);
      // There are three read paths: a final field with a short name goes through
      // StaticFieldEmitter with the owner class and the field name, and the result is unboxed; a
      // public field is read directly with GETSTATIC; every other field is read through the
      // owner's stub method.
      if (f.isShortName() && AccessFlags.isFinal(f.access)) {
        mv.visitLdcInsn(TypeDescriptor.getObjectType(internalName));
        mv.visitLdcInsn(f.getName());
        StaticFieldEmitter.emitGetStatic(mv);
        PrimitiveType.valueOf(f.getDescriptor()).emitUnbox(mv);
      } else if (AccessFlags.isPublic(f.access)) {
        mv.visitFieldInsn(Opcodes.GETSTATIC, internalName, f.getName(), f.getDescriptor());
      } else {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, internalName,
            FieldStubEmitter.stubMethodName(f.getName(), true),
            FieldStubEmitter.stubDescriptor(f.getDescriptor(), true), false);
      }
      // getOpcode maps IRETURN to the return instruction that matches the field's type.
      mv.visitInsn(TypeDescriptor.getType(f.getDescriptor()).getOpcode(Opcodes.IRETURN));
      mv.visitMaxs(1, 1);
      mv.visitEnd();

      // static setter for the field
      mv = visitor.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, f.getName(), "(" + f.getDescriptor() + ")V", null, null);
      mv.visitCode();
      ClassReadUtil.readAll(mv);
      // The value is in local 0 because the method is static and has no this, and it is loaded
      // with the load opcode for its type.
      mv.visitVarInsn(TypeDescriptor.getType(f.getDescriptor()).getOpcode(Opcodes.ILOAD), 0);
      // Unlike the getter, every final field is written through StaticFieldEmitter, while only
      // short-name fields are boxed first; the stack order is value, owner class, field name.
      if (AccessFlags.isFinal(f.access)) {
        if (f.isShortName()) {
          PrimitiveType.valueOf(f.getDescriptor()).emitBox(mv);
        }
        mv.visitLdcInsn(TypeDescriptor.getObjectType(internalName));
        mv.visitLdcInsn(f.getName());
        StaticFieldEmitter.emitPutStatic(mv);
      } else if (AccessFlags.isPublic(f.access)) {
        mv.visitFieldInsn(Opcodes.PUTSTATIC, internalName, f.getName(), f.getDescriptor());
      } else {
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, internalName,
            FieldStubEmitter.stubMethodName(f.getName(), false),
            FieldStubEmitter.stubDescriptor(f.getDescriptor(), false), false);
      }
      mv.visitInsn(Opcodes.RETURN);
      mv.visitMaxs(1, 1);
      mv.visitEnd();
    }
    return cw.toByteArray();
  }

  public static void emitCompanionGetter(MethodVisitor mv, String owner, String getterName, String fieldDescriptor) {
    String internalClassName = toCompanionName(owner);
    // The companion name passes through ClassRemapper.markString before it is used as the
    // INVOKESTATIC owner.
    String name = ClassRemapper.markString(internalClassName);
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, name, getterName, "()" + fieldDescriptor, false);
  }

  public static void emitCompanionSetter(MethodVisitor mv, String owner, String fieldName, String fieldDescriptor) {
    String internalClassName = toCompanionName(owner);
    String name = ClassRemapper.markString(internalClassName);
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, name, fieldName, "(" + fieldDescriptor + ")V", false);
  }
}
