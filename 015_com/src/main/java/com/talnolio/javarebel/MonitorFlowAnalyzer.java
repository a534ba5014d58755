package com.talnolio.javarebel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Collections;
import java.util.IdentityHashMap;

class MonitorFlowAnalyzer {
  private final Instruction start;
  private final int localIndex;
  private final Map<Label, List<Label>> edges;
  final Set<Instruction> monitorInsns = Collections.newSetFromMap(new IdentityHashMap<Instruction, Boolean>());
  final List<FrameInsn> sites = new ArrayCollection<FrameInsn>();

  MonitorFlowAnalyzer(Instruction enterInsn, int localIndex, Map<Label, List<Label>> edges) {
    this.start = enterInsn;
    this.localIndex = localIndex;
    this.edges = edges;
  }

  /**
   * Fall-through is followed depth-first, because it is pushed at the front of the queue; jump and
   * handler targets go to the back. Returns false on any use of the slot outside the allowed
   * pattern.
   */
  boolean trace() {
    Set<Label> done = Collections.newSetFromMap(new IdentityHashMap<Label, Boolean>());
    Deque<WorkItem> queue = new ArrayDeque<WorkItem>();
    queue.add(new WorkItem(start, false));
    while (!queue.isEmpty()) {
      WorkItem current = queue.remove();
      Instruction insn = current.insn;
      boolean monitorEntered = current.held;

      int op = insn.getOpcode();
      // These throw instead of returning false, so the exception leaves optimize rather than
      // falling back to wrapping.
      if (op == Opcodes.JSR || op == Opcodes.RET) {
        throw new IllegalStateException("JSR/RET are not supported");
      }

      // Return and throw instructions end the flow
      if (op != Opcodes.ATHROW && (op < Opcodes.IRETURN || op > Opcodes.RETURN)) {
        if (op == Opcodes.MONITOREXIT && monitorInsns.contains(insn)) {
          // A tracked monitor exit has been passed
          monitorEntered = true;
        }
        if (op == Opcodes.ASTORE && ((VarInsn) insn).var == localIndex) {
          // The monitor variable may only be stored right before the monitor enter or after the exit
          if (monitorEntered || insn.getNext() == start) {
            continue;
          }
          return false;
        }
        if (op == Opcodes.ALOAD && ((VarInsn) insn).var == localIndex) {
          //Monitor variable loaded, expect monitor exit to follow
          Instruction target = insn.getNext();
          // A getMonitor call may sit between the load and its exit.
          if (MonitorRewriter.isGetMonitorCall(target)) {
            target = target.getNext();
          }
          if (target == null || target.getOpcode() != Opcodes.MONITOREXIT) {
            return false;
          }
          monitorInsns.add(target);
        }
        if (insn instanceof FrameInsn) {
          FrameInsn frame = (FrameInsn) insn;
          Object slot = MonitorRewriter.getSlot(frame, localIndex);
          // A non-String entry for the slot is allowed only after the exit, and it ends the path
          // there. Frames that hold a String are collected for retyping.
          if (!(slot instanceof String)) {
            if (!monitorEntered) {
              return false;
            }
            continue;
          }
          sites.add(frame);
        }
        // follow jump and switch targets
        else if (insn instanceof GotoInsn) {
          enqueue(queue, done, ((GotoInsn) insn).target, monitorEntered);
          // Only GOTO stops fall-through; other GotoInsn opcodes also continue to the next
          // instruction.
          if (op == Opcodes.GOTO) {
            continue;
          }
        } else if (insn instanceof JumpInsn) {
          JumpInsn jumpInsn = (JumpInsn) insn;
          enqueue(queue, done, jumpInsn.target, monitorEntered);
          enqueue(queue, done, jumpInsn.elseTarget, monitorEntered);
        } else if (insn instanceof SwitchInsn) {
          SwitchInsn switchInsn = (SwitchInsn) insn;
          enqueue(queue, done, switchInsn.defaultLabel, monitorEntered);
          enqueueAll(queue, done, switchInsn.labels, monitorEntered);
        }
        if (insn instanceof Label) {
          // A label that starts a try block also flows into its handlers.
          List<Label> targets = edges.get((Label) insn);
          if (targets != null) {
            enqueueAll(queue, done, targets, monitorEntered);
          }
        }
        // Throws instead of returning false, so this failure leaves the analysis entirely.
        if (insn.getNext() == null) {
          throw new IllegalStateException("Execution can fall off the end of the code");
        }
        queue.addFirst(new WorkItem(insn.getNext(), monitorEntered));
      }
    }
    return true;
  }

  private static void enqueueAll(Deque<WorkItem> queue, Set<Label> done, List<Label> labels, boolean monitorEntered) {
    for (Label label : labels) {
      enqueue(queue, done, label, monitorEntered);
    }
  }

  private static void enqueue(Deque<WorkItem> queue, Set<Label> done, Label label, boolean monitorEntered) {
    // Each label is visited once per trace; the monitor state on the first visit wins.
    if (done.add(label)) {
      queue.add(new WorkItem(label, monitorEntered));
    }
  }

  // Maps the start label of each try block to its handler labels.
  // Blocks starting inside a finally-only block are attached to the outermost such block's start.
  static Map<Label, List<Label>> buildEdges(CodeBlock method) {
    Map<Label, Label> parents = new IdentityWeakMap<Label, Label>();
    Map<Label, List<Label>> edges = new IdentityWeakMap<Label, List<Label>>();
    tryLoop:
    for (TryBlock tryCatchBlock : method.tryCatchBlocks) {
      boolean isFinally = tryCatchBlock.type == null;
      Label start = tryCatchBlock.start;
      // Walks up the chain of enclosing finally-only blocks. A block that ends before the
      // enclosing one ends is skipped, because that block's edges already cover it.
      for (Label p = parents.get(start); p != null; p = parents.get(start)) {
        if (method.instructions.indexOf(p) >= method.instructions.indexOf(tryCatchBlock.end)) {
          // the enclosing finally-only block covers this block entirely
          continue tryLoop;
        }
        start = p;
      }
      if (isFinally) {
        // Finally-only blocks record their end, so later blocks starting at this label can be
        // checked for nesting.
        parents.put(start, tryCatchBlock.end);
      }
      List<Label> results = edges.get(start);
      if (results == null) {
        results = new ArrayCollection<Label>();
        edges.put(start, results);
      }
      results.add(tryCatchBlock.handler);
    }
    return edges;
  }
}
