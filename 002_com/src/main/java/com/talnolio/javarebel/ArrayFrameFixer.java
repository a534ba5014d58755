package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.StopWatch;

/**
 * Buffers a method in an ArrayUsageScanner and replays it into the delegate at visitEnd. Before
 * the replay, AALOAD, AASTORE and ARRAYLENGTH may be replaced with ArrayForwarding calls where the
 * array's element class does not count as resolved.
 */
final class ArrayFrameFixer extends MethodVisitor {

  final String owner;
  final String methodName;
  private final MethodVisitor delegate;
  private final TypeHierarchyResolver typeResolver;
  private final TypeCache classFilter;
  private final ExtendedClassVisitor classFileInfo;

  private boolean frameVisited = false;
  private boolean jumpVisited = false;

  private boolean analyzing = false;

  public ArrayFrameFixer(MethodVisitor delegate, String owner, int access, String name, String desc, TypeHierarchyResolver typeResolver, TypeCache classFilter, ExtendedClassVisitor classFileInfo) {
    // The scanner, not the delegate, receives every visit. Nothing reaches the delegate until
    // visitEnd replays the buffered method.
    super(Opcodes.ASM9, new ArrayUsageScanner(access, name, desc, classFilter));
    // The owner is kept as an internal name with slashes, which is the form the Analyzer is given.
    this.owner = owner.replace('.', '/');
    this.methodName = name;
    this.typeResolver = typeResolver;
    this.classFilter = classFilter;
    this.classFileInfo = classFileInfo;
    this.delegate = delegate;
  }

  @Override
  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    super.visitFrame(type, nLocal, local, nStack, stack);
    // Together with jumpVisited, this decides whether a pre-Java 7 class has stack map frames
    // worth reading.
    frameVisited = true;
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    super.visitJumpInsn(opcode, label);
    jumpVisited = true;
  }

  @Override
  public void visitEnd() {
    super.visitEnd();

    ArrayUsageScanner scanner = (ArrayUsageScanner) this.mv;
    // A rewrite needs at least one array access instruction and some element class that is not
    // boot-final.
    boolean isRewriteNeeded = scanner.hasArrayInsns() && scanner.hasUnresolvedElement();
    // When no argument, return, field or cast gave an array type, the rewrite goes ahead only if
    // the method stores into arrays or creates arrays of arrays.
    isRewriteNeeded &= !scanner.hasNoArrays() || scanner.hasArrayStores() || scanner.hasArrayTypeInsn();
    // Likewise, when no array was seen, a single uniform Object array type needs no rewrite.
    isRewriteNeeded &= !scanner.hasNoArrays() || !scanner.hasUniformArrayType() || !isObjectArray(scanner.getCommonArrayType());

    if (isRewriteNeeded) {
      // In this shortcut every array access is assumed to use the common type, so no
      // per-instruction analysis runs.
      if (scanner.hasUniformArrayType() && !scanner.hasTypeInsns() &&
          (scanner.hasLocalVariables() || !scanner.hasNullConstant())) {
        // optimization: method has just one type of arrays
        rewriteSameType(scanner, scanner.getCommonArrayType());
      }
      else {
        analyzeInstructions(scanner);
      }
    }
    // Monitors are rewritten whether or not arrays were, and before the replay, so the change
    // reaches the delegate.
    if (scanner.hasMonitors()) {
      MonitorRewriter.optimize(classFileInfo, scanner, scanner.getMonitorEnters(), scanner.getMonitorExits());

    }
    // re-generate bytecode calling delegate
    scanner.accept(delegate);
  }

  /**
   * Returns one frame per instruction index, null where no frame is known.
   */
  private Frame<TrackedValue>[] analyzeArrays(ArrayUsageScanner scanner, ValueInterpreter<TrackedValue> interpreter) {
    // Frames are read directly only when the method has no ANEWARRAY or MULTIANEWARRAY; an index
    // error while reading falls back to the Analyzer.
    if (!scanner.hasTypeInsns()) {
      // try to save some time by reading the stack map frames instead of running the Analyzer
      try {
        if (ClassVersionCheck.isJava7OrLater(classFileInfo.getClassVersion())) { // Java 7
          return analyzeFromFrames(scanner, interpreter);
        }
        // Java 6 frames are optional, so they are trusted only if the method showed both a frame
        // and a jump.
        if (ClassVersionCheck.isJava6OrLater(classFileInfo.getClassVersion()) && frameVisited && jumpVisited) {
          return analyzeFromFrames(scanner, interpreter);
        }
      }
      catch (ArrayIndexOutOfBoundsException ex) {
        // just fall back to Analyzer
      }
    }
    return analyzeWithAnalyzer(scanner, interpreter);
  }

  @SuppressWarnings("unchecked")
  private Frame<TrackedValue>[] analyzeWithAnalyzer(ArrayUsageScanner scanner, ValueInterpreter<TrackedValue> interpreter) {
    StopWatch s = PerfTimer.start("array#analyzeWithAnalyzer");
    try {
      Analyzer analyzer = new Analyzer(interpreter);
      try {
        // Never reset, so after the first full analysis resolveArrayType may widen loads to
        // Object[] for the rest of this fixer's life.
        analyzing = true;
        analyzer.analyze(owner, scanner);
      }
      catch (AnalysisException e) {
        // something went wrong with analysis
        throw new IllegalStateException("Problem in method " + methodName, e);
      }
      // Indexed like scanner.instructions, with labels, line numbers and frames taking slots too.
      Frame[] frames = analyzer.getFrames();
      // Uses the same version rule as analyzeArrays, so declared frame types are applied only
      // where the class carries frames.
      if (ClassVersionCheck.isJava7OrLater(classFileInfo.getClassVersion())) { // Java 7
        propagateFrameTypes(scanner, frames);
      }
      else if (ClassVersionCheck.isJava6OrLater(classFileInfo.getClassVersion()) && frameVisited && jumpVisited) {
        propagateFrameTypes(scanner, frames);
      }
      return frames;
    }
    finally {
      s.stop();
    }
  }

  /**
   * Overlays the reference types declared in stack map frames onto the analyzer's values. Values
   * still holding candidate types then take the declared type.
   */
  private static void propagateFrameTypes(ArrayUsageScanner scanner, Frame[] frames) {
    int insnNo = 0;
    Instruction insn = scanner.instructions.getFirst();
    FrameInsn frameInsn = null;
    while (insn != null) {
      if (insn.getType() == Instruction.FRAME) { // frame
        frameInsn = (FrameInsn) insn;
      }
      else if (frameInsn != null && insn.getType() != Instruction.LINE && insn.getType() != Instruction.LABEL) {
        // first instruction after a frame that is neither a line number nor a label

        Frame frame = frames[insnNo];
        // Unreachable code has no analyzer frame and keeps its values untouched.
        if (frame != null) {
          // the analyzer produced a frame for this instruction
          int j = 0;
          // i walks frame entries and j walks local slots; they drift apart after each long or
          // double. Example: locals [LONG, "java/lang/String"] put the String in slot 2.
          for (int i=0 ; i < frameInsn.local.size() ; i++, j++) {
            Object type = frameInsn.local.get(i);
            TrackedValue local = (TrackedValue) frame.getLocal(j);
            applyFrameType(local, type);
            // long and double take two slots in locals, so increase index by one
            if (type == Opcodes.LONG || type == Opcodes.DOUBLE) {
              j++;
            }
          }
          for (int i=0 ; i < frameInsn.stack.size() ; i++) {
            Object type = frameInsn.stack.get(i);
            TrackedValue stackValue = (TrackedValue) frame.getStack(i);
            applyFrameType(stackValue, type);
          }
        }
        // Only the first real instruction after a frame receives its types.
        frameInsn = null;
      }
      insn = insn.getNext();
      // Counts every node, matching the analyzer's per-node frame array.
      insnNo++;
    }
  }

  private static void applyFrameType(TrackedValue value, Object type) {
    // Only internal names are applied; primitive, TOP, NULL and uninitialized markers are skipped.
    if (!(type instanceof String)) {
      return;
    }
    TypeDescriptor t = TypeDescriptor.getObjectType((String)type);
    value.addType(t);
    // Only values still holding a candidate set are narrowed; flagged is set the same way
    // getTypeOf sets it.
    if (value.getInner().isMultiType()) {
      value.getInner().setType(t);
      value.flagged = true;
    }
  }

  /**
   * Builds frames from the expanded frames without a data flow pass. frames[0] holds the
   * arguments; later entries exist only after instructions that carry frame data.
   */
  private Frame<TrackedValue>[] analyzeFromFrames(ArrayUsageScanner scanner, ValueInterpreter<TrackedValue> interpreter) {
    Instruction[] insns = scanner.instructions.toArray();
    // No delegate: a method node there would take over the scanner's label nodes and cut its list.
    ExpandedFrameReader reader = new ExpandedFrameReader(
      owner, scanner.access, scanner.name, scanner.desc, null);
    Frame[] frames = new Frame[scanner.instructions.size()];
    if (insns.length > 0) { // has at least one instruction
      Frame frame = new Frame(scanner.maxLocals, scanner.maxStack);
      int i = 0;
      for (TypeDescriptor type : TypeDescriptor.getArgumentTypes(scanner.desc)) {
        frame.setLocal(i++, interpreter.newValue(type));
        if (type != null && type.getSize() == 2) {
          frame.setLocal(i++, (InterpreterValue) null); // dummy pair for long and double
        }
      }
      frames[0] = frame;
    }
    StopWatch s = PerfTimer.start("array#analyzeFromFrames");
    try
    {
      for (int i = 0; i < insns.length - 1; i++) {
        // ExpandedFrameReader throws unless frames are F_NEW, so the class must have been read
        // with expanded frames.
        insns[i].accept(reader); // read expanded frames
        TypeDescriptor[] stack = reader.getStackTypes();
        TypeDescriptor[] locals = reader.getLocalTypes();
        // Both are null until the reader has seen a frame.
        if (stack != null && locals != null) {
          // create a new frame using this type information
          Frame frame = new Frame(scanner.maxLocals, scanner.maxStack);
          int j = 0;
          for (TypeDescriptor type : locals) {
            frame.setLocal(j++, interpreter.newValue(type));
            if (type != null && type.getSize() == 2) {
              frame.setLocal(j++, (InterpreterValue) null); // dummy pair for long and double
            }
          }
          for (TypeDescriptor type : stack) {
            frame.push(interpreter.newValue(type));
          }
          // i + 1 cannot be outside of array bounds,
          // because we're skipping the very last instruction in this loop
          frames[i + 1] = frame;
        }
      }
    }
    finally
    {
      s.stop();
    }
    return frames;
  }

  /**
   * Rewrites every object array access against the one common type, with no analysis.
   */
  private void rewriteSameType(ArrayUsageScanner scanner, TypeDescriptor type) {
    StopWatch s = PerfTimer.start("array#same");
    try {
      for (Instruction insn : scanner.instructions.toArray()) {
        switch (insn.getOpcode()) {
          case Opcodes.AALOAD: // loading from object array
          {
            String desc = type.getDescriptor();
            // Derives the CHECKCAST operand: "[[Ljava/lang/String;" gives "[Ljava/lang/String;",
            // and "[Ljava/lang/String;" gives "java/lang/String".
            String elementDesc = desc.charAt(1) == '['
            ? desc.substring(1)
            : desc.substring(2, desc.length() - 1);
            CodeBlock code = new CodeBlock();
            ArrayForwarding.emitArrayLoad(code);
            if (!ClassSetHolder.OBJECT_NAME.equals(elementDesc)) {
              code.instructions.add(new TypeInsn(Opcodes.CHECKCAST, elementDesc));
            }
            replaceInsn(scanner.instructions, insn, code.instructions);
            break;
          }
          case Opcodes.AASTORE: // store into object array
          {
            CodeBlock code = new CodeBlock();
            ArrayForwarding.emitArrayStore(code);
            replaceInsn(scanner.instructions, insn, code.instructions);
            break;
          }
          case Opcodes.ARRAYLENGTH:
          {
            // rewrite length operator
            CodeBlock code = new CodeBlock();
            ArrayForwarding.emitArrayLength(code);
            replaceInsn(scanner.instructions, insn, code.instructions);
            break;
          }
        }
      }
    }
    finally {
      s.stop();
    }
  }

  private void analyzeInstructions(final ArrayUsageScanner scanner) {
    StopWatch s = PerfTimer.start("array#analyze");
    try
    {
      TrackingInterpreter interpreter = new TrackingInterpreter(api, TypeDescriptor.getReturnType(scanner.desc));
      Instruction[] insns = scanner.instructions.toArray();
      // analyze instructions and find all parameters of array load/store instructions
      Frame[] frames = analyzeArrays(scanner, interpreter);
      // rewrite code
      for (int i = 0; i < insns.length; i++) {
        // Instructions with no frame are unreachable to the analysis and keep their original form.
        if (frames[i] != null) {
          switch (insns[i].getOpcode()) {
            // rewrite array load/store instructions
            case Opcodes.AALOAD: // loading from object array
            {
              rewriteArrayLoad(scanner, (Frame<TrackedValue>) frames[i], insns[i]);
              break;
            }
            case Opcodes.AASTORE: // store into object array
            {
              rewriteArrayStore(scanner, (Frame<TrackedValue>) frames[i], insns[i]);
              break;
            }
            case Opcodes.ARRAYLENGTH:
            {
              rewriteArrayLength(scanner, (Frame<TrackedValue>) frames[i], insns[i]);
              break;
            }
          }
        }
      }
    }
    finally {
      s.stop();
    }
  }

  private void rewriteArrayLength(ArrayUsageScanner scanner, Frame<TrackedValue> frame, Instruction insn) {
    // get info about the array accessed in this instruction
    TrackedValue array = frame.getStack(frame.getStackSize() - 1);
    if (needsTypeFix(array)) {
      // rewrite length operator
      CodeBlock code = new CodeBlock();
      ArrayForwarding.emitArrayLength(code);
      replaceInsn(scanner.instructions, insn, code.instructions);
    }
  }

  /**
   * AASTORE consumes arrayref, index and value, so the array is third from the top and the value
   * is on top.
   */
  private void rewriteArrayStore(ArrayUsageScanner scanner, Frame<TrackedValue> frame, Instruction insn) {
    // get info about the array accessed in this instruction
    TrackedValue array = frame.getStack(frame.getStackSize() - 3);
    TrackedValue value = frame.getStack(frame.getStackSize() - 1);
    if (needsRewrite(array, value)) {
      CodeBlock code = new CodeBlock();
      ArrayForwarding.emitArrayStore(code);
      replaceInsn(scanner.instructions, insn, code.instructions);
    }
  }

  /**
   * AALOAD consumes arrayref and index, so the array is second from the top.
   */
  private void rewriteArrayLoad(ArrayUsageScanner scanner, Frame<TrackedValue> frame, Instruction insn) {
    // get info about the array accessed in this instruction
    TrackedValue array = frame.getStack(frame.getStackSize() - 2);
    // May be null when no stored element is known for this load.
    TrackedValue value = array.getElementSource(insn);

    // resolve the array type to use for the loaded element
    TypeDescriptor elementType = resolveArrayType(array, value);

    if (elementType != null) {
      // wrap instruction with method call if it has non-primitive array type
      String desc = elementType.getDescriptor();
      // Uses the same derivation as rewriteSameType, for example "[Ljava/lang/String;" gives
      // "java/lang/String".
      String elementDesc = desc.charAt(1) == '['
        ? desc.substring(1)
        : desc.substring(2, desc.length() - 1);
      CodeBlock code = new CodeBlock();
      ArrayForwarding.emitArrayLoad(code);
      // add checkcast to the element type unless it is Object
      if (!ClassSetHolder.OBJECT_NAME.equals(elementDesc)) {
        code.instructions.add(new TypeInsn(Opcodes.CHECKCAST, elementDesc));
      }
      replaceInsn(scanner.instructions, insn, code.instructions);
    }
  }

  /**
   * Replaces the given instruction in the list with the given instructions.
   */
  private static void replaceInsn(InsnList insns, Instruction oldInsn, InsnList newInsn) {
    // Inserts before removing, because the old instruction is the anchor that marks the position.
    insns.insert(oldInsn, newInsn);
    insns.remove(oldInsn);
  }

  /**
   * Returns false for any non-array type.
   */
  private boolean isObjectArray(TypeDescriptor type) {
    if (type.getSort() != TypeDescriptor.ARRAY) return false;
    if (type.getSort() == TypeDescriptor.ARRAY) type = type.getElementType();
    return ClassSetHolder.OBJECT_NAME.equals(type.getInternalName());
  }

  /**
   * A length is forwarded only when the array's type is known and its element class is not final.
   */
  private boolean needsTypeFix(TrackedValue value) {
    if (isUnknown(value)) return false;
    return !isUnresolved(getTypeOf(value));
  }

  /**
   * For a new or null array, a store is left alone when nothing about the stored value can make
   * the element type matter.
   */
  private boolean needsRewrite(TrackedValue arrayValue, TrackedValue value) {
    if (arrayValue.allocated) {
      // stored value is also "new" or null
      if (value.allocated) return false;
      // array has the null type
      if (arrayValue.isSafe() && BasicInterpreter.NULL_TYPE.equals(arrayValue.getType())) return false;
      // array of Object
      if (arrayValue.isSafe() && isObjectArray(arrayValue.getType())) return false;
      // type of value is the same as the array element type
      if (arrayValue.isSafe() && value.isSafe() && arrayValue.getType().getElementType().equals(value.getType())) {
        return false;
      }
    }
    return !isUnresolved(getTypeOf(arrayValue));
  }

  private boolean isUnknown(TrackedValue value) {
    return value.allocated || (!value.getInner().isMultiType() &&
                                   (value.getType() == null || BasicInterpreter.NULL_TYPE.equals(value.getType())));
  }

  /**
   * Resolve type of array.
   * @param array analyzer representation of array.
   * @param stored analyzer representation of the element stored for the loading instruction, may be null
   * @return type of array that is suitable for checkcast
   */
  private TypeDescriptor resolveArrayType(TrackedValue array, TrackedValue stored) {
    if (isUnknown(array)) return null;
    TypeDescriptor arrayType = getTypeOf(array);
    if (isUnresolved(arrayType)) {
      return null;
    }
    // Only after a full analysis does a load whose stored element is only ever Object get cast to
    // Object[] rather than to the array type.
    if (analyzing && stored != null && stored.isOnlyObject()) {
      return TypeDescriptor.getType(Object[].class);
    }
    return arrayType;
  }

  private TypeDescriptor getTypeOf(TrackedValue array) {
    TypeDescriptor arrayType;
    if (array.getInner().isMultiType()) {
      // Resolving a candidate set is permanent: the common super type is written back and flagged,
      // so later queries agree. An empty common set throws IllegalStateException.
      arrayType = getTypeResolver().getCommonSuperType(array.getInner().getTypes());
      array.getInner().setType(arrayType);
      array.flagged = true;
    }
    else {
      arrayType = array.getType();
    }
    return arrayType;
  }

  private boolean isUnresolved(TypeDescriptor arrayType) {
    if (arrayType == null || BasicInterpreter.NULL_TYPE.equals(arrayType)) return true;
    // Callers may pass only array types, null, or the null type.
    if (arrayType.getSort() != TypeDescriptor.ARRAY) throw new IllegalArgumentException("expected array type");
    TypeDescriptor elementType = arrayType.getElementType();
    // only object element types are checked against the filter
    if (elementType.getSort() != TypeDescriptor.OBJECT) return true;
    // Arrays of final classes also report unresolved, so they are never forwarded.
    return classFilter.isFinalClass(elementType.getInternalName());
  }

  public TypeHierarchyResolver getTypeResolver() {
    return typeResolver;
  }

}
