/*
 * Emits bytecode that converts an Object to a target type, and builds helper classes that do the
 * same conversion when the calling class cannot name that type directly. emitCast and
 * emitCastConverter each ask isAccessible whether owner may reference the type. If it can, they
 * inline a CastForwarding call followed by a CHECKCAST. If not, they emit an INVOKESTATIC to a
 * per-type wrapper class whose name comes from convertWrapperName. defineCastClass generates and
 * defines that wrapper, and its static methods cast and convertArgument mirror the two inlined
 * sequences.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public class CastHelper {
  public static void emitCast(MethodVisitor ce, TypeDescriptor type, ClassLoader cl, String owner) {
    // The value to convert must already be on the operand stack; the type constant is pushed above
    // it before the conversion call, as the wrapper methods do with local 0.
    if (isAccessible(type, cl, owner)) {
      BytecodeHelper.pushTypeConstant(ce, type);
      CastForwarding.emitConvertArgument(ce);
      BytecodeHelper.pushDebugName(ce, type.getInternalName());
      ce.visitTypeInsn(Opcodes.CHECKCAST, type.getInternalName());
    } else {
      // This call returns the unmarked form of the type, while the cast call in emitCastConverter
      // returns the type as given.
      ce.visitMethodInsn(Opcodes.INVOKESTATIC, convertWrapperName(type),
          "convertArgument", "(Ljava/lang/Object;)" + ClassRemapper.unmarkType(type).getDescriptor(), false);
    }
  }

  public static void emitCastConverter(MethodVisitor ce, TypeDescriptor type, ClassLoader cl, String owner) {
    if (isAccessible(type, cl, owner)) {
      BytecodeHelper.pushTypeConstant(ce, type);
      CastForwarding.emitConvertForCast(ce);
      ce.visitTypeInsn(Opcodes.CHECKCAST, type.getInternalName());
    } else {
      ce.visitMethodInsn(Opcodes.INVOKESTATIC, convertWrapperName(type),
          "cast", "(Ljava/lang/Object;)" + type.getDescriptor(), false);
    }
  }

  /**
   * Decides whether code in owner may name the type, or its element type for arrays. The type is
   * accessible when it is owner itself. Otherwise an already loaded class qualifies by being
   * public, or by sharing cl and package with owner. A class not found loaded is checked in the
   * reload module group for cl, using its recorded access flags under the same rule. Anything
   * found neither way is treated as inaccessible, which sends callers to the wrapper path.
   */
  private static boolean isAccessible(TypeDescriptor type, ClassLoader cl, String owner) {
    String ownerName = resolveOwnerName(type);
    if (ownerName.equals(owner)) {
      return true;
    }
    // The internal name uses slashes, while this lookup takes the dotted binary name.
    Class c = LoadedClassFinder.findLoadedClass(cl, ownerName.replace('/', '.'));
    if (c != null) {
      if (Modifier.isPublic(c.getModifiers())) {
        return true;
      }
      return c.getClassLoader() == cl && ClassUtil.packageOf(ownerName).equals(ClassUtil.packageOf(owner));
    }
    com.talnolio.reload.ReloadModuleGroup root = com.talnolio.reload.ReloadSupport.forLoader(cl);
    if (root != null) {
      root = root.findModuleGroup(com.talnolio.reload.ReloadSupport.stripMarker(ownerName));
    }
    if (root != null) {
      ClassChange info = root.getClassInfo(ownerName);
      if (info != null) {
        if (Modifier.isPublic(info.getAccess())) {
          return true;
        }
        return root.getClassLoader() == cl && ClassUtil.packageOf(ownerName).equals(ClassUtil.packageOf(owner));
      }
    }
    return false;
  }

  /**
   * Unmarks the type and, for an array, takes its element type, so a two-dimensional array of a/B
   * yields a/B.
   */
  private static String resolveOwnerName(TypeDescriptor type) {
    TypeDescriptor ownerType = ClassRemapper.unmarkType(type);
    String ownerName;
    if (ownerType.getSort() == TypeDescriptor.ARRAY) {
      ownerName = ownerType.getElementType().getInternalName();
    } else {
      ownerName = ownerType.getInternalName();
    }
    return ownerName;
  }

  /**
   * Example: a/B gives a/B$$CA$, and a two-dimensional array of a/B gives a/B$$CA$$2. A prefix
   * still containing $$M$ has that marker replaced rather than suffixed, so a/B$$M$1 gives
   * a/B$$CA$1. The dimension count comes from type, not the unmarked type.
   */
  private static String convertWrapperName(TypeDescriptor type) {
    String prefix = resolveOwnerName(type);
    String owner;
    if (prefix.contains("$$M$")) {
      owner = prefix.replace("$$M$", "$$CA$");
    } else {
      owner = prefix + "$$CA$";
    }
    if (type.getSort() == TypeDescriptor.ARRAY) {
      owner = owner + "$" + type.getDimensions();
    }
    return owner;
  }

  /**
   * Rebuilds the array type from its element name and dims, which matches the $dims suffix that
   * convertWrapperName puts on the wrapper name; dims of zero or less leaves the type as is.
   */
  public static Class<?> defineCastClass(String name, String typeName, int dims, ClassLoader cl) {
    TypeDescriptor type = TypeDescriptor.getType(typeName);
    if (dims > 0) {
      type = BytecodeHelper.arrayOf(dims, type);
    }
    return ClassDefiner.defineClass(cl, name, buildCastClass(name, type));
  }

  /**
   * Each generated method loads its Object argument from local 0, pushes the type, runs the
   * conversion and CHECKCASTs to the type before returning. COMPUTE_MAXS makes the writer compute
   * stack and local sizes, so the zeros given to visitMaxs are ignored.
   */
  private static byte[] buildCastClass(String name, TypeDescriptor type) {
    String owner = name.replace('.', '/');
    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    // The class is public and synthetic, extends Object and has no constructor, so it is reached
    // only through its static methods.
    cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC + Opcodes.ACC_SYNTHETIC, owner, null, "java/lang/Object", null);
    CodeEmitter ce = new CodeEmitter(cw.visitMethod(Opcodes.ACC_STATIC + Opcodes.ACC_PUBLIC, "cast", "(Ljava/lang/Object;)" + type.getDescriptor(), null, null),
        Opcodes.ACC_STATIC + Opcodes.ACC_PUBLIC, "cast", "(Ljava/lang/Object;)" + type.getDescriptor());
    ce.visitCode();
    Label begin = new Label();
    ce.visitLabel(begin);
    ce.visitJumpInsn(65535, begin);
    ce.visitVarInsn(Opcodes.ALOAD, 0);
    ce.push(type);
    CastForwarding.emitConvertForCast(ce);
    ce.visitTypeInsn(Opcodes.CHECKCAST, type.getInternalName());
    ce.visitInsn(Opcodes.ARETURN);
    ce.visitMaxs(0, 0);
    ce.visitEnd();
    cw.visitEnd();
    ce = new CodeEmitter(cw.visitMethod(Opcodes.ACC_STATIC + Opcodes.ACC_PUBLIC, "convertArgument", "(Ljava/lang/Object;)" + type.getDescriptor(), null, null),
        Opcodes.ACC_STATIC + Opcodes.ACC_PUBLIC, "convertArgument", "(Ljava/lang/Object;)" + type.getDescriptor());
    ce.visitCode();
    Label begin2 = new Label();
    ce.visitLabel(begin2);
    ce.visitJumpInsn(65535, begin2);
    ce.visitVarInsn(Opcodes.ALOAD, 0);
    ce.push(type);
    CastForwarding.emitConvertArgument(ce);
    BytecodeHelper.pushDebugName(ce, type.getInternalName());
    ce.visitTypeInsn(Opcodes.CHECKCAST, type.getInternalName());
    ce.visitInsn(Opcodes.ARETURN);
    ce.visitMaxs(0, 0);
    ce.visitEnd();
    cw.visitEnd();
    return cw.toByteArray();
  }
}
