/*
 * Rewrites the monitor instructions of one method so that their objects pass through getMonitor
 * calls. analyze matches each enter against a few load patterns, checks every exit, and runs a
 * MonitorFlowAnalyzer for each stored monitor variable. On success only the collected source
 * instructions are wrapped, and at the traced frames the monitor variables' entries become
 * OBJECT_NAME. If analysis fails, every enter and exit is wrapped instead, and with test hacks
 * enabled the failure is also logged and thrown. optimize is the entry point and times the whole
 * rewrite.
 */
package com.talnolio.javarebel;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Collections;
import java.util.IdentityHashMap;

import org.zeroturnaround.javarebel.StopWatch;

/**
 * Routes the objects of a method's monitor instructions through getMonitor calls
 * and adjusts the frame slots that hold them.
 */
class MonitorRewriter {
  private static final Logger2 LOG = Logger2.getLogger("Monitor");
  private final String owner;
  private final CodeBlock method;
  private final boolean canUseSimpleForm;
  private final List<Instruction> enterInsns;
  private final List<Instruction> exitInsns;
  private final List<Instruction> insnsToKeep = new ArrayCollection<Instruction>();
  private final List<SlotRewrite> rewrites = new ArrayCollection<SlotRewrite>();

  private MonitorRewriter(String owner, CodeBlock method, boolean canUseSimpleForm, List<Instruction> enterInsns, List<Instruction> exitInsns) {
    this.owner = owner;
    this.method = method;
    this.canUseSimpleForm = canUseSimpleForm;
    this.enterInsns = enterInsns;
    this.exitInsns = exitInsns;
  }

  static void optimize(ExtendedClassVisitor cls, CodeBlock method, List<Instruction> enterInsns, List<Instruction> exitInsns) {
    // The simple form is allowed only for non-synchronized methods in Java 6 or later classes that
    // are not interfaces and whose superclass is not ENUM_NAME; it lets monitors taken on local 0
    // stay unchanged.
    boolean canUseSimpleForm = !AccessFlags.isSynchronized(method.access) && ClassVersionCheck.isJava6OrLater(cls.getClassVersion()) && !cls.isInterfaceType()
      && !ClassSetHolder.ENUM_NAME.equals(cls.getSuperName());
    StopWatch stopWatch = PerfTimer.start("monitor");
    try {
      MonitorRewriter mr = new MonitorRewriter(cls.getClassName(), method, canUseSimpleForm, enterInsns, exitInsns);
      mr.rewriteMonitors();
    } finally {
      stopWatch.stop();
    }
  }

  private static void wrapAll(CodeBlock method, List<Instruction> insns) {
    for (Instruction insn : insns) {
      wrapMonitorCall(method, insn);
    }
  }

  private static void wrapMonitorCall(CodeBlock method, Instruction insn) {
    // The instruction is already preceded by a getMonitor call, so nothing is inserted.
    if (isGetMonitorCall(insn.getPrevious())) {
      return;
    }
    // Scratch block built with the ASM9 API level.
    CodeBlock block = new CodeBlock(Opcodes.ASM9);
    MonitorEmitter.emitGetMonitor(block);
    // The instruction is replaced by whatever MonitorEmitter.emitGetMonitor writes into the scratch
    // method.
    method.instructions.insert(insn, block.instructions);
    method.instructions.remove(insn);
  }

  private static Instruction findEffectiveSource(Instruction insn) {
    // Walks back over instructions with opcode -1 to the nearest one that acts on the stack, and
    // returns null when none is left.
    Instruction source = insn.getPrevious();
    if (source == null) {
      return null;
    }
    if (source.getOpcode() == -1) {
      // This is a Label or a LineNumber or something that does not operate on the stack
      return findEffectiveSource(source);
    }
    return source;
  }

  static boolean isGetMonitorCall(Instruction insn) {
    // Only INVOKESTATIC is cast to MethodInsn; any other opcode returns false before the cast.
    if (insn != null && insn.getOpcode() == Opcodes.INVOKESTATIC) {
      MethodInsn mi = (MethodInsn) insn;
      return mi.name.equals("getMonitor")
        && mi.desc.equals(MonitorEmitter.getMonitorDescriptor)
        && mi.owner.equals(ClassSetHolder.MONITOR_FACADE_NAME);
    }
    return false;
  }

  private void rewriteMonitors() {
    if (!analyze()) {
      wrapAll(method, enterInsns);
      wrapAll(method, exitInsns);
      // The wrapping above is done first, so the method is already rewritten by the time the
      // exception is thrown.
      if (FeatureSettings.isEnableTestHacks()) {
        IllegalStateException ex = new IllegalStateException("Unhandled monitor in " + owner + " " + method.name + method.desc);
        LOG.error(ex);
        throw ex;
      }
    } else {
      wrapAll(method, insnsToKeep);
      // Each traced frame gets OBJECT_NAME in the monitor variable's slot.
      for (SlotRewrite entry : rewrites) {
        int slot = entry.localIndex;
        for (FrameInsn insn : entry.loadSites) {
          setStringSlot(insn, slot, ClassSetHolder.OBJECT_NAME);
        }
      }
    }
  }

  private static void setStringSlot(FrameInsn insn, int slot, String value) {
    // Frame locals list a long or double once, but each takes two slot indices. Example: locals
    // [INTEGER, LONG, "Foo"] put "Foo" at slot 3, because LONG moves the index from 1 to 3.
    // Nothing is set when the slot lies past the last entry.
    int index = 0;
    for (int i = 0; i < insn.local.size(); i++) {
      Object local = insn.local.get(i);
      if (index == slot) {
        insn.local.set(i, value);
        return;
      }
      if (Opcodes.LONG.equals(local) || Opcodes.DOUBLE.equals(local)) {
        index++;
      }
      index++;
    }
  }

  /**
   * Uses the same slot counting as setStringSlot, and returns null when the slot lies past the
   * listed locals.
   */
  static Object getSlot(FrameInsn insn, int slot) {
    int index = 0;
    for (int i = 0; i < insn.local.size(); i++) {
      Object local = insn.local.get(i);
      if (index == slot) {
        return local;
      }
      if (Opcodes.LONG.equals(local) || Opcodes.DOUBLE.equals(local)) {
        index++;
      }
      index++;
    }
    return null;
  }

  private boolean analyze() {
    // Exits accounted for so far; analysis succeeds only if this set ends up covering every exit.
    Set<Instruction> allMonitorExits = Collections.newSetFromMap(new IdentityHashMap<Instruction, Boolean>());
    Map<Instruction, SourceInfo> enterSources = new IdentityWeakMap<Instruction, SourceInfo>();
    for (Instruction insn : enterInsns) {
      Instruction source = findEffectiveSource(insn);
      if (source == null) {
        return false;
      }
      // Possible sources are:
      // DUP (for simple cases when already constructed buffer is synchronized)
      // local variable ALOAD (more general cases)
      if (source.getOpcode() == Opcodes.DUP && insn.getNext() != null && insn.getNext().getOpcode() == Opcodes.MONITOREXIT) {
        enterSources.put(insn, new SourceInfo(source, -1, true));
        allMonitorExits.add(insn.getNext());
      } else {
        Instruction loadInsn = null;
        int index = -1;
        boolean isSimple = true;
        boolean result = false;
        // Pattern dup; astore n; monitorenter: the DUP is the source and n is the monitor
        // variable.
        if (source.getOpcode() == Opcodes.ASTORE) {
          index = ((VarInsn) source).var;
          loadInsn = findEffectiveSource(source);
          result = loadInsn != null && (loadInsn.getOpcode() == Opcodes.DUP);
        } else if (source.getOpcode() == Opcodes.ALOAD) {
          index = ((VarInsn) source).var;
          loadInsn = findEffectiveSource(source);
          result = loadInsn != null && (loadInsn.getOpcode() == Opcodes.ASTORE && index == ((VarInsn) loadInsn).var);
        }
        if (!result) {
          return false;
        }
        enterSources.put(insn, new SourceInfo(loadInsn, index));
      }
    }
    // Each remaining exit must take its object from a getMonitor call or an ALOAD.
    for (Instruction insn : exitInsns) {
      if (allMonitorExits.contains(insn)) {
        continue;
      }
      Instruction source = findEffectiveSource(insn);
      if (!isGetMonitorCall(source)) {
        if (source == null) {
          return false;
        } else if (source.getOpcode() != Opcodes.ALOAD) {
          return false;
        }
      }
    }

    // Built once and shared by all flow analyses of this method.
    Map<LabelInsn, List<LabelInsn>> edges = MonitorFlowAnalyzer.buildEdges(method);
    for (Instruction enterInsn : enterInsns) {
      SourceInfo info = enterSources.get(enterInsn);
      // DUP-pattern enters need no flow analysis; only their DUP is wrapped.
      if (info.dup) {
        insnsToKeep.add(info.source);
        continue;
      }
      int localIndex = info.localIndex;
      MonitorFlowAnalyzer flowAnalyzer = new MonitorFlowAnalyzer(enterInsn, localIndex, edges);
      if (!flowAnalyzer.trace()) {
        return false;
      }
      allMonitorExits.addAll(flowAnalyzer.monitorInsns);
      boolean monitorful = false;
      // Example: in aload_0; dup; astore_1; monitorenter the DUP is the source and aload_0 comes
      // before it, so under the simple form nothing is wrapped or retyped for this enter.
      if (canUseSimpleForm) {
        Instruction preStore = info.source.getPrevious();
        if (preStore != null && preStore.getOpcode() == Opcodes.ALOAD && ((VarInsn) preStore).var == 0) {
          monitorful = true;
        }
      }
      if (!monitorful) {
        insnsToKeep.add(info.source);
        rewrites.add(new SlotRewrite(localIndex, flowAnalyzer.sites));
      }
    }
    // Fails when some exit was matched neither by the DUP pattern nor by a flow analysis.
    return allMonitorExits.size() == exitInsns.size();
  }
}
