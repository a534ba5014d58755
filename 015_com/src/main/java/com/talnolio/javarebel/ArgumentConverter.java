/*
 * Emits bytecode that converts or casts an object to a given type. When the type, or its element
 * type for arrays, is already loaded by the given loader and is public, the conversion is inlined
 * into the caller. Otherwise a static call goes to a per-type adapter class, named by
 * getAdapterName. loadAdapter generates and defines that adapter with cast and convertArgument
 * methods that hold the inline sequences.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public class ArgumentConverter {

  /**
   * Inline path: push the target type, run the argument conversion, tag the result with the type
   * name, then checkcast (192), which leaves a reference of that type.
   */
  public static void emitConvert(MethodVisitor cv, TypeDescriptor type, ClassLoader loader) {
    if (isPublicClass(type, loader)) {
      cv.visitLdcInsn(type);
      CastForwarding.emitConvertArgument(cv);

      ReflectionCallRewriter.emitTagWithType(cv, type.getInternalName());

      cv.visitTypeInsn(192, type.getInternalName()); // Result: casted object
    } else {
      cv.visitMethodInsn(184, getAdapterName(type), "convertArgument", "(Ljava/lang/Object;)" + type.getDescriptor(), false);
    }
  }

  /**
   * The inline path pushes socType and casts to it, while the adapter call is named and typed
   * after argType.
   */
  public static void emitCast(MethodVisitor cv, TypeDescriptor argType, TypeDescriptor socType, ClassLoader loader) {
    if (isPublicClass(argType, loader)) {
      cv.visitLdcInsn(socType);
      CastForwarding.emitConvertForCast(cv);
      cv.visitTypeInsn(192, socType.getInternalName()); // Result: casted object
    } else {
      cv.visitMethodInsn(184, getAdapterName(argType), "cast", "(Ljava/lang/Object;)" + argType.getDescriptor(), false);
    }
  }

  /**
   * Only classes the loader has already loaded count; an unloaded class gives false and sends
   * callers to the adapter path. Array types are judged by their element type.
   */
  private static boolean isPublicClass(TypeDescriptor type, ClassLoader loader) {
    String name = getTypeName(type);
    Class<?> aCls = LoadedClassFinder.findLoadedClass(loader, name.replace('/', '.'));
    if (aCls == null) {
      return false;
    }

    return Modifier.isPublic(aCls.getModifiers());
  }

  private static String getTypeName(TypeDescriptor type) {
    String name;
    // sort 9 is an array type
    if (type.getSort() == 9) {
      name = type.getElementType().getInternalName();
    } else {
      name = type.getInternalName();
    }
    return name;
  }

  /**
   * Examples: a/Foo gives a/Foo$$CA$, a/Foo$$M$1 gives a/Foo$$CA$1, and a two-dimensional array of
   * a/Foo gives a/Foo$$CA$$2.
   */
  private static String getAdapterName(TypeDescriptor type) {
    String typeName = getTypeName(type);
    String aClsName;
    if (typeName.contains("$$M$")) {
      aClsName = typeName.replace("$$M$", "$$CA$");
    } else {
      aClsName = typeName + "$$CA$";
    }
    if (type.getSort() == 9) {
      aClsName += "$" + type.getDimensions();
    }
    return aClsName;
  }
  
  /**
   * cnt adds array dimensions to the type parsed from desc; e.g. La/Foo; with cnt 2 gives a
   * two-dimensional array of a/Foo, which matches the $2 suffix that getAdapterName appends.
   */
  public static Class<?> loadAdapter(String name, String desc, int cnt, ClassLoader loader) {
    TypeDescriptor t = TypeDescriptor.getType(desc);
    if (cnt > 0) {
      t = ReflectionCallRewriter.addArrayDimensions(cnt, t);
    }
    byte[] b = generateAdapter(name, t);

    return ClassDefiner.defineClass(loader, name, b);
  }

  private static byte[] generateAdapter(String name, TypeDescriptor type) {
    String intName = name.replace('.', '/');
    // Writer flag 1 computes max stack and locals, so the zero visitMaxs values below are
    // replaced. The class is public synthetic (4097) at version 49, and each method is public
    // static (9).
    ClassWriter cw = new ClassWriter(1);
    cw.visit(49, 4097, intName, null, "java/lang/Object", null);
    {
      MethodVisitor mv = cw.visitMethod(9, "cast", "(Ljava/lang/Object;)" +type.getDescriptor(), null, null);
      mv.visitCode();
      Label l0 = new Label();
      mv.visitLabel(l0);
      mv.visitLineNumber(65535, l0);
      mv.visitVarInsn(25, 0);
      mv.visitLdcInsn(type);
      CastForwarding.emitConvertForCast(mv);
      mv.visitTypeInsn(192, type.getInternalName()); // Result: casted object
      mv.visitInsn(176);
      mv.visitMaxs(0, 0);
      mv.visitEnd();
    }
    cw.visitEnd();

    {
      MethodVisitor mv = cw.visitMethod(9, "convertArgument", "(Ljava/lang/Object;)" + type.getDescriptor(), null, null);
      mv.visitCode();
      Label l0 = new Label();
      mv.visitLabel(l0);
      mv.visitLineNumber(65535, l0);
      mv.visitVarInsn(25, 0);
      mv.visitLdcInsn(type);
      CastForwarding.emitConvertArgument(mv);

      ReflectionCallRewriter.emitTagWithType(mv, type.getInternalName());

      mv.visitTypeInsn(192, type.getInternalName()); // Result: casted object
      mv.visitInsn(176);
      mv.visitMaxs(0, 0);
      mv.visitEnd();
    }
    cw.visitEnd();

    return cw.toByteArray();
  }

}
