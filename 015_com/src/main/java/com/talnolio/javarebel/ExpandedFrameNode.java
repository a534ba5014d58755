/*
 * Keeps the current locals and stack as instructions are fed through its superclass, and converts
 * them to TypeDescriptor arrays on demand. ArrayMethodAdapter.analyzeFromFrames queries localTypes
 * and stackTypes after each instruction; a null array from either means the state is unknown, and
 * that frame is skipped.
 */
package com.talnolio.javarebel;

import java.util.List;

class ExpandedFrameNode extends FrameTrackingAdapter {

  public ExpandedFrameNode(String className, int access, String descriptor, String signature, MethodVisitor mv) {
    super(Opcodes.ASM5, className, access, descriptor, signature, mv);
  }

  @Override
  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    // only expanded frames are accepted
    if (type != -1) {
      throw new IllegalStateException("ClassReader.accept() should be called with EXPAND_FRAMES flag");
    }
    super.visitFrame(type, nLocal, local, nStack, stack);
  }

  /**
   * TOP entries are dropped, so the second half of a long or double disappears; analyzeFromFrames
   * re-adds that slot from getSize.
   */
  private List<Object> filterTopEntries(List<Object> types) {
    List<Object> result = new CopiedList<Object>();
    for (Object type : types) {
      if (!Opcodes.TOP.equals(type)) {
        result.add(type);
      }
    }
    return result;
  }

  TypeDescriptor[] localTypes() {
    if (locals == null)
      return null;
    return toTypes(filterTopEntries(locals).toArray());
  }

  TypeDescriptor[] stackTypes() {
    if (stack == null)
      return null;
    return toTypes(filterTopEntries(stack).toArray());
  }

  TypeDescriptor[] toTypes(Object[] types) {
    TypeDescriptor[] descriptors = new TypeDescriptor[types.length];
    for (int i = 0; i< types.length; i++) {
      descriptors[i] = toType(types[i]);
    }
    return descriptors;
  }

  /**
   * Primitive markers map to their types and internal names to object types; anything else, such
   * as null or uninitialized markers, maps to null.
   */
  TypeDescriptor toType(Object type) {
    if (Opcodes.INTEGER.equals(type)) {
      return TypeDescriptor.INT_TYPE;
    }
    if (Opcodes.FLOAT.equals(type)) {
      return TypeDescriptor.FLOAT_TYPE;
    }
    if (Opcodes.LONG.equals(type)) {
      return TypeDescriptor.LONG_TYPE;
    }
    if (Opcodes.DOUBLE.equals(type)) {
      return TypeDescriptor.DOUBLE_TYPE;
    }
    if (type instanceof String) {
      return TypeDescriptor.getObjectType((String)type);
    }
    return null;
  }
}
