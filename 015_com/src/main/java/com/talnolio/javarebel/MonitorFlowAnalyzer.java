/*
 * Walks every path from one monitor-enter instruction to check that the local variable holding the
 * monitor object is used only in the expected pattern: loaded just before a monitor exit, and
 * stored only right before the enter or after a tracked exit. Paths follow fall-through, jumps and
 * switches, and through the edges from buildEdges they also reach the handlers of try blocks that
 * start at a label. A per-path flag turns true once a tracked exit is passed. When trace returns
 * true, monitorInsns holds the exits it matched and sites holds the frames whose slot for the
 * variable is a String; MonitorRewriter reads both.
 */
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
  private final Map<LabelInsn, List<LabelInsn>> edges;
  /**
   * Exits found directly after a load of the variable, compared by identity.
   */
  final Set<Instruction> monitorInsns = Collections.newSetFromMap(new IdentityHashMap<Instruction, Boolean>());
  final List<FrameInsn> sites = new ArrayCollection<FrameInsn>();

  MonitorFlowAnalyzer(Instruction enterInsn, int localIndex, Map<LabelInsn, List<LabelInsn>> edges) {
    this.start = enterInsn;
    this.localIndex = localIndex;
    this.edges = edges;
  }

  /**
   * Returns false on the first use of the variable outside the pattern, and throws on JSR/RET or
   * on code that can run past the last instruction. Fall-through successors are pushed to the
   * front and branch targets to the back, so straight-line code is walked first.
   */
  boolean trace() {
    Set<LabelInsn> done = Collections.newSetFromMap(new IdentityHashMap<LabelInsn, Boolean>());
    Deque<WorkItem> queue = new ArrayDeque<WorkItem>();
    queue.add(new WorkItem(start, false));
    while (!queue.isEmpty()) {
      WorkItem current = queue.remove();
      Instruction insn = current.insn;
      boolean monitorEntered = current.held;

      int op = insn.getOpcode();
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
            // The store is accepted and this path is not followed further.
            continue;
          }
          return false;
        }
        if (op == Opcodes.ALOAD && ((VarInsn) insn).var == localIndex) {
          //Monitor variable loaded, expect monitor exit to follow
          Instruction target = insn.getNext();
          // A getMonitor call may already sit between the load and the exit; it is stepped over.
          if (MonitorRewriter.isGetMonitorCall(target)) {
            target = target.getNext();
          }
          if (target == null || target.getOpcode() != Opcodes.MONITOREXIT) {
            return false;
          }
          // The flag is not set here; it turns true only when the walk reaches this exit.
          monitorInsns.add(target);
        }
        if (insn instanceof FrameInsn) {
          FrameInsn frame = (FrameInsn) insn;
          Object slot = MonitorRewriter.getSlot(frame, localIndex);
          // Before a tracked exit a non-String entry fails the trace; after one, the path simply
          // ends.
          if (!(slot instanceof String)) {
            if (!monitorEntered) {
              return false;
            }
            continue;
          }
          sites.add(frame);
        }
        // follow jump and switch targets
        else if (insn instanceof JumpInsn) {
          // The target label gets the current flag; a label that is already queued is not queued
          // again.
          enqueue(queue, done, ((JumpInsn) insn).label, monitorEntered);
          // Only GOTO stops fall-through; other jump opcodes also continue to the next
          // instruction.
          if (op == Opcodes.GOTO) {
            continue;
          }
        } else if (insn instanceof TableSwitchInsn) {
          TableSwitchInsn switchInsn = (TableSwitchInsn) insn;
          enqueue(queue, done, switchInsn.dflt, monitorEntered);
          enqueueAll(queue, done, switchInsn.labels, monitorEntered);
        } else if (insn instanceof LookupSwitchInsn) {
          LookupSwitchInsn switchInsn = (LookupSwitchInsn) insn;
          enqueue(queue, done, switchInsn.dflt, monitorEntered);
          enqueueAll(queue, done, switchInsn.labels, monitorEntered);
        }
        // A label that starts a try block also flows to that block's handlers.
        if (insn instanceof LabelInsn) {
          List<LabelInsn> targets = edges.get((LabelInsn) insn);
          if (targets != null) {
            enqueueAll(queue, done, targets, monitorEntered);
          }
        }
        if (insn.getNext() == null) {
          throw new IllegalStateException("Execution can fall off the end of the code");
        }
        // Pushed to the front so that this path continues before any queued branch targets.
        queue.addFirst(new WorkItem(insn.getNext(), monitorEntered));
      }
    }
    return true;
  }

  private static void enqueueAll(Deque<WorkItem> queue, Set<LabelInsn> done, List<LabelInsn> labels, boolean monitorEntered) {
    for (LabelInsn label : labels) {
      enqueue(queue, done, label, monitorEntered);
    }
  }

  private static void enqueue(Deque<WorkItem> queue, Set<LabelInsn> done, LabelInsn label, boolean monitorEntered) {
    // A label is queued at most once, carrying the flag of the first path that reached it.
    if (done.add(label)) {
      queue.add(new WorkItem(label, monitorEntered));
    }
  }

  // Maps the start label of each try block to its handler labels.
  // Blocks starting inside a finally-only block are attached to the outermost such block's start.
  static Map<LabelInsn, List<LabelInsn>> buildEdges(CodeBlock method) {
    // Maps the start label of each recorded finally-only block to its end label.
    Map<LabelInsn, LabelInsn> parents = new IdentityWeakMap<LabelInsn, LabelInsn>();
    Map<LabelInsn, List<LabelInsn>> edges = new IdentityWeakMap<LabelInsn, List<LabelInsn>>();
    tryLoop:
    for (TryCatchBlock tryCatchBlock : method.tryCatchBlocks) {
      // A null type marks a handler that catches everything.
      boolean isFinally = tryCatchBlock.type == null;
      LabelInsn start = tryCatchBlock.start;
      // Follows the chain of finally-only blocks from this block's start. Example: a finally block
      // from A to E is recorded as parents[A]=E; a later block starting at A that ends at or
      // before E is skipped, otherwise its start moves to E and the lookup repeats from there.
      for (LabelInsn p = parents.get(start); p != null; p = parents.get(start)) {
        if (method.instructions.indexOf(p) >= method.instructions.indexOf(tryCatchBlock.end)) {
          // the enclosing finally-only block covers this block entirely
          continue tryLoop;
        }
        start = p;
      }
      if (isFinally) {
        // Parents are added only after the chain walk, so a block never resolves through its own
        // entry.
        parents.put(start, tryCatchBlock.end);
      }
      List<LabelInsn> results = edges.get(start);
      if (results == null) {
        results = new ArrayCollection<LabelInsn>();
        edges.put(start, results);
      }
      // Several blocks can share a start, so the handler list grows.
      results.add(tryCatchBlock.handler);
    }
    return edges;
  }
}
