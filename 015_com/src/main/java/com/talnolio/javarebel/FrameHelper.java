package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * Emits frames for the current method (the one that is being instrumented).
 */
public class FrameHelper {
  public static final Object[] emptyArgs = FrameConstants.EMPTY_ARRAY;

  /**
   * Builds the locals of a method's entry frame: the owner for instance methods, then one entry
   * per argument. Sub-int types map to INTEGER, arrays use their descriptor and other objects
   * their internal name. An instance method (I[JLp/A;)V on owner p/B gives [p/B, INTEGER, "[J",
   * p/A].
   */
  public static Object[] buildFrameTypes(final String owner, final boolean staticMethod, final String desc) {
    List<Object> frameTypes = new ArrayList<Object>();
    if (!staticMethod) {
      frameTypes.add(owner);
    }

    TypeDescriptor[] args = TypeDescriptor.getArgumentTypes(desc);
    for (int i = 0; i < args.length; i++) {
      switch (args[i].getSort()) {
        case Type.BOOLEAN:
        case Type.BYTE:
        case Type.SHORT:
        case Type.CHAR:
        case Type.INT:
          frameTypes.add(FrameTypes.INTEGER);
          break;
        case Type.FLOAT:
          frameTypes.add(FrameTypes.FLOAT);
          break;
        case Type.DOUBLE:
          frameTypes.add(FrameTypes.DOUBLE);
          break;
        case Type.LONG:
          frameTypes.add(FrameTypes.LONG);
          break;
        case Type.ARRAY:
          frameTypes.add(args[i].getDescriptor());
          break;
        default:
          frameTypes.add(args[i].getInternalName());
          break;
      }
    }
    return frameTypes.toArray(new Object[frameTypes.size()]);
  }

  public static Object[] buildFrameTypesFromAccess(final String owner, final int access, final String desc) {
    boolean staticFlag = (access & Opcodes.ACC_STATIC) != 0;
    return buildFrameTypes(owner, staticFlag, desc);
  }

  /**
   * Emits expected frame at the beginning of the method
   */
  public static void emitFrame(final MethodVisitor mv, final String owner, final int access, final String desc) {
    Object[] frameTypes = buildFrameTypesFromAccess(owner, access, desc);
    // An F_NEW frame with no stack entries fits only where the operand stack is empty.
    mv.visitFrame(Opcodes.F_NEW, frameTypes.length, frameTypes, 0, emptyArgs);
  }

  /**
   * Emits expected frame at the beginning of the method
   */
  public static void emitFrameByStatic(final MethodVisitor mv, final String owner, final boolean staticMethod, final String desc) {
    Object[] frameTypes = buildFrameTypes(owner, staticMethod, desc);
    mv.visitFrame(Opcodes.F_NEW, frameTypes.length, frameTypes, 0, emptyArgs);
  }

  /**
   * Emits frame that has given type in the locals
   * @param type - single frame that is expected to be in the locals
   */
  public static void emitLocalsFrame(final MethodVisitor mv, final Object type) {
    mv.visitFrame(Opcodes.F_NEW, 1, new Object[] { type }, 0, emptyArgs);
  }

  /**
   * Emits frame that has given type in the stack
   * @param type - single frame that is expected to be in the stack
   */
  public static void emitStackFrame(final MethodVisitor mv, final Object type) {
    mv.visitFrame(Opcodes.F_NEW, 0, emptyArgs, 1, new Object[] { type });
  }

  /**
   * Emits empty frame that contains no locals no stack
   */
  public static void emitEmptyFrame(final MethodVisitor mv) {
    mv.visitFrame(Opcodes.F_NEW, 0, emptyArgs, 0, emptyArgs);
  }

  public static void emitFrameWith(final MethodVisitor mv, Object[] locals, Object[] stack) {
    // Null locals or a null stack are treated as empty.
    locals = locals == null ? emptyArgs : locals;
    stack = stack == null ? emptyArgs : stack;
    mv.visitFrame(Opcodes.F_NEW, locals.length, locals, stack.length, stack);
  }

}
