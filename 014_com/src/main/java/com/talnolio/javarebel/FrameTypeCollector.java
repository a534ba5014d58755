/*
 * Replays instructions through the frame-tracking base class and exposes its locals and stack
 * after each one as TypeDescriptor arrays for ArrayAccessRewriter.analyzeFromFrames. It accepts
 * only frames in expanded form. Both getters drop TOP entries and return null when the base has no
 * current state, which happens, for example, after a jump.
 */
package com.talnolio.javarebel;

import java.util.List;

class FrameTypeCollector extends FrameTrackingAdapter {
  final ArrayAccessRewriter owner;

  public FrameTypeCollector(ArrayAccessRewriter s, String owner, int access, String name, String desc, MethodVisitor mv) {
    super(327680, owner, access, name, desc, mv);
    this.owner = s;
  }

  @Override
  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    // expanded form only
    if (type != -1) {
      // Compressed frames would need a previous frame to expand against, so they are rejected
      // outright.
      throw new IllegalStateException("ClassReader.accept() should be called with EXPAND_FRAMES flag");
    }
    super.visitFrame(type, nLocal, local, nStack, stack);
  }

  /**
   * The second slot of a long or double is dropped here because analyzeFromFrames adds it back
   * from the type's size.
   */
  private List<Object> removeTops(List<Object> list) {
    List<Object> result = new ArrayCollection<Object>();
    for (Object object : list) {
      if (object != Opcodes.TOP) {
        result.add(object);
      }
    }
    return result;
  }

  TypeDescriptor[] getLocalTypes() {
    if (this.locals == null) {
      return null;
    }
    return toTypes(removeTops(locals).toArray());
  }

  TypeDescriptor[] getStackTypes() {
    if (this.stack == null) {
      return null;
    }
    return toTypes(removeTops(stack).toArray());
  }

  TypeDescriptor[] toTypes(Object[] values) {
    TypeDescriptor[] types = new TypeDescriptor[values.length];
    for (int i = 0; i < values.length; i++) {
      types[i] = toType(values[i]);
    }
    return types;
  }

  /**
   * Anything other than the four primitive markers or an internal-name String yields null, which
   * the interpreter turns into an untyped SourceValue.
   */
  TypeDescriptor toType(Object object) {
    if (object == Opcodes.INTEGER) {
      return TypeDescriptor.INT_TYPE;
    } else if (object == Opcodes.FLOAT) {
      return TypeDescriptor.FLOAT_TYPE;
    } else if (object == Opcodes.LONG) {
      return TypeDescriptor.LONG_TYPE;
    } else if (object == Opcodes.DOUBLE) {
      return TypeDescriptor.DOUBLE_TYPE;
    } else if (object instanceof String) {
      return TypeDescriptor.getObjectType((String) object);
    }
    return null;
  }
}
