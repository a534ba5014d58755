/*
 * Turns the expanded frames of a method into lists of TypeDescriptor for the stack and the locals,
 * using the frame state held by FrameTrackingAdapter. ArrayFrameFixer feeds it instructions one at
 * a time and reads both getters after each one to build analyzer frames without running the
 * Analyzer.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

class ExpandedFrameReader extends FrameTrackingAdapter {

  public ExpandedFrameReader(String owner, int access, String name, String desc, MethodVisitor delegate) {
    super(Opcodes.ASM9, owner, access, name, desc, delegate);
  }

  @Override
  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    // Only expanded frames are accepted; a compressed frame stops the reading with an exception,
    // which ArrayFrameFixer does not catch.
    if (type != Opcodes.F_NEW) {
      throw new IllegalStateException("ClassReader.accept() should be called with EXPAND_FRAMES flag");
    }
    super.visitFrame(type, nLocal, local, nStack, stack);
  }

  /**
   * Drops the entry that follows each LONG or DOUBLE; for example, LONG, TOP, INTEGER becomes
   * LONG, INTEGER, so every value takes one slot.
   */
  private List<Object> removeLongSecondSlots(List<Object> stack) {
    List<Object> filtered = new ArrayList<Object>();
    boolean skip = false;
    for (Object o : stack) {
      if (skip == false) {
        filtered.add(o);
      }
      skip = false;
      if (o == Opcodes.LONG || o == Opcodes.DOUBLE) {
        skip = true;
      }
    }
    return filtered;
  }

  TypeDescriptor[] getStackTypes() {
    // A null list from the superclass is passed on as null, and the caller then builds no frame
    // for that position.
    if (stack == null) {
      return null;
    }
    else {
      return toTypes(removeLongSecondSlots(stack).toArray());
    }
  }

  TypeDescriptor[] getLocalTypes() {
    if (locals == null) {
      return null;
    }
    else {
      return toTypes(removeLongSecondSlots(locals).toArray());
    }
  }

  private TypeDescriptor[] toTypes(Object[] arr) {
    TypeDescriptor[] types = new TypeDescriptor[arr.length];
    for (int i = 0; i < arr.length; i++) {
      types[i] = toType(arr[i]);
    }
    return types;
  }

  /**
   * Entries that are not primitive markers or internal names, such as TOP or null markers, map to
   * null.
   */
  private TypeDescriptor toType(Object o) {
    if (Opcodes.INTEGER.equals(o)) {
      return TypeDescriptor.INT_TYPE;
    }
    if (Opcodes.FLOAT.equals(o)) {
      return TypeDescriptor.FLOAT_TYPE;
    }
    if (Opcodes.LONG.equals(o)) {
      return TypeDescriptor.LONG_TYPE;
    }
    if (Opcodes.DOUBLE.equals(o)) {
      return TypeDescriptor.DOUBLE_TYPE;
    }
    if (o instanceof String) {
      return TypeDescriptor.getObjectType((String) o);
    }
    return null;
  }

}
