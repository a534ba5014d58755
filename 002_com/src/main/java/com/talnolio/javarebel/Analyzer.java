package com.talnolio.javarebel;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Interpreter;

/**
 * Data flow analysis of a {@link CodeBlock}: computes the {@link Frame} before each instruction
 * with a {@link ValueInterpreter}. The fixpoint iteration (jumps, switches, exception handlers,
 * subroutines) is the class-file library's analyzer, run on a copy of the method; frame i belongs
 * to instruction i of the method's list.
 */
public class Analyzer<V extends InterpreterValue> {

  private final ValueInterpreter<V> interpreter;

  private Run<V> run;

  private Frame<V>[] frames;

  public Analyzer(ValueInterpreter<V> interpreter) {
    this.interpreter = interpreter;
  }

  /**
   * Analyzes the method; owner is the internal name of its class. Abstract and native methods
   * give no frames. Instructions that no path reaches get a null frame.
   */
  public Frame<V>[] analyze(String owner, CodeBlock method) throws AnalysisException {
    frames = null;
    MethodNode copy = new MethodNode(ClassFileBridge.API, method.access, method.name, method.desc,
        method.signature, null);
    copy(method, new ClassFileBridge.MethodOut(copy, new IdentityHashMap<org.objectweb.asm.Label, Label>()));
    Instruction[] ours = method.instructions.toArray();
    AbstractInsnNode[] library = copy.instructions.toArray();
    if (ours.length != library.length) {
      throw new AnalysisException(null, "the method " + method.name + method.desc + " could not be copied for analysis");
    }
    run = new Run<V>(interpreter, method);
    for (int i = 0; i < ours.length; i++) {
      run.ours.put(library[i], ours[i]);
      run.library.put(ours[i], library[i]);
    }
    run.analyzer = new LibraryAnalyzer(run, owner);
    try {
      run.analyzer.analyze(owner, copy);
    } catch (AnalyzerException e) {
      throw run.toOurs(e);
    }
    frames = toOurs(run.analyzer.getFrames());
    return frames;
  }

  /**
   * Visits the code of the method node by node. The list's and the method's own accept are not
   * used, since subclasses replay through them with side effects (frames handed out per
   * instruction, replay-once buffers). A map of the labels back keeps the method's labels untouched.
   */
  private static void copy(CodeBlock method, MethodVisitor mv) {
    mv.visitCode();
    for (TryCatchBlock block : method.tryCatchBlocks) {
      block.accept(mv);
    }
    for (Instruction insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
      insn.accept(mv);
    }
    mv.visitMaxs(method.maxStack, method.maxLocals);
    mv.visitEnd();
  }

  /** The frames of the last analysis (during an analysis: those computed so far). */
  public Frame<V>[] getFrames() {
    if (frames != null) {
      return frames;
    }
    return run == null ? null : toOurs(run.analyzer.getFrames());
  }

  @SuppressWarnings("unchecked")
  private Frame<V>[] toOurs(org.objectweb.asm.tree.analysis.Frame<V>[] libraryFrames) {
    Frame<V>[] result = new Frame[libraryFrames.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = (Frame<V>) libraryFrames[i];
    }
    return result;
  }

  /** Called once the first frame (parameters) is set, before the instructions are executed. */
  protected void onMethodStart(String owner, CodeBlock method) throws AnalysisException {
  }

  /** A new frame with numLocals locals and room for maxStack stack values. */
  protected Frame<V> newFrame(int numLocals, int maxStack) {
    return new Frame<V>(numLocals, maxStack);
  }

  /** A copy of a frame. */
  protected Frame<V> newFrame(Frame<? extends V> frame) {
    return new Frame<V>(frame);
  }

  /** Control can flow from instruction src to instruction dst. */
  protected void newControlFlowEdge(int src, int dst) {
  }

  /** An exception at instruction src can go to the handler at dst; false leaves the edge out. */
  protected boolean newControlFlowExceptionEdge(int src, int dst) {
    return true;
  }

  private final class LibraryAnalyzer extends org.objectweb.asm.tree.analysis.Analyzer<V> {
    private final Run<V> run;

    LibraryAnalyzer(Run<V> run, String owner) {
      super(run);
      this.run = run;
    }

    @Override
    protected void init(String owner, MethodNode method) throws AnalyzerException {
      try {
        onMethodStart(owner, run.method);
      } catch (AnalysisException e) {
        throw run.toLibrary(e);
      }
    }

    @Override
    protected org.objectweb.asm.tree.analysis.Frame<V> newFrame(int numLocals, int numStack) {
      return Analyzer.this.newFrame(numLocals, numStack);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected org.objectweb.asm.tree.analysis.Frame<V> newFrame(org.objectweb.asm.tree.analysis.Frame<? extends V> frame) {
      return Analyzer.this.newFrame((Frame<? extends V>) frame);
    }

    @Override
    protected void newControlFlowEdge(int insnIndex, int successorIndex) {
      Analyzer.this.newControlFlowEdge(insnIndex, successorIndex);
    }

    @Override
    protected boolean newControlFlowExceptionEdge(int insnIndex, int successorIndex) {
      return Analyzer.this.newControlFlowExceptionEdge(insnIndex, successorIndex);
    }
  }

  /**
   * One analysis: the library's interpreter interface over a {@link ValueInterpreter}, with the
   * instructions of the analyzed method and of its library copy mapped to each other.
   */
  static final class Run<V extends InterpreterValue> extends Interpreter<V> {
    final ValueInterpreter<V> interpreter;
    final CodeBlock method;
    final Map<AbstractInsnNode, Instruction> ours = new IdentityHashMap<AbstractInsnNode, Instruction>();
    final Map<Instruction, AbstractInsnNode> library = new IdentityHashMap<Instruction, AbstractInsnNode>();
    org.objectweb.asm.tree.analysis.Analyzer<V> analyzer;

    Run(ValueInterpreter<V> interpreter, CodeBlock method) {
      super(ClassFileBridge.API);
      this.interpreter = interpreter;
      this.method = method;
    }

    Instruction toOurs(AbstractInsnNode insn) {
      return insn == null ? null : ours.get(insn);
    }

    AbstractInsnNode toLibrary(Instruction insn) throws AnalysisException {
      AbstractInsnNode result = library.get(insn);
      if (result == null) {
        throw new AnalysisException(insn, "the instruction is not one of the analyzed method");
      }
      return result;
    }

    AnalysisException toOurs(AnalyzerException e) {
      Throwable cause = e.getCause();
      if (cause instanceof AnalysisException) {
        return (AnalysisException) cause;
      }
      return new AnalysisException(toOurs(e.node), e.getMessage(), e);
    }

    AnalyzerException toLibrary(AnalysisException e) {
      return new AnalyzerException(e.node == null ? null : library.get(e.node), e.getMessage(), e);
    }

    private static TypeDescriptor type(Type type) {
      if (type == null) {
        return null;
      }
      switch (type.getSort()) {
        case Type.VOID: return TypeDescriptor.VOID_TYPE;
        case Type.BOOLEAN: return TypeDescriptor.BOOLEAN_TYPE;
        case Type.CHAR: return TypeDescriptor.CHAR_TYPE;
        case Type.BYTE: return TypeDescriptor.BYTE_TYPE;
        case Type.SHORT: return TypeDescriptor.SHORT_TYPE;
        case Type.INT: return TypeDescriptor.INT_TYPE;
        case Type.FLOAT: return TypeDescriptor.FLOAT_TYPE;
        case Type.LONG: return TypeDescriptor.LONG_TYPE;
        case Type.DOUBLE: return TypeDescriptor.DOUBLE_TYPE;
        case Type.METHOD: return TypeDescriptor.getMethodType(type.getDescriptor());
        default: return TypeDescriptor.getType(type.getDescriptor());
      }
    }

    @Override
    public V newValue(Type type) {
      return interpreter.newValue(type(type));
    }

    @Override
    public V newOperation(AbstractInsnNode insn) throws AnalyzerException {
      try {
        return interpreter.newOperation(toOurs(insn));
      } catch (AnalysisException e) {
        throw toLibrary(e);
      }
    }

    @Override
    public V copyOperation(AbstractInsnNode insn, V value) throws AnalyzerException {
      try {
        return interpreter.copyOperation(toOurs(insn), value);
      } catch (AnalysisException e) {
        throw toLibrary(e);
      }
    }

    @Override
    public V unaryOperation(AbstractInsnNode insn, V value) throws AnalyzerException {
      try {
        return interpreter.unaryOperation(toOurs(insn), value);
      } catch (AnalysisException e) {
        throw toLibrary(e);
      }
    }

    @Override
    public V binaryOperation(AbstractInsnNode insn, V value1, V value2) throws AnalyzerException {
      try {
        return interpreter.binaryOperation(toOurs(insn), value1, value2);
      } catch (AnalysisException e) {
        throw toLibrary(e);
      }
    }

    @Override
    public V ternaryOperation(AbstractInsnNode insn, V value1, V value2, V value3) throws AnalyzerException {
      try {
        return interpreter.ternaryOperation(toOurs(insn), value1, value2, value3);
      } catch (AnalysisException e) {
        throw toLibrary(e);
      }
    }

    @Override
    public V naryOperation(AbstractInsnNode insn, List<? extends V> values) throws AnalyzerException {
      try {
        return interpreter.naryOperation(toOurs(insn), values);
      } catch (AnalysisException e) {
        throw toLibrary(e);
      }
    }

    @Override
    public void returnOperation(AbstractInsnNode insn, V value, V expected) throws AnalyzerException {
      try {
        interpreter.returnOperation(toOurs(insn), value, expected);
      } catch (AnalysisException e) {
        throw toLibrary(e);
      }
    }

    @Override
    public V merge(V value1, V value2) {
      return interpreter.merge(value1, value2);
    }
  }
}
