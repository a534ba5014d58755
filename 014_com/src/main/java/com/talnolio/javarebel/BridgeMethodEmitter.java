/*
 * Emits synthetic static getter and setter bridge methods for one field onto a ClassVisitor, plus
 * two per-class helper methods. addBridgeMethods computes a single directRedefine flag and passes
 * it to both addGetterBridge and addSetterBridge. With the flag set, each bridge emits a plain
 * GETFIELD or PUTFIELD body; without it, the body also works with the per-field state array and
 * the FieldStateCalls runtime calls. addInitMethods adds the cross-flag and cross-class methods
 * only for classes with instance fields; each body either forwards to the superclass or works on
 * this class's state array, indexed by field.index. Private fields get bridges whose parameter is
 * typed as the owner class, while other fields take an Object and cast it.
 */
package com.talnolio.javarebel;

public class BridgeMethodEmitter {

  /**
   * Adds getter and setter bridge methods for the given field.
   * cv - visitor onto which the bridge methods are generated, originalName - original name of the owner class
   */
  public static void addBridgeMethods(ClassVisitor cv, String originalName, FieldInfo field, ReloadableClassVisitor2 mvd) {
    // The flag is computed once here, so the getter and setter always use the same strategy. It
    // needs the redefine feature, the before-reload state and an original name equal to the
    // internal name; the cross methods further down skip that name test.
    boolean directRedefine = FeatureSettings.shouldRedefineClass() && ReloadState.beforeReload()
        && mvd.getOriginalName().equals(mvd.getInternalName());
    BridgeMethodEmitter.addGetterBridge(cv, originalName, field, directRedefine);
    BridgeMethodEmitter.addSetterBridge(cv, originalName, field, directRedefine);
  }

  private static void addGetterBridge(ClassVisitor cv, String originalName, FieldInfo field, boolean directRedefine) {
    // prefixName is called with true here and with false for the setter, so the two bridges for
    // one field get distinct names.
    String genName = FieldAccessRewriter.prefixName(field.getName(), true);
    // The receiver arrives as a parameter rather than as this: for an int field the descriptor is
    // ( + objectDescriptor + )I, and for a private field the next statement puts the owner type in
    // place of Object.
    String genDesc = "(" + ClassNameConstants.objectDescriptor + ")" + field.getDescriptor();
    if (AccessFlags.isPrivate(field.access))
      genDesc = "(" + TypeDescriptor.getObjectType(originalName).getDescriptor() + ")" + field.getDescriptor();
    // The field's flags are copied onto the method after clearing final, volatile and transient,
    // because on a method those bits mean final, bridge (0x0040) and varargs (0x0080).
    MethodVisitor mg = cv.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC | (field.access & ~(Opcodes.ACC_FINAL | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT)), genName, genDesc, null, null);
    mg.visitCode();
    if (directRedefine) {
      emitDirectGetter(mg, originalName, field);
    } else {
      emitStateGetter(mg, originalName, field);
    }
    // These limits serve both body variants; the single local is the receiver argument.
    mg.visitMaxs(4, 1);
    mg.visitEnd();
  }

  private static void emitDirectGetter(MethodVisitor mg, String originalName, FieldInfo field) {
    // The field index is pushed and popped at once, so the stack is unchanged before the receiver
    // is loaded.
    mg.visitIntInsn(Opcodes.SIPUSH, field.index); // 2 i
    mg.visitInsn(Opcodes.POP); // 1
    // A private field's bridge already receives the owner type, so the receiver is loaded as is;
    // otherwise the Object argument is cast to originalName before GETFIELD.
    if (AccessFlags.isPrivate(field.access)) BytecodeEmitter.pushThis(mg); // 1
    else BytecodeEmitter.castThis(mg, originalName); // 1
    mg.visitFieldInsn(Opcodes.GETFIELD, originalName, field.getName(), field.getDescriptor()); // 2
    // getOpcode(IRETURN) selects the typed return, for example LRETURN for a J field and ARETURN
    // for an object or array.
    mg.visitInsn(TypeDescriptor.getType(field.getDescriptor()).getOpcode(Opcodes.IRETURN)); // 1
  }

  /**
   * The emitted code reads the field and then the state element at field.index; a nonzero element
   * returns that value at once. Otherwise it calls the read fallback with the receiver, owner
   * class, index and field type, and tests a copy of the result with emitIsNoForwarding. On the
   * path through label1 it drops the result and returns a fresh GETFIELD.
   */
  public static void emitStateGetter(MethodVisitor mg, String originalName, FieldInfo field) {
    Label label0 = new Label();
    Label label1 = new Label();
    // isStatic only mirrors the private flag here; it chooses between pushThis and castThis and
    // sets the local type in the stack map frames.
    boolean isStatic = AccessFlags.isPrivate(field.access);
    TypeDescriptor type = TypeDescriptor.getType(field.getDescriptor());
    int returnOpcode = type.getOpcode(Opcodes.IRETURN);
    if (isStatic) BytecodeEmitter.pushThis(mg);
    else BytecodeEmitter.castThis(mg, originalName);
    mg.visitFieldInsn(Opcodes.GETFIELD, originalName, field.getName(), field.getDescriptor());
    if (isStatic) BytecodeEmitter.pushThis(mg);
    else BytecodeEmitter.castThis(mg, originalName);
    MtaFieldEmitter.loadSttElement(mg, originalName, field.index);
    // IFEQ jumps when the state element is zero, so the field value still on the stack reaches
    // label0.
    mg.visitJumpInsn(Opcodes.IFEQ, label0);
    mg.visitInsn(returnOpcode);
    mg.visitLabel(label0);
    Object[] loadType;
    // The frame at label0 must describe the leftover field value. Byte, char, short, boolean and
    // int all occupy an INTEGER slot, and objects and arrays are declared as java/lang/Object.
    // VOID gives an empty stack, and any other sort throws IllegalStateException while generating.
    switch (type.getSort()) {
      case TypeDescriptor.INT:
      case TypeDescriptor.CHAR:
      case TypeDescriptor.SHORT:
      case TypeDescriptor.BOOLEAN:
      case TypeDescriptor.BYTE:
        loadType = new Object[]{Opcodes.INTEGER};
        break;
      case TypeDescriptor.FLOAT:
        loadType = new Object[]{Opcodes.FLOAT};
        break;
      case TypeDescriptor.LONG:
        loadType = new Object[]{Opcodes.LONG};
        break;
      case TypeDescriptor.DOUBLE:
        loadType = new Object[]{Opcodes.DOUBLE};
        break;
      case TypeDescriptor.OBJECT:
        loadType = new Object[]{"java/lang/Object"};
        break;
      case TypeDescriptor.ARRAY:
        loadType = new Object[]{"java/lang/Object"};
        break;
      case TypeDescriptor.VOID:
        loadType = EmptyArrays.EMPTY_OBJECTS;
        break;
      default:
        throw new IllegalStateException(
            "unexpected type " + type.getSort() + " " + type);
    }
    // Local 0 is typed as the owner for private fields and as Object otherwise, matching the
    // bridge descriptor.
    if (isStatic) mg.visitFrame(Opcodes.F_NEW, 1, new Object[]{originalName}, loadType.length, loadType);
    else
      mg.visitFrame(Opcodes.F_NEW, 1, new Object[]{"java/lang/Object"}, loadType.length, loadType);

    // The stale field value is discarded before the fallback arguments are pushed.
    BytecodeEmitter.popValueOfType(mg, field.getDescriptor());
    if (isStatic) BytecodeEmitter.pushThis(mg);
    else BytecodeEmitter.castThis(mg, originalName);
    mg.visitLdcInsn(TypeDescriptor.getObjectType(originalName));
    BytecodeRewriter.pushInt(mg, field.index);
    BytecodeRewriter.pushClassConstant(mg, TypeDescriptor.getType(field.getDescriptor()));
    FieldStateCalls.emitFieldReadFallback(mg);
    // The fallback result is duplicated so that one copy is consumed by the forwarding test and
    // one stays on the stack.
    mg.visitInsn(Opcodes.DUP);
    InvocationHooks.emitIsNoForwarding(mg);
    BytecodeEmitter.emitGoto(mg, label1);
    BytecodeEmitter.emitReturnOfType(mg, type);
    mg.visitLabel(label1);
    // At label1 exactly one Object is on the stack: the remaining fallback result.
    if (isStatic) mg.visitFrame(Opcodes.F_NEW, 1,
        new Object[]{originalName},
        1, new Object[]{"java/lang/Object"});
    else
      mg.visitFrame(Opcodes.F_NEW, 1,
          new Object[]{"java/lang/Object"}, 1,
          new Object[]{"java/lang/Object"});
    // That result is dropped and the field is read again, so this path returns the field's current
    // value.
    mg.visitInsn(Opcodes.POP);
    if (isStatic) BytecodeEmitter.pushThis(mg);
    else BytecodeEmitter.castThis(mg, originalName);
    mg.visitFieldInsn(Opcodes.GETFIELD, originalName, field.getName(), field.getDescriptor());
    mg.visitInsn(returnOpcode);
  }

  private static void addSetterBridge(ClassVisitor cv, String originalName, FieldInfo field, boolean directRedefine) {
    String setName = FieldAccessRewriter.prefixName(field.getName(), false);
    // For a long field the descriptor is ( + objectDescriptor + J)V; the value starts at local 1
    // whatever its width.
    String setDesc = "(" + ClassNameConstants.objectDescriptor + field.getDescriptor() + ")V";
    if (AccessFlags.isPrivate(field.access))
      setDesc = "(" + TypeDescriptor.getObjectType(originalName).getDescriptor() + field.getDescriptor() + ")V";
    MethodVisitor ms = cv.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC | (field.access & ~(Opcodes.ACC_FINAL | Opcodes.ACC_VOLATILE | Opcodes.ACC_TRANSIENT)), setName, setDesc, null, null);
    ms.visitCode();
    if (directRedefine) {
      emitDirectSetter(ms, originalName, field);
    } else {
      emitStateSetter(ms, originalName, field);
    }
    // Three locals hold the receiver plus a value that takes two slots when it is a long or a
    // double.
    ms.visitMaxs(6, 3);
    ms.visitEnd();
  }

  private static void emitDirectSetter(MethodVisitor ms, String originalName, FieldInfo field) {
    ms.visitIntInsn(Opcodes.SIPUSH, field.index);
    ms.visitInsn(Opcodes.POP);
    if (AccessFlags.isPrivate(field.access)) BytecodeEmitter.pushThis(ms); // 1
    else BytecodeEmitter.castThis(ms, originalName); // 1
    // The typed load (ILOAD, LLOAD, FLOAD, DLOAD or ALOAD) reads the new value from local 1.
    ms.visitVarInsn(TypeDescriptor.getType(field.getDescriptor()).getOpcode(Opcodes.ILOAD), 1); // 2
    ms.visitFieldInsn(Opcodes.PUTFIELD, originalName, field.getName(), field.getDescriptor());
    ms.visitInsn(Opcodes.RETURN);
  }

  /**
   * Stores the value into the real field first. It then passes the same value to
   * emitInstanceFieldPut, along with the receiver, owner name, owner class and field index.
   */
  public static void emitStateSetter(MethodVisitor ms, String originalName, FieldInfo field) {
    boolean isStatic = AccessFlags.isPrivate(field.access);
    if (isStatic) {
      BytecodeEmitter.pushThis(ms);
    } else {
      BytecodeEmitter.castThis(ms, originalName);
    }
    ms.visitVarInsn(TypeDescriptor.getType(field.getDescriptor()).getOpcode(Opcodes.ILOAD), 1);
    ms.visitFieldInsn(Opcodes.PUTFIELD, originalName, field.getName(), field.getDescriptor());
    // For non-private fields the receiver is cast to Reloadable here, not to originalName as it
    // was for the PUTFIELD above.
    if (isStatic) BytecodeEmitter.pushThis(ms);
    else BytecodeEmitter.castThis(ms, TypeDescriptor.getInternalName(Reloadable.class));
    BytecodeEmitter.pushString(ms, originalName);
    BytecodeEmitter.pushClassConstantOf(ms, TypeDescriptor.getObjectType(originalName));
    BytecodeRewriter.pushInt(ms, field.index);
    BytecodeEmitter.loadLocalOfType(ms, 1, field.getDescriptor());
    FieldStateCalls.emitInstanceFieldPut(ms);
    ms.visitInsn(Opcodes.RETURN);
  }

  public static void addInitMethods(ClassVisitor cv, ReloadableClassVisitor2 mvd) {
    // The marker is stripped from the internal name to get the name both methods use; a class that
    // declares no instance fields gets neither method.
    String originalName = ReloadRegistry.stripMarker(mvd.getInternalName());
    String superName = mvd.getSuperName();
    if (mvd.getInfoMethods().instanceFieldCount() > 0) {
      addCrossFlagMethod(cv, originalName, superName);
      addCrossClassMethod(cv, originalName, mvd.getOriginalName(), mvd.isTransformable(), superName, mvd.getInfoMethods());
    }
  }

  private static void addCrossFlagMethod(ClassVisitor cv, String originalName, String superName) {
    MethodVisitor ms = ReloadHookEmitter.newHasCrossMethod(cv);
    ms.visitCode();
    emitCrossFlagCheck(ms, originalName, superName);
    ms.visitEnd();
  }

  /**
   * With directRedefine set, the emitted method returns 1 unconditionally. Otherwise the locals
   * are 0 receiver, 1 String and 2 int. When local 1 is the same reference as the originalName
   * constant, the call goes to superName's version with the same arguments; otherwise it returns
   * the byte of this class's state array at index local 2.
   */
  public static void emitCrossFlagCheck(MethodVisitor ms, String originalName, String superName) {
    boolean directRedefine = FeatureSettings.shouldRedefineClass() && ReloadState.beforeReload();
    if (!directRedefine) {
      Label label0 = new Label();
      ms.visitLdcInsn(originalName);
      ms.visitVarInsn(Opcodes.ALOAD, 1);
      ms.visitJumpInsn(Opcodes.IF_ACMPNE, label0);
      ms.visitVarInsn(Opcodes.ALOAD, 0);
      ms.visitVarInsn(Opcodes.ALOAD, 1);
      ms.visitVarInsn(Opcodes.ILOAD, 2);
      ReloadHookEmitter.invokeHasCrossOn(ms, superName);
      ms.visitInsn(Opcodes.IRETURN);
      ms.visitLabel(label0);
      // The frame at label0 has an empty stack and locals built from originalName and the (String,
      // int) -> int descriptor.
      Object[] frameStack = BootstrapArgs.bootstrapArgsFromAccess(originalName, 0, "(" + ClassNameConstants.stringDescriptor + "I)I");
      ms.visitFrame(Opcodes.F_NEW, frameStack.length, frameStack, 0, EmptyArrays.EMPTY_OBJECTS);

      ms.visitVarInsn(Opcodes.ALOAD, 0);
      MtaFieldEmitter.invokeStti(ms, originalName);
      ms.visitVarInsn(Opcodes.ILOAD, 2);
      // BALOAD widens the stored byte to an int; an index outside the array throws
      // ArrayIndexOutOfBoundsException at run time.
      ms.visitInsn(Opcodes.BALOAD);
      ms.visitInsn(Opcodes.IRETURN);
      ms.visitMaxs(4, 3);
    } else {
      ms.visitInsn(Opcodes.ICONST_1);
      ms.visitInsn(Opcodes.IRETURN);
      ms.visitMaxs(1, 1);
    }
  }

  private static void addCrossClassMethod(ClassVisitor cv, String originalName, String parentOriginalName, boolean parentTransformable, String superName, ClassInfo fieldInfos) {
    MethodVisitor ms = ReloadHookEmitter.newSetCrossClassMethod(cv);
    ms.visitCode();
    emitCrossClassBody(ms, originalName, parentTransformable, superName, fieldInfos, parentOriginalName);
    ms.visitEnd();
  }

  /**
   * Arguments sit in locals 0 receiver, 1 String, 2 Object value, 3 boolean flag and 4 int index.
   * When local 1 is the same reference as originalName, the method returns null if
   * parentTransformable holds, and otherwise forwards all four arguments to superName. In any
   * other case it records the flag in the state array and swaps the field at the index, returning
   * the old value.
   */
  public static void emitCrossClassBody(MethodVisitor ms, String originalName, boolean parentTransformable, String superName, ClassInfo fieldInfos, String parentOriginalName) {
    boolean directRedefine = FeatureSettings.shouldRedefineClass() && ReloadState.beforeReload();
    if (!directRedefine) {
      Label label0 = new Label();
      ms.visitLdcInsn(originalName);
      ms.visitVarInsn(Opcodes.ALOAD, 1);
      ms.visitJumpInsn(Opcodes.IF_ACMPNE, label0);
      if (parentTransformable) {
        ms.visitInsn(Opcodes.ACONST_NULL);
        ms.visitInsn(Opcodes.ARETURN);
      } else {
        ms.visitVarInsn(Opcodes.ALOAD, 0);
        ms.visitVarInsn(Opcodes.ALOAD, 1);
        ms.visitVarInsn(Opcodes.ALOAD, 2);
        ms.visitVarInsn(Opcodes.ILOAD, 3);
        ms.visitVarInsn(Opcodes.ILOAD, 4);
        ReloadHookEmitter.invokeSetCrossClassOn(ms, superName);
        ms.visitInsn(Opcodes.ARETURN);
      }
      ms.visitLabel(label0);
      Object[] frameStack = BootstrapArgs.bootstrapArgsFromAccess(parentOriginalName, 0, "(" + ClassNameConstants.stringDescriptor + ClassNameConstants.objectDescriptor + "ZI)" + ClassNameConstants.objectDescriptor);
      ms.visitFrame(Opcodes.F_NEW, frameStack.length, frameStack, 0, EmptyArrays.EMPTY_OBJECTS);

      // The stack becomes receiver, value, receiver, state array, index, flag XOR 1. BASTORE
      // consumes the last three, so a true flag stores 0 and a false flag stores 1, and receiver,
      // value, receiver are left for the field store.
      if (fieldInfos.instanceFieldCount() != 0) {
        ms.visitVarInsn(Opcodes.ALOAD, 0);
        ms.visitVarInsn(Opcodes.ALOAD, 2);
        ms.visitVarInsn(Opcodes.ALOAD, 0);
        ms.visitVarInsn(Opcodes.ALOAD, 0);
        MtaFieldEmitter.invokeStti(ms, originalName);

        ms.visitVarInsn(Opcodes.ILOAD, 4);
        ms.visitVarInsn(Opcodes.ILOAD, 3);
        ms.visitInsn(Opcodes.ICONST_1);
        ms.visitInsn(Opcodes.IXOR);
        ms.visitInsn(Opcodes.BASTORE);
        // A single field needs no switch, so its read-and-store code runs whatever the index.
        if (fieldInfos.instanceFieldCount() == 1) {
          FieldInfo field = fieldInfos.getInstanceFields().get(0);
          emitFieldReadOrInit(ms, originalName, field.getName(), field.getDescriptor());
        } else {
          // Each field gets one case label, placed through cases[field.index], so the indexes must
          // be exactly 0 to count-1; an index at or beyond count throws during generation.
          Label[] cases = new Label[fieldInfos.instanceFieldCount()];
          for (int i = 0; i < cases.length; i++) cases[i] = new Label();
          Label breakTo = new Label();
          ms.visitVarInsn(Opcodes.ILOAD, 4);
          ms.visitTableSwitchInsn(0, cases.length - 1, breakTo, cases);
          for (FieldInfo field : fieldInfos.getInstanceFields()) {
            ms.visitLabel(cases[field.index]);
            ms.visitFrame(Opcodes.F_NEW, frameStack.length, frameStack, 3, new Object[]{parentOriginalName, "java/lang/Object", parentOriginalName});
            emitFieldReadOrInit(ms, originalName, field.getName(), field.getDescriptor());
          }
          // The default branch drops the three pending operands and returns null.
          ms.visitLabel(breakTo);
          ms.visitFrame(Opcodes.F_NEW, frameStack.length, frameStack, 3, new Object[]{parentOriginalName, "java/lang/Object", parentOriginalName});
          ms.visitInsn(Opcodes.POP);
          ms.visitInsn(Opcodes.POP);
          ms.visitInsn(Opcodes.POP);
          ms.visitInsn(Opcodes.ACONST_NULL);
          ms.visitInsn(Opcodes.ARETURN);
        }
      } else {
        // Without instance fields, every argument, including the state array, goes to
        // emitReflectiveSetClearState, and its result is returned.
        BytecodeEmitter.pushClassConstantOf(ms, TypeDescriptor.getObjectType(parentOriginalName));
        ms.visitVarInsn(Opcodes.ALOAD, 0);
        ms.visitVarInsn(Opcodes.ALOAD, 2);
        ms.visitVarInsn(Opcodes.ILOAD, 3);
        ms.visitVarInsn(Opcodes.ILOAD, 4);
        ms.visitVarInsn(Opcodes.ALOAD, 0);
        MtaFieldEmitter.invokeStti(ms, originalName);
        FieldStateCalls.emitReflectiveSetClearState(ms);
        ms.visitInsn(Opcodes.ARETURN);
      }
      ms.visitMaxs(6, 5);
    } else {
      ms.visitInsn(Opcodes.ACONST_NULL);
      ms.visitInsn(Opcodes.ARETURN);
      ms.visitMaxs(1, 4);
    }
  }

  /**
   * Expects receiver, new value and receiver on the stack. It reads the field, boxes primitives
   * and saves the old value in local 5, then stores the new value. Primitives are unboxed;
   * references become null when the flag in local 3 is true, and are otherwise checked and cast to
   * the field type. The saved old value is returned.
   */
  private static void emitFieldReadOrInit(MethodVisitor ms, String owner, String fieldName, String fieldDescriptor) {
    if (ms == null) {
      return;
    }

    Object[] frameStack = BootstrapArgs.bootstrapArgsFromAccess(owner, 0,
        "(" + ClassNameConstants.stringDescriptor + ClassNameConstants.objectDescriptor + "ZI)" + ClassNameConstants.objectDescriptor);
    final Object[] newFrameStack = new Object[frameStack.length + 1];
    System.arraycopy(frameStack, 0, newFrameStack, 0, frameStack.length);
    // Local 5 holds the boxed old value, so it is typed Object in the frames below.
    newFrameStack[5] = "java/lang/Object";

    ms.visitFieldInsn(Opcodes.GETFIELD, owner, fieldName, fieldDescriptor);
    if (BytecodeHelper.isSingleChar(fieldDescriptor)) {
      PrimitiveType.valueOf(fieldDescriptor).emitBox(ms);
    }
    ms.visitVarInsn(Opcodes.ASTORE, 5);

    if (BytecodeHelper.isSingleChar(fieldDescriptor)) {
      PrimitiveType.valueOf(fieldDescriptor).emitUnbox(ms);
    } else {
      Label l0 = new Label();
      Label l1 = new Label();
      ms.visitVarInsn(Opcodes.ILOAD, 3);
      // IFEQ jumps to the check-and-cast path when the flag is false.
      ms.visitJumpInsn(Opcodes.IFEQ, l0);
      ms.visitInsn(Opcodes.POP);
      ms.visitInsn(Opcodes.ACONST_NULL);
      ms.visitJumpInsn(Opcodes.GOTO, l1);
      ms.visitLabel(l0);
      ms.visitFrame(Opcodes.F_NEW, newFrameStack.length, newFrameStack, 2,
          new Object[]{owner, "java/lang/Object"});
      BytecodeRewriter.emitClassNameCheck(ms, TypeDescriptor.getType(fieldDescriptor).getInternalName());
      ms.visitTypeInsn(Opcodes.CHECKCAST, TypeDescriptor.getType(fieldDescriptor).getInternalName());
      ms.visitLabel(l1);
      // Both paths meet with the receiver and a value of the field's type, or null, on the stack.
      ms.visitFrame(Opcodes.F_NEW, newFrameStack.length, newFrameStack, 2,
          new Object[]{owner, TypeDescriptor.getType(fieldDescriptor).getInternalName()});
    }
    ms.visitFieldInsn(Opcodes.PUTFIELD, owner, fieldName, fieldDescriptor);
    ms.visitVarInsn(Opcodes.ALOAD, 5);
    ms.visitInsn(Opcodes.ARETURN);
  }
}
