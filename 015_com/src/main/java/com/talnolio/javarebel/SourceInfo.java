package com.talnolio.javarebel;

/**
 * Where the object of one MONITORENTER comes from (MonitorRewriter): the instruction that
 * produced it, the local it is kept in (-1 for none) and whether it is the DUP form, in which the
 * MONITOREXIT directly follows the MONITORENTER.
 */
class SourceInfo {
  final Instruction source;
  final int localIndex;
  final boolean dup;

  SourceInfo(Instruction source, int localIndex) {
    this(source, localIndex, false);
  }

  SourceInfo(Instruction source, int localIndex, boolean dup) {
    this.source = source;
    this.localIndex = localIndex;
    this.dup = dup;
  }
}
