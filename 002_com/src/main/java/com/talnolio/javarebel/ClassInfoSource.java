/*
 * Collects super calls made by a class's methods and then writes one static helper per distinct
 * target into that class. wrapVisitor gives each method visitor a SuperCallInterceptor, which
 * records targets in the shared accessors map and rewrites the calls. generateAccessors reads that
 * map when it is called, so it must run after every method body has been visited. Each helper
 * calls the target directly, or falls back to a reflective special invocation when the receiver's
 * current version is not an instance of this class.
 */
package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ClassInfoSource {

  final static Logger2 log = Logger2.getLogger("Transform");

  final ExtendedClassVisitor classInfo;

  /**
   * Keyed by owner plus name plus descriptor, so repeated calls to one target share a helper;
   * insertion order fixes the order the helpers are emitted.
   */
  final Map<String, AccessorDescriptor> accessors = new LinkedHashMap<String, AccessorDescriptor>();

  public ClassInfoSource(ExtendedClassVisitor classInfo) {
    this.classInfo = classInfo;
  }

  /** Emits a private static synthetic accessor for every intercepted super call. */
  public void generateAccessors() {
    final String classInternalName = classInfo.getClassName();
    for (final Iterator<AccessorDescriptor> accessors = this.accessors.values().iterator(); accessors.hasNext();) {

      AccessorDescriptor rc = accessors.next();
      final String name = rc.accessorName();
      final String desc = rc.accessorDescriptor();

      // Frame locals for the helper are the argument types of the static accessor descriptor,
      // reused at each branch target below.
      final Object[] bmFrame = FrameArgs.buildArgsFromAccess(classInternalName, Opcodes.ACC_STATIC, desc);
      final MethodVisitor mv = classInfo.getClassPath().visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, name, desc, null, null);
      mv.visitCode();
      ClassReadUtil.readPlain(mv);
      final Label checkHookEnd = new Label();
      final Label checkHookOk = new Label();
      final Label switchOk = new Label();
      TypeDescriptor retType;

      {
        BytecodeEmitHelper.emitLoadThis(mv);
        JrHookRefs.emitIsCurrent(mv);
        // A zero result from the current-version check skips the direct call and goes to the
        // versioned path at switchOk.
        mv.visitJumpInsn(Opcodes.IFEQ, switchOk);
        mv.visitFrame(Opcodes.F_NEW, bmFrame.length, bmFrame, 0, new Object[] {});
        mv.visitLabel(checkHookEnd);
        BytecodeHelper.loadArguments(mv, TypeDescriptor.getMethodType(desc).getArgumentTypes(), true);
        ClassReadUtil.readNoCode(mv);
        // Slot 0 holds either the original receiver or, when reached by the GOTO below, the
        // current version after the cast.
        mv.visitMethodInsn(rc.opcode, rc.owner, rc.name, rc.descriptor, rc.isInterface);
        retType = TypeDescriptor.getReturnType(desc);
        mv.visitInsn(retType.getOpcode(Opcodes.IRETURN));
      }

      // JRebel
      {
        ClassReadUtil.readPlain(mv);
        mv.visitFrame(Opcodes.F_NEW, bmFrame.length, bmFrame, 0, new Object[] {});
        mv.visitLabel(switchOk);
        BytecodeEmitHelper.emitLoadThis(mv);
        OriginForwarding.emitGetCurrentVersion(mv);
        mv.visitInsn(Opcodes.DUP);
        mv.visitTypeInsn(Opcodes.INSTANCEOF, classInternalName);
        // If the current version is not an instance of this class, its duplicate is popped and the
        // call goes through reflection.
        mv.visitJumpInsn(Opcodes.IFEQ, checkHookOk);

        // origin
        {
          BytecodeHelper.pushDebugName(mv, classInternalName);
          mv.visitTypeInsn(Opcodes.CHECKCAST, classInternalName);
          mv.visitVarInsn(Opcodes.ASTORE, 0);
          mv.visitJumpInsn(Opcodes.GOTO, checkHookEnd);
        }

        mv.visitFrame(Opcodes.F_NEW, bmFrame.length, bmFrame, 1, new Object[] { ClassSetHolder.VERSIONED_BASE_NAME });
        mv.visitLabel(checkHookOk);
        mv.visitInsn(Opcodes.POP);

        mv.visitLdcInsn(TypeDescriptor.getObjectType(rc.owner));
        mv.visitLdcInsn(rc.name);
        TypeDescriptor[] args = TypeDescriptor.getArgumentTypes(rc.descriptor);

        if (args.length == 0) {
          // With no arguments, null stands in for the parameter-type array here and for the boxed
          // argument array below.
          mv.visitInsn(Opcodes.ACONST_NULL);
        } else {
          BytecodeHelper.pushClassArray(mv, args);
        }
        BytecodeEmitHelper.emitPushTypeOf(mv, retType);

        mv.visitVarInsn(Opcodes.ALOAD, 0);
        if (args.length == 0) {
          mv.visitInsn(Opcodes.ACONST_NULL);
        } else {
          BytecodeHelper.boxArgumentsToObjectArray(mv, args, false);
        }

        ClassReadUtil.readNoDebug(mv);
        ReflectionEmitter.emitReflectInvokeSpecial(mv);
      }
      BytecodeEmitHelper.emitReturnType(mv, retType);
      mv.visitMaxs(0, 0);
      mv.visitEnd();
    }
  }

  public MethodVisitor wrapVisitor(MethodVisitor outerVisitor) {
    return new SuperCallInterceptor(this, outerVisitor);
  }

}
