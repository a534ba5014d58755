package com.talnolio.javarebel;

/**
 * Class adapter of VmAccess: the bodies of its accessors, which do nothing in the source, are
 * replaced by reads and writes of the "_jr$" members that the adapters of Class, ClassLoader, Field,
 * Method, Constructor and Enum add, and by the JDK calls that exist only from Java 15 on. Methods with no
 * such member keep their source body.
 */
public class HolderClassAdapter extends DelegatingClassVisitor {

  private static final String CONSTRUCTOR_NAME = "java/lang/reflect/Constructor";
  private static final String LOOKUP_NAME = "java/lang/invoke/MethodHandles$Lookup";

  private static final java.util.Set<String> BODIES = new java.util.HashSet<String>(java.util.Arrays.asList(
      "isReloaded", "flipReloaded", "getMeta", "registerMeta", "getUnsafeSystemClassMaxOffset",
      "setUnsafeSystemClassMaxOffset", "setEnumOrdinal", "getRebelMember", "setRebelMember", "getRawModifiers",
      "getMethodAccessor", "getConstructorAccessor", "isHidden", "ensureInitialized", "getClassLoaderStore",
      "setClassLoaderStore"));

  public HolderClassAdapter(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (mv == null || (access & Opcodes.ACC_STATIC) == 0) {
      return mv;
    }
    if (!emitBody(mv, name, desc)) {
      return mv;
    }
    mv.visitMaxs(3, 3);
    mv.visitEnd();
    // The source body is dropped.
    return null;
  }

  private static boolean emitBody(MethodVisitor mv, String name, String desc) {
    String cls = ClassSetHolder.CLASS_NAME;
    if (!BODIES.contains(name) || (name.equals("isHidden") || name.equals("ensureInitialized")) && RebelFlags.getJavaVersion() < 15) {
      return false;
    }
    mv.visitCode();
    if (name.equals("isReloaded")) {
      getField(mv, cls, ClassSetHolder.IS_RELOADED_FIELD, "Z", Opcodes.IRETURN);
    } else if (name.equals("flipReloaded")) {
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitInsn(Opcodes.ICONST_1);
      putField(mv, cls, ClassSetHolder.IS_RELOADED_FIELD, "Z");
    } else if (name.equals("getMeta")) {
      getField(mv, cls, ClassSetHolder.MTA_FIELD, ClassSetHolder.CLASS_META_DESC, Opcodes.ARETURN);
    } else if (name.equals("registerMeta")) {
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitVarInsn(Opcodes.ALOAD, 1);
      putField(mv, cls, ClassSetHolder.MTA_FIELD, ClassSetHolder.CLASS_META_DESC);
    } else if (name.equals("getUnsafeSystemClassMaxOffset")) {
      getField(mv, cls, ClassSetHolder.SCO_FIELD, "J", Opcodes.LRETURN);
    } else if (name.equals("setUnsafeSystemClassMaxOffset")) {
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitVarInsn(Opcodes.LLOAD, 1);
      putField(mv, cls, ClassSetHolder.SCO_FIELD, "J");
    } else if (name.equals("setEnumOrdinal")) {
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitVarInsn(Opcodes.ILOAD, 1);
      putField(mv, ClassSetHolder.ENUM_NAME, "_jr$FixOrdinal", "I");
    } else if (name.equals("getClassLoaderStore")) {
      getField(mv, ClassSetHolder.CLASS_LOADER_NAME, ClassSetHolder.LOADER_STORE_FIELD, "Ljava/lang/Object;", Opcodes.ARETURN);
    } else if (name.equals("setClassLoaderStore")) {
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitVarInsn(Opcodes.ALOAD, 1);
      putField(mv, ClassSetHolder.CLASS_LOADER_NAME, ClassSetHolder.LOADER_STORE_FIELD, "Ljava/lang/Object;");
    } else if (name.equals("getRebelMember")) {
      call(mv, ownerOf(desc), ClassSetHolder.G_REBM_FIELD, "()I", null, Opcodes.IRETURN);
    } else if (name.equals("setRebelMember")) {
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitVarInsn(Opcodes.ILOAD, 1);
      mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ownerOf(desc), ClassSetHolder.S_REBM_FIELD, "(I)V");
      mv.visitInsn(Opcodes.RETURN);
    } else if (name.equals("getRawModifiers")) {
      call(mv, ClassSetHolder.METHOD_NAME, ClassSetHolder.G_RM_FIELD, "()I", null, Opcodes.IRETURN);
    } else if (name.equals("getMethodAccessor")) {
      call(mv, ClassSetHolder.METHOD_NAME, "_jr$getMethodAccessor", "()" + ClassSetHolder.METHOD_ACCESSOR_DESC,
          ClassSetHolder.METHOD_ACCESSOR2_NAME, Opcodes.ARETURN);
    } else if (name.equals("getConstructorAccessor")) {
      call(mv, CONSTRUCTOR_NAME, "_jr$getConstructorAccessor", "()" + ClassSetHolder.CONSTRUCTOR_ACCESSOR_DESC,
          ClassSetHolder.INSTANTIATOR_NAME, Opcodes.ARETURN);
    } else if (name.equals("isHidden")) {
      call(mv, cls, "isHidden", "()Z", null, Opcodes.IRETURN);
    } else {
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitVarInsn(Opcodes.ALOAD, 1);
      mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, LOOKUP_NAME, "ensureInitialized", "(Ljava/lang/Class;)Ljava/lang/Class;");
      mv.visitInsn(Opcodes.ARETURN);
    }
    return true;
  }

  /** The declaring type of the first parameter, e.g. "java/lang/reflect/Field" for "(Ljava/lang/reflect/Field;I)V". */
  private static String ownerOf(String desc) {
    return desc.substring(2, desc.indexOf(';'));
  }

  private static void getField(MethodVisitor mv, String owner, String field, String type, int returnOpcode) {
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, owner, field, type);
    mv.visitInsn(returnOpcode);
  }

  private static void putField(MethodVisitor mv, String owner, String field, String type) {
    mv.visitFieldInsn(Opcodes.PUTFIELD, owner, field, type);
    mv.visitInsn(Opcodes.RETURN);
  }

  private static void call(MethodVisitor mv, String owner, String method, String desc, String castTo, int returnOpcode) {
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner, method, desc);
    if (castTo != null) {
      mv.visitTypeInsn(Opcodes.CHECKCAST, castTo);
    }
    mv.visitInsn(returnOpcode);
  }
}
