/*
 * Generates, defines and instantiates at runtime a one-off MethodAccessor2 class for a single
 * field, chosen by its index in the class's field table. createProxy calls defineProxyClass and
 * then the accessible no-arg constructor. generateProxyBytes chooses between two get/set pairs.
 * When superClass differs from clazz and declares a field with the same name and descriptor, the
 * pair calls that class's static stub methods. Otherwise the getter tries FieldStateEmitter before
 * a direct GETFIELD, and the setter stores through FieldStateEmitter. The methods are named
 * get/set plus the descriptor for primitive fields, and plain get/set taking Object otherwise.
 */
package com.talnolio.javarebel;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import com.talnolio.jrebelbase.facade.MethodAccessor2;

public class FieldAccessorFactory implements Opcodes {
  /**
   * The shared atomic counter gives each proxy a unique name, even for the same class or
   * concurrent callers: "a/B$$FA$1", then "a/B$$FA$2".
   */
  private static final AtomicInteger classCounter = new AtomicInteger();

  public static MethodAccessor2 createProxy(Class<?> clazz, Class<?> superClass,
      int fieldIndex) {
    // Every reflective checked exception is rethrown wrapped in an unchecked
    // IllegalStateException.
    try {
      return (MethodAccessor2) SecureReflection.findAccessibleConstructor(defineProxyClass(clazz, superClass, fieldIndex)).newInstance();
    } catch (InstantiationException e) {
      throw new IllegalStateException(e);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    } catch (IllegalArgumentException e) {
      throw new IllegalStateException(e);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(e);
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Class<?> defineProxyClass(Class<?> clazz, Class<?> superClass,
      int fieldIndex) throws IllegalAccessException {
    String typeName = com.talnolio.reload.ReloadSupport.stripMarker(clazz.getName().replace('.', '/'));
    String name = typeName + "$$FA$" + classCounter.incrementAndGet();
    byte[] bytes = generateProxyBytes(name, clazz, superClass, fieldIndex);
    ClassLoader loader = clazz.getClassLoader();
    // When hasJava17 is true, the class is defined next to superClass; otherwise it goes into
    // clazz's loader under the slash-to-dot binary name.
    return EnvironmentUtil.hasJava17() ?
        ClassDefiner.defineNeighbor(superClass, bytes) :
        ClassDefiner.defineClass(loader, name.replace('/', '.'), bytes);
  }

  private static byte[] generateProxyBytes(String proxyName, Class<?> clazz,
      Class<?> superClass, int fieldIndex) {
    ClassChange classInfo = ClassChange.getClassInfo(clazz);
    MemberTable clazzField = classInfo.getFields();
    ClassChange superClassInfo = ClassChange.getClassInfo(superClass);
    MemberTable superClassField = superClassInfo.getFields();
    String typeName = clazz.getName().replace('.', '/');
    String superClassTypeName = superClass.getName().replace('.', '/');
    // Only COMPUTE_MAXS is set, not COMPUTE_FRAMES, so emitGetter has to write its own frame at
    // its branch target; the visitMaxs(0, 0) calls are placeholders.
    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    cw.visit(V1_6, ACC_PUBLIC | ACC_SYNTHETIC, proxyName, null,
        ClassSetHolder.OBJECT_NAME, new String[] {TypeDescriptor.getInternalName(MethodAccessor2.class)});
    MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
    mv.visitCode();
    ClassReadUtil.readAll(mv);
    mv.visitVarInsn(ALOAD, 0);
    mv.visitMethodInsn(INVOKESPECIAL, ClassSetHolder.OBJECT_NAME, "<init>", "()V", false);
    mv.visitInsn(RETURN);
    mv.visitMaxs(0, 0);
    mv.visitEnd();
    ClassRemapper classRemapper = new ClassRemapper(classInfo.getName(),
        classInfo.getReloadCache());
    ClassRemapper superClassRemapper = new ClassRemapper(
        superClassInfo.getName(), superClassInfo.getReloadCache());
    MemberInfo2 field = clazzField.getField(fieldIndex);
    MemberInfo2 superField = superClassField.findField(field.getName(), field.getDescriptor());
    // Example: when clazz is the superclass itself, or superClass has no field matching both name
    // and descriptor, the result is false and the instance-field pair is emitted.
    boolean isAccessibleFromSuperClass = !typeName.equals(superClassTypeName)
        && superField != null;
    if (!isAccessibleFromSuperClass) {
      emitSetter(cw, typeName, field);
      emitGetter(cw, proxyName, typeName, superClassTypeName, field,
          classRemapper);
    } else {
      emitStaticGetter(cw, superClassTypeName, field, classRemapper, superClassRemapper);
      emitStaticSetter(cw, superClassTypeName, field, classRemapper, superClassRemapper);
    }
    cw.visitEnd();
    return cw.toByteArray();
  }

  private static void emitStaticGetter(ClassVisitor cw, String fieldOwner,
      MemberInfo2 field, ClassRemapper classRemapper,
      ClassRemapper superClassRemapper) {
    // A one-character descriptor marks a primitive field. An int field gets getI(Object)I, while a
    // String field gets get(Object)Ljava/lang/Object;.
    boolean primitiveField = field.getDescriptor().length() == 1;
    TypeDescriptor fieldReturnType = TypeDescriptor.getType(field
        .getDescriptor().length() == 1 ? field.getDescriptor() : "Ljava/lang/Object;");

    MethodVisitor mv = cw
      .visitMethod(ACC_PUBLIC, "get" + (primitiveField ? field.getDescriptor() : ""), "("
          + ClassSetHolder.OBJECT_DESC + ")" + fieldReturnType.getDescriptor(), null,
          null);
    mv.visitCode();
    ClassReadUtil.readAll(mv);
    // Argument 1 is the target object, converted by CastForwarding to the owner type and then
    // CHECKCAST before the static stub call.
    mv.visitVarInsn(ALOAD, 1);
    mv.visitLdcInsn(TypeDescriptor.getObjectType(fieldOwner));
    CastForwarding.emitConvertArgument(mv);
    mv.visitTypeInsn(CHECKCAST, fieldOwner);

    // Each class's remapper maps the descriptor; when the two mapped descriptors differ for a
    // reference field, the stub's result is converted to clazz's mapped type.
    String fieldType = classRemapper.mapDesc(field.getDescriptor());
    String superFieldType = superClassRemapper.mapDesc(field.getDescriptor());
    mv.visitMethodInsn(INVOKESTATIC, fieldOwner, FieldAccessRewriter.prefixName(field.getName(), true),
        FieldAccessRewriter.descriptorFor(superFieldType, true), false);
    if (!primitiveField && !fieldType.equals(superFieldType)) {
      mv.visitLdcInsn(TypeDescriptor.getType(fieldType));
      CastForwarding.emitConvertArgument(mv);
    }

    mv.visitInsn(fieldReturnType.getOpcode(IRETURN));
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  private static void emitGetter(ClassVisitor cw, String proxyName,
      String fieldOwner, String superClassTypeName, MemberInfo2 field,
      ClassRemapper classRemapper) {
    boolean primitiveField = field.getDescriptor().length() == 1;
    TypeDescriptor fieldReturnType = TypeDescriptor.getType(primitiveField ? field
        .getDescriptor() : "Ljava/lang/Object;");
    String getterDescriptor = "(" + ClassSetHolder.OBJECT_DESC + ")"
        + fieldReturnType.getDescriptor();

    MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "get"
        + (primitiveField ? field.getDescriptor() : ""), getterDescriptor,
        null, null);
    mv.visitCode();
    ClassReadUtil.readAll(mv);

    // Before the fallback call the stack holds the receiver cast to the versioned base, the owner
    // class, field.kind and the mapped field type.
    mv.visitVarInsn(ALOAD, 1);
    mv.visitTypeInsn(CHECKCAST, ClassSetHolder.VERSIONED_BASE_NAME);
    mv.visitLdcInsn(TypeDescriptor.getObjectType(fieldOwner));
    BytecodeHelper.pushInt(mv, field.kind);
    BytecodeHelper.pushTypeConstant(mv, TypeDescriptor.getType(classRemapper.mapDesc(field.getDescriptor())));

    FieldStateEmitter.emitFieldReadFallback(mv);
    Label ok = new Label();

    // DUP keeps the fallback result while its copy is tested. A nonzero emitIsNoForwarding jumps
    // to ok for a direct read; otherwise the result is returned through emitReturnType.
    mv.visitInsn(DUP);
    MethodAccessorForwarding.emitIsNoForwarding(mv);
    BytecodeEmitHelper.emitIfNotZeroJump(mv, ok);
    BytecodeEmitHelper.emitReturnType(mv, fieldReturnType);

    mv.visitLabel(ok);
    // A hand-written frame is needed because frames are not computed; its stack holds the one
    // Object left by DUP, which POP then discards.
    Object[] frameAppendLocals = FrameArgs.buildArgs(proxyName, false, getterDescriptor);
    mv.visitFrame(F_NEW, frameAppendLocals.length, frameAppendLocals, 1, new Object[] {"java/lang/Object"});
    mv.visitInsn(POP);

    // Falls back to reading the field directly
    mv.visitVarInsn(ALOAD, 1);
    mv.visitTypeInsn(CHECKCAST, fieldOwner);
    // The direct read uses the remapped descriptor, the same one passed to the fallback as the
    // field type.
    mv.visitFieldInsn(GETFIELD, fieldOwner, field.getName(), classRemapper.mapDesc(field.getDescriptor()));
    mv.visitInsn(fieldReturnType.getOpcode(IRETURN));
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  private static void emitStaticSetter(ClassVisitor cw, String fieldOwner,
      MemberInfo2 field, ClassRemapper classRemapper,
      ClassRemapper superClassRemapper) {
    boolean primitiveField = field.getDescriptor().length() == 1;
    TypeDescriptor fieldType = TypeDescriptor.getType(field
        .getDescriptor().length() == 1 ? field.getDescriptor() : "Ljava/lang/Object;");

    MethodVisitor mv = cw
      .visitMethod(ACC_PUBLIC, "set" + (primitiveField ? field.getDescriptor() : ""), "("
          + ClassSetHolder.OBJECT_DESC + fieldType.getDescriptor() + ")Z", null, null);
    mv.visitCode();
    ClassReadUtil.readAll(mv);
    mv.visitVarInsn(ALOAD, 1);
    mv.visitLdcInsn(TypeDescriptor.getObjectType(fieldOwner));
    CastForwarding.emitConvertArgument(mv);
    mv.visitTypeInsn(CHECKCAST, fieldOwner);
    // The value comes from local 2. A reference value is converted only when the mapped
    // descriptors differ, and is then always cast to the superclass's mapped type, because the
    // signature declares Object.
    mv.visitVarInsn(fieldType.getOpcode(ILOAD), 2);
    String superFieldType = superClassRemapper.mapDesc(field.getDescriptor());
    String fieldType2 = classRemapper.mapDesc(field.getDescriptor());
    if (!primitiveField) {
      if (!fieldType2.equals(superFieldType)) {
        mv.visitLdcInsn(TypeDescriptor.getType(superFieldType));
        CastForwarding.emitConvertArgument(mv);
      }
      mv.visitTypeInsn(CHECKCAST, TypeDescriptor.getType(superFieldType).getInternalName());
    }
    mv.visitMethodInsn(INVOKESTATIC, fieldOwner, FieldAccessRewriter.prefixName(field.getName(), false),
        FieldAccessRewriter.descriptorFor(superFieldType, false), false);
    // After the stub call this setter always returns false.
    mv.visitInsn(ICONST_0);
    mv.visitInsn(IRETURN);
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

  private static void emitSetter(ClassVisitor cw, String fieldOwner,
      MemberInfo2 field) {
    boolean primitiveField = field.getDescriptor().length() == 1;
    TypeDescriptor fieldType = TypeDescriptor.getType(primitiveField ? field
        .getDescriptor() : "Ljava/lang/Object;");

    MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "set"
        + (primitiveField ? field.getDescriptor() : ""), "("
        + ClassSetHolder.OBJECT_DESC + fieldType.getDescriptor() + ")Z", null, null);
    mv.visitCode();
    ClassReadUtil.readAll(mv);
    mv.visitVarInsn(ALOAD, 1);
    BytecodeHelper.pushDebugName(mv, fieldOwner);
    mv.visitTypeInsn(CHECKCAST, ClassSetHolder.VERSIONED_BASE_NAME);
    mv.visitLdcInsn(TypeDescriptor.getObjectType(fieldOwner));
    BytecodeHelper.pushInt(mv, field.kind);
    BytecodeEmitHelper.emitLoadVar(mv, 2, field.getDescriptor());
    FieldStateEmitter.emitInstanceFieldPut(mv);
    // The boolean result is whatever emitInstanceFieldPut leaves on the stack.
    mv.visitInsn(IRETURN);
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }
}
