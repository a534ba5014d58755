/*
 * Rewrites object-array access and synchronized-block code in one method once the whole method has
 * been visited. The super visitor is a MethodScanner that buffers every instruction, so nothing
 * reaches the delegate until visitEnd. When the method has array instructions and array types,
 * visitEnd builds a Frame for each instruction. It builds them from stack map frames for class
 * version 51 and above, and with ParameterNameAnnotator otherwise. It then walks the instructions
 * and replaces AASTORE, AALOAD and ARRAYLENGTH with ArrayHooks calls, and adds MonitorCalls code
 * before DUP, ASTORE, MONITORENTER runs. Only the monitor pattern is handled when there are no
 * array types. The result of each AALOAD is kept in pendingResults, keyed by the original
 * instruction.
 */
package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rewrites array access and monitor instructions of a method once the method has been visited completely.
 */
final class ArrayAccessRewriter extends MethodVisitor {
  /**
   * The dotted class name in slash form, used as the owner when analyzing the method.
   */
  final String internalName;

  /**
   * Holds the visited method's name (m_name), not a class name.
   */
  final String className;

  /**
   * Receives the buffered and rewritten body only once, at the end of visitEnd.
   */
  private final MethodVisitor delegate;

  private final TypeHierarchy classMeta;

  /**
   * Decides whether slot 0 holds the receiver, both for the entry frame and for the ALOAD 0
   * exception in removeRedundantCast.
   */
  private final boolean isStaticMethod;

  /**
   * Line of the last line number node seen during analysis
   */
  int currentLineIndex = 0;

  /**
   * Set by visitFrame; removeRedundantCast only searches for a following frame to take a CHECKCAST
   * type from when this is true.
   */
  private boolean frameVisited = false;

  private final ClassLoader classLoader;

  private final ReloadableClassVisitor2 config;

  /**
   * The fresh MethodScanner becomes this.mv, which visitEnd later casts back to read the buffered
   * instructions.
   */
  public ArrayAccessRewriter(MethodVisitor delegate, String className, int m_access, String m_name, String m_desc,
      TypeHierarchy classMeta, ClassLoader classLoader, ReloadableClassVisitor2 config) {
    // 327680 is the visitor api version
    super(327680, new MethodScanner(m_access, m_name, m_desc));
    this.internalName = className.replace('.', '/');
    this.className = m_name;
    this.classMeta = classMeta;
    this.classLoader = classLoader;
    this.config = config;
    this.isStaticMethod = AccessFlags.isStatic(m_access);

    this.delegate = delegate;
  }

  @Override
  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    // Forwarded first so the frame is buffered in the scanner like any other instruction.
    super.visitFrame(type, nLocal, local, nStack, stack);
    this.frameVisited = true;
  }

  @Override
  public void visitEnd() {
    // Runs first so the scanner holds the complete body before any analysis. A method with array
    // instructions but no array types falls through to the monitor-only branch.
    super.visitEnd();

    MethodScanner scanner = (MethodScanner) this.mv;
    if (scanner.hasArrayInsns() && scanner.hasArrayTypes()) {
      analyzeMethod(scanner);
    } else if (scanner.hasMonitorInsns()) {
      analyzeMonitors(scanner);
    }
    // Replay happens after all in-place edits; without it the delegate would receive no code at
    // all.
    scanner.accept(delegate);
  }

  private void analyzeMonitors(MethodScanner scanner) {
    PerfTimer timer = PerfTimer.createStopWatch("array#monitor");
    try {
      // The loop runs over a snapshot array, so code inserted by removeRedundantCast is never
      // revisited.
      Instruction[] insns = scanner.instructions.toArray();
      for (int i = 0; i < insns.length; i++) {
        // MONITORENTER
        if (insns[i].getOpcode() == 194) {
          if (JRebelBootstrap.syncEnabled) {
            removeRedundantCast(scanner, insns[i]);
          }
        }
      }
    } finally {
      // Timing is optional, so a null stopwatch is skipped.
      if (timer != null) {
        timer.stop();
      }
    }
  }

  private Frame<BasicValue>[] analyzeFrames(MethodScanner scanner, ValueInterpreter<BasicValue> factory) {
    // class files of version 51 and above carry stack map frames
    if (((config.getVersion() & 0xFFFF) >= 51)) {
      return analyzeFromFrames(scanner, factory);
    } else {
      return analyzeWithAnalyzer(scanner, factory);
    }
  }

  /**
   * A failed analysis is rethrown unchecked, which aborts visiting this method instead of emitting
   * a partial rewrite.
   */
  private Frame<BasicValue>[] analyzeWithAnalyzer(MethodScanner scanner, ValueInterpreter<BasicValue> factory) {
    PerfTimer timer = PerfTimer.createStopWatch("array#analyzeWithAnalyzer");
    try {
      ParameterNameAnnotator analyzer = new ParameterNameAnnotator(factory);

      try {
        analyzer.analyze(internalName, scanner);
      } catch (AnalysisException ex) {
        throw new RuntimeException(ex);
      }
      return analyzer.getFrames();
    } finally {
      if (timer != null) {
        timer.stop();
      }
    }
  }

  /**
   * sigs[i] is the state before instruction i. Entry 0 comes from the descriptor and entry i+1
   * from the collector after it accepts insns[i], so the last instruction's outcome has no slot.
   * Entries stay null where the collector reports no locals or stack.
   */
  @SuppressWarnings("unchecked")
  private Frame<BasicValue>[] analyzeFromFrames(MethodScanner scanner, ValueInterpreter<BasicValue> factory) {
    Instruction insns[] = scanner.instructions.toArray();
    // The collector writes into a throwaway CodeBlock; only its tracked locals and stack are read.
    FrameTypeCollector collector = new FrameTypeCollector(ArrayAccessRewriter.this, internalName, scanner.access, scanner.name, scanner.desc,
        new CodeBlock(327680));

    Frame<BasicValue> sigs[] = new Frame[scanner.instructions.size()];

    if (insns.length > 0) {
      // the entry frame holds the method arguments
      Frame<BasicValue> sig = new Frame<BasicValue>(scanner.maxLocals, scanner.maxStack);
      int slot = isStaticMethod ? 0 : 1;
      // A long or double takes two slots with null in the second, e.g. a static (JI)V gives slot 0
      // long, slot 1 null, slot 2 int; an instance method starts after "this" in slot 1.
      for (TypeDescriptor desc : TypeDescriptor.getArgumentTypes(scanner.desc)) {
        sig.setLocal(slot++, resolveValue(factory, desc));
        if (desc != null && desc.getSize() == 2) {
          sig.setLocal(slot++, null);
        }
      }
      sigs[0] = sig;
    }

    PerfTimer timer = PerfTimer.createStopWatch("array#analyzeFromFrames");
    try {
      for (int i = 0; i < insns.length - 1; i++) {
        insns[i].accept(collector);
        TypeDescriptor[] locals = collector.getLocalTypes();
        TypeDescriptor[] stack = collector.getStackTypes();

        if (locals != null && stack != null) {
          Frame<BasicValue> sig = new Frame<BasicValue>(scanner.maxLocals, scanner.maxStack);
          // Collector locals are laid out from slot 0, with a null slot again after each two-slot
          // type.
          int slot = 0;
          for (TypeDescriptor desc : locals) {
            sig.setLocal(slot++, resolveValue(factory, desc));
            if (desc != null && desc.getSize() == 2) {
              sig.setLocal(slot++, null);
            }
          }
          // Stack types are pushed bottom to top, so the last one ends up on top.
          for (TypeDescriptor desc : stack) {
            sig.push(resolveValue(factory, desc));
          }

          sigs[i + 1] = sig;
        }
      }
    } finally {
      if (timer != null) {
        timer.stop();
      }
    }

    return sigs;
  }

  /**
   * Creates the value for a frame entry of the given type
   *
   * @return new value
   */
  private BasicValue resolveValue(ValueInterpreter<BasicValue> factory, TypeDescriptor desc) {
    // A SourceValue entry has primitiveOk cleared; any other BasicValue is returned as created.
    BasicValue entryValue = factory.newValue(desc);
    if (entryValue instanceof SourceValue) {
      SourceValue source = (SourceValue) entryValue;
      source.setPrimitiveOk(false);
    }
    return entryValue;
  }

  private void analyzeMethod(MethodScanner scanner) {
    PerfTimer timer = PerfTimer.createStopWatch("array#analyze");
    try {
      ValueInterpreter<BasicValue> factory = new ArrayAwareInterpreter();

      Instruction insns[] = scanner.instructions.toArray();
      Frame<BasicValue> sigs[] = analyzeFrames(scanner, factory);

      // The most recent frame before the current instruction, passed to each rewrite for resolving
      // the array type.
      FrameInsn lastFrame = null;

      // validLocals holds table entries whose end label is not yet reached; decimatedLocals holds
      // those whose start label was passed and whose end was not, that is, the ones in scope here.
      List<LocalVariableInfo> validLocals = new ArrayCollection<LocalVariableInfo>(scanner.localVariables);
      Set<LocalVariableInfo> decimatedLocals = new HashSetBase<LocalVariableInfo>();

      for (int i = 0; i < insns.length; i++) {
        if (insns[i] instanceof FrameInsn) {
          lastFrame = (FrameInsn) insns[i];
        } else if (insns[i] instanceof LineInsn) {
          currentLineIndex = ((LineInsn) insns[i]).line;
        } else if (insns[i].getType() == 8) {
          // a label: local variable ranges start or end here
          LabelInsn ii = (LabelInsn) insns[i];
          Iterator<LocalVariableInfo> ii2 = validLocals.iterator();
          while (ii2.hasNext()) {
            LocalVariableInfo ln = (LocalVariableInfo) ii2.next();
            // Zero-length ranges are dropped at the first label and never come into scope.
            if (ln.start == ln.end) {
              ii2.remove();
              continue;
            }
            if (ln.start == ii) {
              decimatedLocals.add(ln);
              continue;
            }
            if (ln.end == ii) {
              decimatedLocals.remove(ln);
              ii2.remove();
            }
          }
        }
        // A null state gives nothing to analyze, so the instruction is left as it is.
        if (sigs[i] != null) {
          // Slots already hinted by an in-scope entry at this instruction. For example, if slot 2
          // has an in-scope entry A before an out-of-scope entry B, A sets its type and B is
          // skipped. In the order B then A, B first clears the hint with null and A then sets it.
          Set<Integer> usedSources = new HashSetBase<Integer>();
          for (LocalVariableInfo ln : scanner.localVariables) {
            BasicValue fValue = null;

            // locals whose range is active get their declared type as hint
            boolean handlerLocal = decimatedLocals.contains(ln);
            if (!handlerLocal && usedSources.contains(ln.index)) {
              continue;
            }
            if (handlerLocal) {
              fValue = factory.newValue(TypeDescriptor.getType(ln.desc));
              usedSources.add(ln.index);
            }
            SourceValue.setLocalVariable((BasicValue) sigs[i].getLocal(ln.index), fValue);
          }
          // Each rewrite is gated by its JRebelBootstrap flag.
          switch (insns[i].getOpcode()) {
            case 83: // AASTORE
              if (JRebelBootstrap.arrayEnabled) {
                rewriteAastore(scanner, sigs[i], insns[i], lastFrame);
              }
              break;
            case 50: // AALOAD
              if (JRebelBootstrap.arrayEnabled) {
                rewriteAaload(scanner, sigs[i], insns[i], lastFrame);
              }
              break;
            case 190: // ARRAYLENGTH
              if (JRebelBootstrap.arrayEnabled) {
                rewriteArrayLength(scanner, sigs[i], insns[i], lastFrame);
              }
              break;
            case 194: { // MONITORENTER
              if (JRebelBootstrap.syncEnabled) {
                removeRedundantCast(scanner, insns[i]);
              }
              break;
            }
          }
        }
      }

    } finally {
      if (timer != null) {
        timer.stop();
      }
    }

  }

  /**
   * Matches DUP, ASTORE, MONITORENTER, ignoring pseudo-instructions. It inserts the monitor code
   * right before the DUP, so the stored and the locked value are the same monitor.
   */
  private void removeRedundantCast(MethodScanner scanner, Instruction insn) {
    // Inserts the monitor code right after the instruction before the DUP, unless the locked value
    // is ALOAD 0 in an instance method while config reports methods unchanged and not mutable. The
    // check for ALOAD 0 uses getPrevious, so a pseudo-instruction between it and the DUP keeps the
    // rewrite.
    Instruction nn = previousRealInsn(insn);
    if (nn != null) {
      // ASTORE
      if (nn.getOpcode() != 58) {
        return;
      }
      Instruction dup = previousRealInsn(nn);
      // DUP
      if (dup != null && dup.getOpcode() == 89) {
        // an instance method synchronizing on local 0 (ALOAD 0) is left as it is
        if (!(!isStaticMethod && config.isMethodsUnchanged() && !config.isMutable() && dup.getPrevious().getOpcode() == 25 && ((VarInsn) dup
            .getPrevious()).var == 0)) {
          CodeBlock block = new CodeBlock(327680);
          MonitorCalls.emitGetMonitor(block);
          scanner.instructions.insert(dup.getPrevious(), block.instructions);
          // Searches forward from MONITORENTER for the next frame. When the ASTORE's local has a
          // type there other than Object, a CHECKCAST goes before the DUP and thus after the
          // inserted monitor code. The result reads: previous, monitor code, CHECKCAST, DUP,
          // ASTORE, MONITORENTER.
          if (frameVisited) {
            // the next frame declares the type of the local holding the monitor
            Instruction np = insn;
            // Without a later frame this stops at the last instruction, and no cast is added.
            while (np.getNext() != null) {
              np = np.getNext();
              if (np instanceof FrameInsn) {
                break;
              }
            }
            if (np instanceof FrameInsn) {
              TypeDescriptor descr = findLocalType((FrameInsn) np, ((VarInsn) nn).var);
              if (descr != null && !ClassNameConstants.objectName.equals(descr.getInternalName())) {
                // CHECKCAST
                scanner.instructions.insertBefore(dup, new TypeInsn(192, descr.getInternalName()));
              }
            }
          }
        }
      }
    }

  }

  /**
   * Looks up the type of a local variable slot in the frame.
   *
   * @return type or <code>null</code>
   */
  private static TypeDescriptor findLocalType(FrameInsn frame, int var) {
    // Walks the frame's locals, where long and double take two slots. For example, with locals
    // [INTEGER, LONG, "Foo"], var 3 gives "Foo", while var 2 returns null because LONG spans slots
    // 1 and 2. A var past the list also returns null.
    if (frame == null) {
      return null;
    }
    int varCounter = 0;
    String typeName = null;
    for (Object object : frame.local) {
      if (var < varCounter) {
        return null;
      }
      if (var == varCounter) {
        typeName = object.toString();
        break;
      }
      varCounter += (object == Opcodes.LONG || object == Opcodes.DOUBLE) ? 2 : 1;
    }
    return (typeName != null) ? TypeDescriptor.getObjectType(typeName) : null;
  }

  /**
   * The array reference is on top of the stack; only the first instruction of the emitted block
   * replaces ARRAYLENGTH.
   */
  private void rewriteArrayLength(MethodScanner scanner, Frame<BasicValue> sig, Instruction insn, FrameInsn frame) {
    TypeDescriptor type = resolveArrayType(sig.getStack(sig.getStackSize() - 1), frame, null);
    if (type != null) {
      CodeBlock block = new CodeBlock();
      ArrayHooks.emitArrayLength(block);
      scanner.instructions.set(insn, block.instructions.getFirst());
    }
  }

  /**
   * AASTORE consumes arrayref, index and value, so the array reference is third from the top.
   */
  private void rewriteAastore(MethodScanner scanner, Frame<BasicValue> sig, Instruction insn, FrameInsn frame) {
    TypeDescriptor type = resolveArrayType(sig.getStack(sig.getStackSize() - 3), frame, null);
    if (type != null) {
      CodeBlock block = new CodeBlock();
      ArrayHooks.emitArrayStore(block);
      scanner.instructions.set(insn, block.instructions.getFirst());
    }
  }

  /**
   * AALOAD consumes arrayref and index, so the array reference is second from the top. A
   * non-SourceValue reference records no result.
   */
  private void rewriteAaload(MethodScanner scanner, Frame<BasicValue> sig, Instruction insn, FrameInsn frame) {
    BasicValue arrayRef = sig.getStack(sig.getStackSize() - 2);
    if (!(arrayRef instanceof SourceValue)) {
      return;
    }
    TypeDescriptor type = resolveArrayType(arrayRef, frame, insn);
    if (type != null) {
      // For example, "[[Ljava/lang/String;" gives "[Ljava/lang/String;", and "[Ljava/lang/String;"
      // gives "java/lang/String".
      String atc2 = type.getDescriptor();
      // component type of the array: an array descriptor or an internal class name
      atc2 = (atc2.charAt(1) == '[') ? atc2.substring(1) : atc2.substring(2, atc2.length() - 1);

      // CHECKCAST
      scanner.instructions.insert(insn, new TypeInsn(192, atc2));

      CodeBlock block = new CodeBlock();
      ArrayHooks.emitArrayLoad(block);
      scanner.instructions.set(insn, block.instructions.getFirst());
      // Keyed by the replaced AALOAD instruction object, which is no longer in the list after set.
      putResult(insn, TypeDescriptor.getObjectType(atc2), (SourceValue) arrayRef);
    } else {
      putResult(insn, null, (SourceValue) arrayRef);
    }
  }

  /**
   * Resolve the array type from SourceValue
   *
   * @return array type or <code>null</code>
   */
  private TypeDescriptor resolveArrayType(BasicValue arrayRef, FrameInsn frame, Instruction insn) {
    // Yields null when the value is not a SourceValue, is not resolved, or its resolved type fails
    // isUnresolvedType.
    if (!(arrayRef instanceof SourceValue)) {
      return null;
    }
    SourceValue sv = (SourceValue) arrayRef;
    if (!sv.isResolved(this)) {
      return null;
    }

    TypeDescriptor type = sv.resolveType(frame, insn, this);
    if (isUnresolvedType(type)) {
      return null;
    }
    return type;
  }

  /**
   * True unless the type is an array whose element is an object type and
   * ClassHierarchyUtil.isFinalOrBootClass is false for that element's class.
   */
  private boolean isUnresolvedType(TypeDescriptor type) {
    // only arrays of objects are handled
    if (type.getSort() != 9) {
      return true;
    }
    TypeDescriptor element = type.getElementType();
    if (element.getSort() != 10) {
      return true;
    }
    boolean primitive = ClassHierarchyUtil.isFinalOrBootClass(classLoader, element.getInternalName());
    return primitive;
  }

  /**
   * Returns the real instruction prior to the supplied instruction. The difference from {@link Instruction#getPrevious()} is that this operation
   * ignores non-real instructions, such as Label
   *
   * @param insn current instruction
   * @return non-null previous real instruction or <code>null</code>
   */
  private static Instruction previousRealInsn(Instruction insn) {
    // Pseudo-instructions have opcode -1 and are skipped one by one through recursion.
    Instruction prev = insn.getPrevious();
    if (prev == null) {
      return null;
    }
    // Check for pseudo-instructions.
    if (prev.getOpcode() == -1) {
      return previousRealInsn(prev);
    } else {
      return prev;
    }
  }

  public TypeHierarchy getClassMeta() {
    return classMeta;
  }

  /**
   * Records one AnalysisResult per examined AALOAD; a second put for the same instruction replaces
   * the first.
   */
  private Map<Instruction, AnalysisResult> pendingResults = new DefaultHashMap<Instruction, AnalysisResult>();

  public AnalysisResult getResult(Instruction insn) {
    return this.pendingResults.get(insn);
  }

  void putResult(Instruction insn, TypeDescriptor type, SourceValue value) {
    this.pendingResults.put(insn, new AnalysisResult(type, value));
  }
}
