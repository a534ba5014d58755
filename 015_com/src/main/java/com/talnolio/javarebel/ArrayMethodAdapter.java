/*
 * Buffers one method's bytecode in an ArrayMethodNode and, at visitEnd, rewrites object-array
 * element loads, stores and length reads into ArrayForwarding calls, wraps monitor operands with a
 * MonitorHelper getMonitor call, and then replays the edited method into the next visitor.
 * visitEnd picks one of three array strategies from what the node reports: replace only stores,
 * replace every array op without analysis, or run a type analysis and rewrite only the sites whose
 * array type resolves. The type analysis reads stack map frames when allowed and otherwise runs an
 * interpreter. Each strategy also hands instructions to the monitor dispatch, and locals guarded
 * at a MONITORENTER are remembered in a set that later MONITOREXIT checks read. Element types of
 * rewritten loads are recorded per instruction and exposed through valueAt.
 */
package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.StopWatch;

final class ArrayMethodAdapter extends MethodVisitor {

  final String className;
  final String descriptor;

  private final MethodVisitor nextVisitor;
  private final FrameSource frameSource;
  private final boolean isStatic;
  /**
   * Updated by analyzeArrays from each LineInsn it passes, so it holds the line of the most recent
   * line node seen.
   */
  int currentLine = 0;

  /**
   * Set once any frame is visited; computeArrayTypes uses it to decide whether Java 6 code may be
   * analysed from frames, and guardArrayStore only looks up local types when it is set.
   */
  private boolean framesVisited = false;
  /**
   * Set once any jump instruction is visited, and read only together with framesVisited.
   */
  private boolean labelsVisited = false;
  private final ClassLoader classLoader;
  private final AbstractClassInfo options;
  /**
   * Locals stored by a MONITORENTER sequence that guardArrayStore has guarded; guardArrayLoad
   * skips a MONITOREXIT whose operand is an ALOAD of one of these, since the locked value already
   * went through getMonitor. The set is never cleared.
   */
  private final IntSet guardedLocals = new IntSet();

  public ArrayMethodAdapter(MethodVisitor mv, String className, int access, String desc, String signature, FrameSource frameSource, ClassLoader classLoader, AbstractClassInfo options) {
    // All visits go into a fresh ArrayMethodNode held as mv, so the whole method is buffered
    // before visitEnd edits it; nextVisitor receives nothing until then.
    super(327680, new ArrayMethodNode(access, desc, signature));
    // Class names are kept in internal form, for example a.b.C becomes a/b/C.
    this.className = className.replace('.', '/');
    descriptor = desc;
    this.frameSource = frameSource;
    this.classLoader = classLoader;
    this.options = options;
    isStatic = AccessFlags.isStatic(access);
    nextVisitor = mv;
  }

  @Override
  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    super.visitFrame(type, nLocal, local, nStack, stack);
    framesVisited = true;
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    super.visitJumpInsn(opcode, label);
    labelsVisited = true;
  }

  @Override
  public void visitEnd() {
    super.visitEnd();
    ArrayMethodNode method = (ArrayMethodNode)mv;
    // Local-only arrays in a class not defined here get the store-only rewrite; a single array
    // type with a recursive or single-source method gets the full rewrite without analysis;
    // everything else is analysed. Methods without array work only get their monitor operands
    // guarded.
    if (method.hasArrayInstructions() && method.needsRewrite()) {
      if (method.usesLocalArraysOnly() && !options.isDefinedHere()) {
        instrumentLocalArrays(method);
      } else {
        if (method.usesSingleArrayType() && (method.isRecursive() || !method.hasMultipleSources()) && !options.isDefinedHere()) {
          rewriteSameArrays(method, method.getArrayType());
        } else {
          analyzeArrays(method);
        }
      }
    } else {
      if (method.hasMonitorInstructions()) {
        instrumentMonitorArrays(method);
      }
    }
    // Replay comes after all edits, so the next visitor sees the rewritten instruction list.
    method.accept(nextVisitor);
  }

  private void instrumentLocalArrays(ArrayMethodNode method) {
    StopWatch spw = PerfTimer.start("array#local");
    try {
      // The list is copied to an array first, so replacing nodes during the loop does not disturb
      // iteration.
      Instruction[] instructions = method.instructions.toArray();
      for (Instruction instr : instructions) {
        // AASTORE
        if (instr.getOpcode() == 83) {
          CodeBlock buf = new CodeBlock();
          ArrayForwarding.emitArrayStore(buf);
          // Only the first instruction of the emitted block replaces the AASTORE.
          method.instructions.set(instr, buf.instructions.getFirst());
        }
        // The original node is passed on with its opcode unchanged, so a replaced store never
        // reaches the monitor guards.
        dispatchArrayOp(method, instr);
      }
    } finally {
      spw.stop();
    }
  }

  private void instrumentMonitorArrays(ArrayMethodNode method) {
    StopWatch spw = PerfTimer.start("array#monitor");
    try {
      Instruction[] instructions = method.instructions.toArray();
      for (Instruction instr : instructions) {
        dispatchArrayOp(method, instr);
      }
    } finally {
      spw.stop();
    }
  }

  private void dispatchArrayOp(ArrayMethodNode method, Instruction instr) {
    // MONITORENTER
    if (instr.getOpcode() == 194) {
      guardArrayStore(method, instr);
    } else {
      // MONITOREXIT
      if (instr.getOpcode() == 195) {
        guardArrayLoad(method, instr);
      }
    }
  }

  private Frame<TypeValue>[] computeArrayTypes(ArrayMethodNode method, ValueInterpreter<TypeValue> analyzer) {
    try {
      // Java 7 code always uses the class file frames, and Java 6 code does so only when the
      // method had both frames and jumps.
      if (options.isJava7() || (options.isJava6() && framesVisited && labelsVisited)) {
        return analyzeFromFrames(method, analyzer);
      }
    } catch (ArrayIndexOutOfBoundsException ex) {
      // fall back to the interpreter-based analysis
    }
    return analyzeWithInterpreter(method, analyzer);
  }

  private Frame<TypeValue>[] analyzeWithInterpreter(ArrayMethodNode method,
      ValueInterpreter<TypeValue> analyzer) {
    StopWatch spw = PerfTimer.start("array#analyzeWithAnalyzer");
    try {
      ParamTypeFixer paramTypes = new ParamTypeFixer(analyzer);
      try {
        // An AnalysisException is rethrown unchecked, so a failed analysis propagates out of
        // visitEnd.
        paramTypes.fixArgumentTypes(className, method);
      } catch (AnalysisException e) {
        throw new RuntimeException(e);
      }
      return paramTypes.getFrames();
    } finally {
      spw.stop();
    }
  }

  private Frame<TypeValue>[] analyzeFromFrames(ArrayMethodNode method, ValueInterpreter<TypeValue> analyzer) {
    Instruction[] instructions = method.instructions.toArray();
    ExpandedFrameNode frameNode = new ExpandedFrameNode(className, method.access, method.name, method.desc, new CodeBlock(327680));
    @SuppressWarnings("unchecked")
    Frame<TypeValue>[] frames = (Frame<TypeValue>[])new Frame[method.instructions.size()];
    
    
    if (instructions.length > 0) {
      // the frame of the first instruction is built from the argument types
      Frame<TypeValue> frame = new Frame<TypeValue>(method.maxLocals, method.maxStack);
      // Arguments start at slot 0, or slot 1 after "this" in an instance method. For example, a
      // static (JI)V puts the long in 0, null in 1 and the int in 2.
      int localIdx = isStatic ? 0 : 1;
      for (final TypeDescriptor type : TypeDescriptor.getArgumentTypes(method.desc)) {
        frame.setLocal(localIdx++, frameValue(analyzer, type));
        // values occupying two words take a second slot in the frame
        if (type != null && type.getSize() == 2) {
         frame.setLocal(localIdx++, null); 
        }
      }
      frames[0] = frame;
    }

    StopWatch spw = PerfTimer.start("array#analyzeFromFrames");
    try {
      // The last instruction is skipped because the state after it has no following index to fill.
      for (int i = 0; i < instructions.length - 1; i++) {
        // Feeding the instruction moves frameNode's locals and stack to the state after it.
        instructions[i].accept(frameNode);
        TypeDescriptor[] locals = frameNode.localTypes();
        TypeDescriptor[] stack = frameNode.stackTypes();
        
        // a frame is only built when both locals and stack are known
        if (locals != null && stack != null) {
          Frame<TypeValue> frame = new Frame<TypeValue>(method.maxLocals, method.maxStack);
          int localIdx = 0;
          for (final TypeDescriptor type : locals) {
            frame.setLocal(localIdx++, frameValue(analyzer, type));
            // values occupying two words take a second slot in the frame
            if (type != null && type.getSize() == 2) {
             frame.setLocal(localIdx++, null); 
            }
          }
          for (final TypeDescriptor type : stack) {
            frame.push(frameValue(analyzer, type));
          }
          // the state after instruction i is the frame of instruction i + 1
          frames[i+1] = frame;
        }
      }
    } finally {
      spw.stop();
    }
    return frames;
  }

  private TypeValue frameValue(ValueInterpreter<TypeValue> analyzer, final TypeDescriptor type) {
    TypeValue value = analyzer.newValue(type);
    if (value instanceof TrackedValue) {
      ((TrackedValue)value).setCollecting(false);
    }
    return value;
  }

  /**
   * Rewrites every AALOAD, AASTORE and ARRAYLENGTH without analysis, taking arrayType as the type
   * of every array in the method.
   */
  private void rewriteSameArrays(ArrayMethodNode method, TypeDescriptor arrayType) {
    StopWatch spw = PerfTimer.start("array#same");
    try {
      Instruction[] instructions = method.instructions.toArray();
      for (Instruction instr : instructions) {
        switch (instr.getOpcode()) {
          // AALOAD
          case 50: {
            String internalName = arrayType.getDescriptor();
            // For [Ljava/lang/String; the leading [L and trailing ; are stripped, giving
            // java/lang/String. For [[Ljava/lang/String; only the first [ goes, giving
            // [Ljava/lang/String;, which CHECKCAST accepts as an array type.
            internalName = internalName.charAt(1) == '[' ? internalName.substring(1) : internalName.substring(2, internalName.length() - 1);
            if (!KnownNames.OBJECT_INTERNAL.equals(internalName)) {
              // CHECKCAST
              method.instructions.insert(instr, new TypeInsn(192, internalName));
            }
            CodeBlock buff = new CodeBlock();
            ArrayForwarding.emitArrayLoad(buff);
            method.instructions.set(instr, buff.instructions.getFirst());
            break;
          }
          // AASTORE
          case 83: {
            CodeBlock buff = new CodeBlock();
            ArrayForwarding.emitArrayStore(buff);
            method.instructions.set(instr, buff.instructions.getFirst());
            break;
          }
          // ARRAYLENGTH
          case 190: {
            CodeBlock buff = new CodeBlock();
            ArrayForwarding.emitArrayLength(buff);
            method.instructions.set(instr, buff.instructions.getFirst());
            break;
          }
          default:
            break;
        }
        // As in instrumentLocalArrays, only untouched monitor instructions trigger a guard here.
        dispatchArrayOp(method, instr);
      }
    } finally {
      spw.stop();
    }
  }

  private void analyzeArrays(ArrayMethodNode method) {
    StopWatch spw = PerfTimer.start("array#analyze");
    try {
      ArrayTypeInterpreter analyzer = new ArrayTypeInterpreter();
      Instruction[] instructions = method.instructions.toArray();

      // frames[i] is the state before instructions[i]; when it is null the instruction is skipped
      // entirely, monitor dispatch included.
      Frame<TypeValue>[] frames = computeArrayTypes(method, analyzer);
      // this is to figure out which catch block we are in when we hit certain instructions
      List<TryCatchBlock> catchRanges = new CopiedList<TryCatchBlock>(method.tryCatchBlocks);
      // Blocks whose start label has been passed and whose end label has not, kept in insertion
      // order.
      Set<TryCatchBlock> activeCatchBlocks = new OrderedSet<TryCatchBlock>();
      for (int i = 0; i < instructions.length; i++) {
        // linenumber nodes precede instructions on the same line
        if (instructions[i] instanceof LineInsn) {
          currentLine = ((LineInsn)instructions[i]).line;
        } else if(instructions[i].getType() == 8) {
          LabelInsn label = (LabelInsn)instructions[i];
          // update number of active catch blocks
          Iterator<TryCatchBlock> catches = catchRanges.iterator();
          // iterate over try-catch ranges and check if we have entered or left any of them
          while (catches.hasNext()) {
            TryCatchBlock catchRange = catches.next();
            if (catchRange.start == catchRange.end) {
              // when start label and end label refer to the same label, it means empty range
              catches.remove();
            } else if (catchRange.start == label) {
              activeCatchBlocks.add(catchRange);
            } else if (catchRange.end == label) {
              activeCatchBlocks.remove(catchRange);
              // Ended ranges leave the list, so later labels are checked against fewer blocks.
              catches.remove();
            }
          }
        }
        if (frames[i] != null) {
          // Each array op first refreshes handler values through markArrayValues and is then
          // rewritten: AALOAD by rewriteArrayIndex, AASTORE by rewriteArrayLength and ARRAYLENGTH
          // by rewriteArrayStoreDup.
          switch (instructions[i].getOpcode()) {
            // AALOAD
            case 50:
              markArrayValues(method, analyzer, activeCatchBlocks, frames[i]);
              rewriteArrayIndex(method, frames[i], instructions[i]);
              break;
            // AASTORE
            case 83:
              markArrayValues(method, analyzer, activeCatchBlocks, frames[i]);
              rewriteArrayLength(method, frames[i], instructions[i]);
              break;
            // ARRAYLENGTH
            case 190:
              markArrayValues(method, analyzer, activeCatchBlocks, frames[i]);
              rewriteArrayStoreDup(method, frames[i], instructions[i]);
              break;
            default:
              break;
          }
          dispatchArrayOp(method, instructions[i]);
        }
      }
    } finally {
      spw.stop();
    }
  }

  // passes the catch type value of each active try-catch block (null otherwise)
  // to the value of its handler in the frame, once per handler
  private void markArrayValues(ArrayMethodNode method, ValueInterpreter<TypeValue> analyzer, Set<TryCatchBlock> activeCatchBlocks, Frame<TypeValue> frame) {
    // Handlers already given a catch type during this call.
    Set<Instruction> catchHandlers = new OrderedSet<Instruction>();
    for (TryCatchBlock tryCatch : method.tryCatchBlocks) {
      TypeValue descriptor = null;
      boolean hasParent = activeCatchBlocks.contains(tryCatch);
      // With block A active and block B inactive, both on handler H, A passes its catch type to H
      // and records H, so B is skipped; if B is listed first, it passes null before A passes the
      // type.
      if (hasParent || !catchHandlers.contains(tryCatch.handler)) {
        if (hasParent) {
          descriptor = analyzer.newValue(TypeDescriptor.getType(tryCatch.type));
          catchHandlers.add(tryCatch.handler);
        }
        TypeValue oldValue = frame.getValue(tryCatch.handler);
        TrackedValue.applyHandlerValue(oldValue, descriptor);
      }
    }
  }

  /**
   * A true result means the operand needs no further getMonitor call.
   */
  private boolean isArrayGuard(Instruction loadInstruction) {
    // INVOKESTATIC
    if (loadInstruction != null && loadInstruction.getOpcode() == 184) {
      MethodInsn invocation = (MethodInsn)loadInstruction;
      if (invocation.name.equals("getMonitor") &&
          invocation.desc.equals(MonitorHelper.GET_MONITOR_DESC) &&
          invocation.owner.equals(KnownNames.FACADE_AH_INTERNAL)) {
        return true;
      }
    }
    
    // ALOAD 0 in an instance method of a monitored class needs no guard
    if (!isStatic && options.isMonitored() && !KnownNames.EXCLUDED_CLASS.equals(options.getClassName()) && !options.isRedefined()) {
      if (loadInstruction != null && loadInstruction.getOpcode() == 25) {
        if (((VarInsn)loadInstruction).var == 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Guards a MONITOREXIT operand, using the node before it (labels, line numbers and frames
   * ignored) to see whether a guard already exists.
   */
  private void guardArrayLoad(ArrayMethodNode method, Instruction instr) {
    Instruction aload0 = previousNode(instr);
    if (isArrayGuard(aload0) || aload0.getOpcode() == 25 && guardedLocals.contains(((VarInsn)aload0).var)) {
      return;
    }
    CodeBlock buff = new CodeBlock(327680);
    MonitorHelper.emitGetMonitor(buff);
    // Inserting after the node that precedes MONITOREXIT puts the getMonitor call directly before
    // it, acting on the value about to be unlocked.
    method.instructions.insert(instr.getPrevious(), buff.instructions);
  }

  /**
   * Expects the usual synchronized-block shape of operand, DUP, ASTORE n, MONITORENTER; any other
   * shape is left untouched.
   */
  private void guardArrayStore(ArrayMethodNode method, Instruction instr) {
    Instruction astore = previousNode(instr);// ASTORE
    if (astore == null || astore.getOpcode() != 58)
      return;
    Instruction dup = previousNode(astore);// DUP
    if (dup == null || dup.getOpcode() != 89)
      return;

    Instruction array = previousNode(dup);
    if (isArrayGuard(array)) {
      return;
    }

    // a later MONITOREXIT on the same local then needs no guard
    guardedLocals.add(((VarInsn)astore).var);

    CodeBlock buffer = new CodeBlock(327680);
    MonitorHelper.emitGetMonitor(buffer);
    // Placed right before the DUP, so the value stored and the value locked come from the same
    // call.
    method.instructions.insert(dup.getPrevious(), buffer.instructions);

    if (framesVisited) {
      // the type of the stored local is taken from the next frame
      Instruction possibleStore = instr;
      Instruction targetLabel = possibleStore.getNext();
      // A label right after MONITORENTER is looked up in labelTargets; if it has no entry,
      // possibleStore stays on the MONITORENTER, which is not a frame, and no cast is added.
      if (targetLabel instanceof LabelInsn) {
        LabelTarget found = null;
        for (LabelTarget handler : method.labelTargets) {
          if (targetLabel.equals(handler.label)) {
            found = handler;
            break;
          }
        }
        if (found != null) {
          possibleStore = findLabelNode(found.target);
        }
      } else {
        // walk forward to the next frame
        possibleStore = findLabelNode(possibleStore);
      }
      if (possibleStore instanceof FrameInsn) {
        TypeDescriptor arrayType = constantAt((FrameInsn)possibleStore, ((VarInsn)astore).var);
        if (arrayType != null && !KnownNames.OBJECT_INTERNAL.equals(arrayType.getInternalName())) {
          // CHECKCAST
          method.instructions.insertBefore(dup, new TypeInsn(192, arrayType.getInternalName()));
        }
      }
    }
  }

  private void rewriteArrayStoreDup(ArrayMethodNode method, Frame<TypeValue> frame, Instruction instr) {
    // Called for ARRAYLENGTH, whose array reference is the top stack value; the instruction
    // becomes the forwarding length call only when that type resolves.
    TypeDescriptor arrayType = arrayTypeOf(frame.getStack(frame.getStackSize() - 1), null);
    if (arrayType != null) {
      CodeBlock buff = new CodeBlock();
      ArrayForwarding.emitArrayLength(buff);
      method.instructions.set(instr, buff.instructions.getFirst());
    }
  }

  private void rewriteArrayLength(ArrayMethodNode method, Frame<TypeValue> frame, Instruction instr) {
    // Called for AASTORE, whose stack ends with array, index and value, so the array sits three
    // below the top.
    TypeDescriptor arrayType = arrayTypeOf(frame.getStack(frame.getStackSize() - 3), null);
    if (arrayType != null) {
      CodeBlock buff = new CodeBlock();
      ArrayForwarding.emitArrayStore(buff);
      method.instructions.set(instr, buff.instructions.getFirst());
    }
  }

  private void rewriteArrayIndex(ArrayMethodNode method, Frame<TypeValue> frame, Instruction instr) {
    // Called for AALOAD, whose stack ends with array and index, so the array is second from the
    // top.
    TypeValue value = frame.getStack(frame.getStackSize() - 2);
    if (!(value instanceof TrackedValue)) {
      return;
    }
    // Only this caller passes its instruction to arrayTypeOf; the other two pass null.
    TypeDescriptor arrayType = arrayTypeOf(value, instr);
    if (arrayType != null) {
      String internalName = arrayType.getDescriptor();
      internalName = internalName.charAt(1) == '[' ? internalName.substring(1) : internalName.substring(2, internalName.length() - 1);
      if (!KnownNames.OBJECT_INTERNAL.equals(internalName)) {
        // CHECKCAST
        method.instructions.insert(instr, new TypeInsn(192, internalName));
      }
      CodeBlock buff = new CodeBlock();
      ArrayForwarding.emitArrayLoad(buff);
      method.instructions.set(instr, buff.instructions.getFirst());

      // The element type is recorded for this load so valueAt can return it later; unresolved
      // loads are recorded with a null type.
      recordValue(instr, TypeDescriptor.getObjectType(internalName), (TrackedValue)value);
    } else {
      recordValue(instr, null, (TrackedValue)value);
    }
  }

  /**
   * A null result leaves the instruction as it is: the value is untracked, shared for this
   * adapter, unresolved, or not an array of non-restricted object elements.
   */
  private TypeDescriptor arrayTypeOf(TypeValue value, Instruction instruction) {
    if (!(value instanceof TrackedValue)) {
      return null;
    }
    TrackedValue analyzed = (TrackedValue)value;
    if (analyzed.isShared(this)) {
      return null;
    }
    TypeDescriptor arrayType = analyzed.resolveType(instruction, this);
    if (arrayType == null) {
      return null;
    }
    if (isUnsafeArrayType(arrayType)) {
      return null;
    }
    return arrayType;
  }

  /**
   * Sorts 9 and 10 are the array and object sorts, so an int[] is rejected at step 2.
   */
  private boolean isUnsafeArrayType(TypeDescriptor arrayType) {
    // 1. the type must be an array
    if (arrayType.getSort() != 9) {
      return true;
    }
    TypeDescriptor elementType = arrayType.getElementType();
    // 2. the element type must be an object type
    if (elementType.getSort() != 10) {
      return true;
    }
    // 3. the element class must not be restricted
    return ClassNames.isRestricted(classLoader, elementType.getInternalName());
  }
  
  /**
   * Returns the first frame node strictly after instruction, or null when the list ends first; the
   * starting node itself is never checked.
   */
  private static FrameInsn findLabelNode(Instruction instruction) {
    while (instruction.getNext() != null) {
      instruction = instruction.getNext();
      if (instruction instanceof FrameInsn) {
        return (FrameInsn)instruction;
      }
    }
    return null;
  }
  
  /**
   * Maps a slot number onto the frame's local list, where long and double markers take two slots.
   * For locals [LONG, java/lang/String], slot 2 gives the string and slot 1, inside the long,
   * gives null; primitive markers also give null.
   */
  private static TypeDescriptor constantAt(FrameInsn ldc, int index) {
    if (ldc == null) {
      return null;
    }
    Object cst = null;
    int idx = 0;
    for (Object constant : ldc.local) {
      if (index < idx) {
        // we are past on what we need anyway 
        return null;
      }
      if (index == idx) {
        cst = constant;
        break;
      }
      idx+=(constant == ClassTransformer.LONG || constant == ClassTransformer.DOUBLE) ? 2:1;
    }
    if (cst instanceof String) {
      return TypeDescriptor.getObjectType(cst.toString());
    }
    return null;
  }

  /**
   * Skips pseudo nodes with opcode -1 (labels, line numbers, frames) to reach the previous real
   * instruction, or null at the start of the list.
   */
  private static Instruction previousNode(Instruction instruction) {
    Instruction previous = instruction.getPrevious();
    if (previous == null) {
      return null;
    }
    if (previous.getOpcode() == -1) {
      return previousNode(previous);
    } else {
      return previous;
    }
  }

  public FrameSource getFrameSource() {
    return frameSource;
  }
  
  /**
   * Filled only by rewriteArrayIndex, with one entry per load instruction.
   */
  private Map<Instruction, ArrayAnalysisEntry> localValues = new IdentityWeakMap<Instruction, ArrayAnalysisEntry>();
  public ArrayAnalysisEntry valueAt(Instruction instruction) {
    return localValues.get(instruction);
  }

  void recordValue(Instruction instruction, TypeDescriptor descriptor, TrackedValue value) {
    localValues.put(instruction, new ArrayAnalysisEntry(descriptor, value));
  }
}
