package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A stack map frame. {@link #type} is F_NEW, F_FULL, F_APPEND, F_CHOP, F_SAME or F_SAME1; the
 * entries of local and stack are Opcodes.TOP..UNINITIALIZED_THIS, internal names, or the
 * LabelInsn of the NEW of an uninitialized value.
 */
public class FrameInsn extends Instruction {

  public int type;
  public List<Object> local;
  public List<Object> stack;

  public FrameInsn(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
    super(-1);
    this.type = type;
    switch (type) {
      case Opcodes.F_NEW:
      case Opcodes.F_FULL:
        this.local = asList(numLocal, local);
        this.stack = asList(numStack, stack);
        break;
      case Opcodes.F_APPEND:
        this.local = asList(numLocal, local);
        break;
      case Opcodes.F_CHOP:
        this.local = Arrays.asList(new Object[numLocal]);
        break;
      case Opcodes.F_SAME:
        break;
      case Opcodes.F_SAME1:
        this.stack = asList(1, stack);
        break;
      default:
        throw new IllegalArgumentException();
    }
  }

  private FrameInsn(int type, List<Object> local, List<Object> stack) {
    super(-1);
    this.type = type;
    this.local = local;
    this.stack = stack;
  }

  private static List<Object> asList(int n, Object[] values) {
    List<Object> list = new ArrayList<Object>(n);
    for (int i = 0; i < n; i++) {
      list.add(values[i]);
    }
    return list;
  }

  @Override
  public int getType() {
    return FRAME;
  }

  @Override
  public void accept(MethodVisitor mv) {
    switch (type) {
      case Opcodes.F_NEW:
      case Opcodes.F_FULL:
        mv.visitFrame(type, local.size(), toArray(local), stack.size(), toArray(stack));
        break;
      case Opcodes.F_APPEND:
        mv.visitFrame(type, local.size(), toArray(local), 0, null);
        break;
      case Opcodes.F_CHOP:
        mv.visitFrame(type, local.size(), null, 0, null);
        break;
      case Opcodes.F_SAME:
        mv.visitFrame(type, 0, null, 0, null);
        break;
      case Opcodes.F_SAME1:
        mv.visitFrame(type, 0, null, 1, toArray(stack));
        break;
      default:
        throw new IllegalArgumentException();
    }
  }

  private static Object[] toArray(List<Object> list) {
    Object[] array = new Object[list.size()];
    for (int i = 0; i < array.length; i++) {
      Object o = list.get(i);
      array[i] = o instanceof LabelInsn ? ((LabelInsn) o).getLabel() : o;
    }
    return array;
  }

  @Override
  public Instruction clone(Map<LabelInsn, LabelInsn> clonedLabels) {
    return new FrameInsn(type, cloneEntries(local, clonedLabels), cloneEntries(stack, clonedLabels));
  }

  private static List<Object> cloneEntries(List<Object> list, Map<LabelInsn, LabelInsn> clonedLabels) {
    if (list == null) {
      return null;
    }
    List<Object> clone = new ArrayList<Object>(list.size());
    for (Object o : list) {
      clone.add(o instanceof LabelInsn ? clonedLabels.get(o) : o);
    }
    return clone;
  }
}
