/*
 * Instruction visits update the current block's height and peak, labels and block-ending
 * instructions open and close blocks, and try-catch entries are recorded; every call is still
 * forwarded. visitMaxs must come last. It turns the recorded handlers into exception edges, walks
 * the graph from the entry block, and passes the larger of the incoming and computed max stack,
 * with the tracked max locals, to the next visitor. Local slots are counted from the arguments,
 * variable instructions, IINC and local-variable entries.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * Recomputes max stack and max locals per method. Code is split into basic blocks at labels,
 * jumps, returns and throws; each block tracks its stack height relative to its entry, and visitMaxs(int,
 * int) then propagates entry heights along the edges. JSR and RET are rejected.
 */
public class MaxStackCalculator extends MethodVisitor {

  /**
   * Indexed by opcode. Each entry is that opcode's stack change, used by visitInsn, visitVarInsn
   * and visitJumpInsn; the other instruction kinds compute their change from their operands.
   */
  private static final int[] stackDeltas;
  static {
    int[] deltas = new int[202];
    String stackDeltaBytes = "EFFFFFFFFGGFFFGGFFFEEFGFGFEEEEEEEEEEEEEEEEEEEEDEDEDDDDDCDCDEEEEEEEEEEEEEEEEEEEEBABABBBBDCFFFGGGEDCDCDCDCDCDCDCDCDCDCEEEEDDDDDDDCDCDCEFEFDDEEFFDEDEEEBDDBBDDDDDDCCCCCCCCEFEDDDCDCDEEEEEEEEEEFEEEEEEDDEEDDEE";

    // now decode it
    for (int i = 0; i < deltas.length; i++) {
      // Each character minus 'E' is the delta for the opcode equal to its position; only the first
      // 202 characters are read.
      deltas[i] = stackDeltaBytes.charAt(i) - 'E';
    }
    stackDeltas = deltas;
  }

  private int maxStack;
  private int maxLocals;
  /**
   * Argument slot count, kept as the lower bound for maxLocals.
   */
  private int initialLocals;

  /**
   * Head and tail of the handler list, so each append takes constant time and visit order is kept.
   */
  private ExceptionHandler firstHandler;
  private ExceptionHandler lastHandler;

  /**
   * firstBlock is the graph root, and lastBlock is the tail of the code-order chain linked through
   * next.
   */
  private BasicBlock firstBlock;
  private BasicBlock lastBlock;
  /**
   * currentBlock is null while code is unreachable, after a return, throw, goto or switch, until
   * the next label. currentStack is the height relative to the block's entry and blockMaxStack is
   * its peak.
   */
  private BasicBlock currentBlock;
  private int currentStack;
  private int blockMaxStack;
  private Map<Label, BasicBlock> labelBlocks = new HashMap<Label, BasicBlock>();

  public MaxStackCalculator(int api, MethodVisitor mv, int access, String name, String desc) {
    super(api, mv);
    // The upper bits of getArgumentsAndReturnSizes hold the argument slots, including a receiver slot, and the low two
    // bits hold the return slots; the invoke handling below reads them the same way.
    int args = TypeDescriptor.getArgumentsAndReturnSizes(desc) >> 2;
    // static methods have no "this" slot
    if ((access & Opcodes.ACC_STATIC) != 0) {
      --args;
    }
    maxLocals = args;
    initialLocals = args;
    firstBlock = new BasicBlock();
    // Marked PUSHED so the walk in visitMaxs never re-queues the entry block, and its
    // inputStackSize stays 0.
    firstBlock.flags |= BasicBlock.PUSHED;
    // currentBlock is still null here, so no fall-through edge is added; the block only becomes
    // current and the chain tail.
    startBlock(firstBlock);
  }

  @Override
  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    maxStack = Math.max(maxStack, nStack);
    maxLocals = Math.max(maxLocals, initialLocals);
    super.visitFrame(type, nLocal, local, nStack, stack);
  }

  @Override
  public void visitInsn(int opcode) {
    // While no block is open, the stack effect is skipped but the instruction is still forwarded.
    if (currentBlock != null) {
      int newStack = currentStack + stackDeltas[opcode];
      if (newStack > blockMaxStack) {
        blockMaxStack = newStack;
      }
      currentStack = newStack;
      // IRETURN..RETURN or ATHROW
      if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN
          || opcode == Opcodes.ATHROW) {
        endBlock();
      }
    }
    super.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    // NEWARRAY does not change the stack size
    if (currentBlock != null && opcode != Opcodes.NEWARRAY) {
      // BIPUSH and SIPUSH each push one value.
      int newStack = currentStack + 1;
      if (newStack > blockMaxStack) {
        blockMaxStack = newStack;
      }
      currentStack = newStack;
    }
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    if (opcode == Opcodes.RET) {
      throw new IllegalStateException("JSR/RET are not supported");
    }
    if (currentBlock != null) {
      int newStack = currentStack + stackDeltas[opcode];
      if (newStack > blockMaxStack) {
        blockMaxStack = newStack;
      }
      currentStack = newStack;
    }
    int newMaxLocals;
    switch (opcode) {
      case Opcodes.LLOAD:
      case Opcodes.DLOAD:
      case Opcodes.LSTORE:
      case Opcodes.DSTORE:
        // Example: LSTORE 3 uses slots 3 and 4, so maxLocals becomes at least 5.
        newMaxLocals = var + 2;
        break;
      default:
        newMaxLocals = var + 1;
    }
    if (newMaxLocals > maxLocals) {
      maxLocals = newMaxLocals;
    }
    super.visitVarInsn(opcode, var);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    if (currentBlock != null) {
      // Only NEW changes the height; ANEWARRAY, CHECKCAST and INSTANCEOF pop one value and push
      // one.
      if (opcode == Opcodes.NEW) {
        int newStack = currentStack + 1;
        if (newStack > blockMaxStack) {
          blockMaxStack = newStack;
        }
        currentStack = newStack;
      }
    }
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    if (currentBlock != null) {
      int newStack;
      // A descriptor starting with J or D means a two-slot value.
      char c = desc.charAt(0);
      switch (opcode) {
        case Opcodes.GETSTATIC:
          newStack = currentStack + (c == 'D' || c == 'J' ? 2 : 1);
          break;
        case Opcodes.PUTSTATIC:
          newStack = currentStack + (c == 'D' || c == 'J' ? -2 : -1);
          break;
        case Opcodes.GETFIELD:
          // GETFIELD pops the object reference and pushes the value, so the net change is 0, or +1
          // for long and double.
          newStack = currentStack + (c == 'D' || c == 'J' ? 1 : 0);
          break;
        default:
          // PUTFIELD pops the reference and the value: -2, or -3 for long and double.
          newStack = currentStack + (c == 'D' || c == 'J' ? -3 : -2);
          break;
      }
      if (newStack > blockMaxStack) {
        blockMaxStack = newStack;
      }
      currentStack = newStack;
    }
    super.visitFieldInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    if (currentBlock != null) {
      int delta = TypeDescriptor.getArgumentsAndReturnSizes(desc);
      int newStack;
      if (opcode == Opcodes.INVOKESTATIC) {
        // Example (JI)V: delta>>2 is 4 including the receiver slot and delta&3 is 0. INVOKESTATIC
        // gives -3 because it has no receiver to pop, while the other invokes give -4.
        newStack = currentStack - (delta >> 2) + (delta & 3) + 1;
      } else {
        newStack = currentStack - (delta >> 2) + (delta & 3);
      }
      if (newStack > blockMaxStack) {
        blockMaxStack = newStack;
      }
      currentStack = newStack;
    }
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    if (currentBlock != null) {
      int delta = TypeDescriptor.getArgumentsAndReturnSizes(desc);
      // Like INVOKESTATIC, invokedynamic has no receiver, so the receiver slot is added back.
      int newStack = currentStack - (delta >> 2) + (delta & 3) + 1;
      if (newStack > blockMaxStack) {
        blockMaxStack = newStack;
      }
      currentStack = newStack;
    }
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    if (opcode == Opcodes.JSR) {
      throw new IllegalStateException("JSR/RET are not supported");
    }
    if (currentBlock != null) {
      // The edge carries the height after the jump's operands are popped, which becomes the
      // target's entry height relative to this block's entry.
      currentStack += stackDeltas[opcode];
      addEdge(currentStack, blockOf(label));
      // After a conditional jump the fall-through stays in the same block, or gets an edge when
      // the next label starts a new one.
      if (opcode == Opcodes.GOTO) {
        endBlock();
      }
    }
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLabel(Label label) {
    // The block may already exist because a forward jump or try-catch entry created it through
    // blockOf.
    startBlock(blockOf(label));
    super.visitLabel(label);
  }

  private BasicBlock blockOf(Label label) {
    BasicBlock codeBlock = labelBlocks.get(label);
    if (codeBlock == null) {
      codeBlock = new BasicBlock();
      labelBlocks.put(label, codeBlock);
    }
    return codeBlock;
  }

  private void startBlock(BasicBlock nextBlock) {
    if (currentBlock != null) {
      // outputStackSize holds the block's peak above its entry, not its exit height; visitMaxs
      // adds it to the entry height.
      currentBlock.outputStackSize = blockMaxStack;
      // This is the fall-through edge. It is skipped when the previous block ended with a return,
      // throw, goto or switch.
      addEdge(currentStack, nextBlock);
    }
    currentBlock = nextBlock;
    currentStack = 0;
    blockMaxStack = 0;

    if (lastBlock != null) {
      // The next chain keeps blocks in code order, which the handler-range walk in visitMaxs
      // follows.
      lastBlock.next = nextBlock;
    }
    lastBlock = nextBlock;
  }

  @Override
  public void visitLdcInsn(Object cst) {
    if (currentBlock != null) {
      int stackDelta = 1;
      // Long and Double constants, and a TypeDescriptor whose getDescriptor() is "J" or "D", take two slots.
      if (cst instanceof Long || cst instanceof Double) {
        stackDelta = 2;
      } else if (cst instanceof TypeDescriptor) {
        String t = ((TypeDescriptor)cst).getDescriptor();
        if ("J".equals(t) || "D".equals(t)) {
          stackDelta = 2;
        }
      }
      int newStack = currentStack + stackDelta;
      if (newStack > blockMaxStack) {
        blockMaxStack = newStack;
      }
      currentStack = newStack;
    }
    super.visitLdcInsn(cst);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    // IINC touches one int slot and leaves the stack unchanged.
    int newMaxLocals = var + 1;
    if (newMaxLocals > maxLocals) {
      maxLocals = newMaxLocals;
    }
    super.visitIincInsn(var, increment);
  }

  @Override
  public void visitTableSwitchInsn(int minValue, int maxValue, Label defaultLabel, Label... labels) {
    addJumpEdges(defaultLabel, labels);
    super.visitTableSwitchInsn(minValue, maxValue, defaultLabel, labels);
  }

  @Override
  public void visitLookupSwitchInsn(Label defaultLabel, int[] keys, Label[] labels) {
    addJumpEdges(defaultLabel, labels);
    super.visitLookupSwitchInsn(defaultLabel, keys, labels);
  }

  private void addJumpEdges(Label defaultLabel, Label[] labels) {
    if (currentBlock != null) {
      // The switch key is popped first, so every target, including the default, gets the same
      // entry height.
      --currentStack;
      addEdge(currentStack, blockOf(defaultLabel));
      for (int i = 0; i < labels.length; ++i) {
        addEdge(currentStack, blockOf(labels[i]));
      }
      endBlock();
    }
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    if (currentBlock != null) {
      // Example: with dims 3, three counts are popped and one array is pushed, a change of -2.
      currentStack += 1 - dims;
    }
    super.visitMultiANewArrayInsn(desc, dims);
  }

  @Override
  public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
    ExceptionHandler h = new ExceptionHandler();
    // The labels may not have been visited yet. blockOf creates placeholder blocks that visitLabel
    // later reuses.
    h.start = blockOf(start);
    h.end = blockOf(end);
    h.handler = blockOf(handler);
    h.type = type;
    if (lastHandler == null) {
      firstHandler = h;
    } else {
      lastHandler.next = h;
    }
    lastHandler = h;
    super.visitTryCatchBlock(start, end, handler, type);
  }

  @Override
  public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    // Example: a long at index 2 spans slots 2 and 3, so maxLocals becomes at least 4.
    int newMaxLocals = index + (desc.charAt(0) == 'J' || desc.charAt(0) == 'D' ? 2 : 1);
    if (newMaxLocals > maxLocals) {
      maxLocals = newMaxLocals;
    }
    super.visitLocalVariable(name, desc, signature, start, end, index);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    ExceptionHandler handler = firstHandler;
    while (handler != null) {
      BasicBlock start = handler.start;
      BasicBlock catchStart = handler.handler;
      BasicBlock end = handler.end;
      // Walks blocks in code order from start up to, but not including, end, and relies on the end
      // label coming after the start label in the chain.
      while (start != end) {
        Edge e = new Edge();
        e.info = Edge.EXCEPTION;
        e.successor = catchStart;
        e.next = start.edges;
        start.edges = e;
        start = start.next;
      }
      handler = handler.next;
    }

    int max = 0;
    // Depth-first walk that uses nextInWorklist as a stack. Each block is entered once, and its
    // entry height comes from the first edge that reaches it; blocks with no path from the entry
    // block are never counted.
    BasicBlock worklistTop = firstBlock;
    while (worklistTop != null) {
      BasicBlock b = worklistTop;
      worklistTop = worklistTop.nextInWorklist;

      int start = b.inputStackSize;
      // Example: a block entered at height 2 whose own peak is 3 contributes 5.
      int blockMax = start + b.outputStackSize;

      if (blockMax > max) {
        max = blockMax;
      }

      for (Edge e = b.edges; e != null; e = e.next) {
        BasicBlock succ = e.successor;
        if ((succ.flags & BasicBlock.PUSHED) == 0) {
          // A handler is entered with only the caught exception on the stack, height 1. Any other
          // successor gets the predecessor's entry height plus the edge's height.
          succ.inputStackSize = e.info == Edge.EXCEPTION ? 1 : start + e.info;
          succ.flags |= BasicBlock.PUSHED;
          succ.nextInWorklist = worklistTop;
          worklistTop = succ;
        }
      }
    }

    // set the maximum stack size for the method
    this.maxStack = Math.max(maxStack, max);
    // The incoming maxLocals is ignored and the tracked value is passed instead.
    super.visitMaxs(this.maxStack, this.maxLocals);
  }

  private void addEdge(int info, BasicBlock successor) {
    Edge e = new Edge();
    e.info = info;
    e.successor = successor;
    // Edges are prepended to the block's list.
    e.next = currentBlock.edges;
    currentBlock.edges = e;
  }

  private void endBlock() {
    currentBlock.outputStackSize = blockMaxStack;
    // Clearing currentBlock makes the code up to the next label ignored, and no fall-through edge
    // is added.
    currentBlock = null;
  }

}
