package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds F_FULL frame arguments from method declarations.
 */
public class FrameArgs {

  public static final Object[] EMPTY_ARGS = new Object[0];

  /**
   * Build F_FULL frame args for a method signature.
   *
   * @param declaringClass the internal name of the class declaring the method
   * @param isStatic       true for static methods (no 'this' local)
   * @param methodDesc     the method's descriptor, e.g. "(ID)V"
   * @return local variable types for the methods prologue
   */
  public static Object[] buildArgs(String declaringClass, boolean isStatic, String methodDesc) {
    // For example, instance "a/B" with "(IJ[Ljava/lang/String;)V" gives ["a/B", INTEGER, LONG,
    // "[Ljava/lang/String;"]. Long and double take a single entry.
    List<Object> argList = new ArrayList<Object>();
    if (!isStatic) {
      argList.add(declaringClass);
    }
    TypeDescriptor[] argumentTypes = TypeDescriptor.getArgumentTypes(methodDesc);
    for (int j = 0; j < argumentTypes.length; j++) {
      switch (argumentTypes[j].getSort()) {

      case TypeDescriptor.SHORT:
      case TypeDescriptor.BYTE:
      case TypeDescriptor.BOOLEAN:
      case TypeDescriptor.CHAR:
      case TypeDescriptor.INT: {
        // Short, byte, boolean and char all count as INTEGER in a frame.
        argList.add(Opcodes.INTEGER);
        break;
      }
      case TypeDescriptor.FLOAT: {
        argList.add(Opcodes.FLOAT);
        break;
      }
      case TypeDescriptor.LONG: {
        argList.add(Opcodes.LONG);
        break;
      }
      case TypeDescriptor.DOUBLE: {
        argList.add(Opcodes.DOUBLE);
        break;
      }
      case TypeDescriptor.ARRAY: {
        // Arrays are recorded by descriptor. Other objects are recorded by internal name.
        argList.add(argumentTypes[j].getDescriptor());
        break;
      }
      default:
        argList.add(argumentTypes[j].getInternalName());
      }
    }
    return argList.toArray(new Object[argList.size()]);
  }

  /**
   * Convenience: derive isStatic from ACC_STATIC access flag.
   *
   * @param declaringClass the internal name of the class declaring the method
   * @param methodAccess   the ACC_* flags of the method
   * @param methodDesc     the method's descriptor
   * @return local variable types for the methods prologue
   */
  public static Object[] buildArgsFromAccess(String declaringClass, int methodAccess, String methodDesc) {
    return buildArgs(declaringClass, (methodAccess & Opcodes.ACC_STATIC) != 0, methodDesc);
  }

  /**
   * Build the initial frame from the method's access flags and emit this frame.
   */
  public static void emitArgsFromAccess(MethodVisitor mv, String owner, int access, String desc) {
    Object[] args = buildArgsFromAccess(owner, access, desc);
    mv.visitFrame(-1, args.length, args, 0, EMPTY_ARGS);
  }

  public static void emitArgs(MethodVisitor mv, String _owner, boolean _static, String _descriptor) {
    Object[] args = buildArgs(_owner, _static, _descriptor);
    mv.visitFrame(-1, args.length, args, 0, EMPTY_ARGS);
  }

  public static void emitPushed(MethodVisitor mv, Object pushed) {
    // pushed becomes the only local, and the stack is empty.
    mv.visitFrame(-1, 1, new Object[] {pushed}, 0, EMPTY_ARGS);
  }

  public static void emitPushedAfter(MethodVisitor mv, Object pushed) {
    // pushed is the only stack entry, and there are no locals.
    mv.visitFrame(-1, 0, EMPTY_ARGS, 1, new Object[] {pushed});
  }

  public static void emitEmptyFrame(MethodVisitor mv) {
    mv.visitFrame(-1, 0, EMPTY_ARGS, 0, EMPTY_ARGS);
  }

  /** A frame with the locals of the previous frame and an empty stack. */
  public static void emitSameFrame(MethodVisitor mv) {
    mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
  }

  /** A frame with the locals of the previous frame and one stack entry, e.g. a caught exception. */
  public static void emitHandlerFrame(MethodVisitor mv, Object stackTop) {
    mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] {stackTop});
  }

  /** emit a full frame; null locals or stack are treated as empty */
  public static void emitFrame(MethodVisitor mh, Object[] local, Object[] stack) {
    if (local == null) local = FrameArgs.EMPTY_ARGS;
    if (stack == null) stack = FrameArgs.EMPTY_ARGS;
    mh.visitFrame(-1, local.length, local, stack.length, stack);
  }
}
