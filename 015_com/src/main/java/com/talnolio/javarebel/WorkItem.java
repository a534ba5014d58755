package com.talnolio.javarebel;

/**
 * One entry of the MonitorFlowAnalyzer work queue: the instruction to continue the trace at and
 * whether the traced monitor has been exited on the path that reached it.
 */
class WorkItem {
  final Instruction insn;
  final boolean held;

  WorkItem(Instruction insn, boolean held) {
    this.insn = insn;
    this.held = held;
  }
}
