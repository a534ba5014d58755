/*
 * Tracks, while a constructor is re-emitted, whether each value is the receiver before or after
 * its constructor call. The method is buffered into a CodeBlock whose instruction list is a
 * SuperCtorCodeFlusher. At visitEnd, SuperCtorFrameAnalyzer runs over the buffer, and the buffer
 * is then replayed to delegate. Before each replayed instruction, currentFrame and nextFrame are
 * set, so code reached during replay can call isUninitializedLoad and isSuperCtorCall.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.StopWatch;

public class SuperCtorCallAnalyzer extends CodeEmitter {
  /**
   * The two markers are told apart only by identity: NULL_VALUE is the receiver before its
   * constructor call, THIS_VALUE is the receiver after it or where merged paths disagree.
   */
  static final BasicValue NULL_VALUE = new BasicValue(null);
  
  static final BasicValue THIS_VALUE = new BasicValue(null);


  private final MethodVisitor delegate;
  private final CodeBlock sink;
  private final String owner;
  Frame<BasicValue>[] frames;
  Frame<BasicValue> currentFrame;
  Frame<BasicValue> nextFrame;
  
  private SuperCtorCallAnalyzer(MethodVisitor ce, CodeBlock cb, String owner) {
    super(Opcodes.ASM9, cb);
    this.delegate = ce;
    this.sink = cb;
    this.owner = owner;
    sink.instructions = new SuperCtorCodeFlusher(this);

  }

  public SuperCtorCallAnalyzer(MethodVisitor ce, String owner, String superName) {
    this(ce, new CodeBlock(0, "<init>", superName, null, null), owner);
  }

  public Frame<BasicValue> getCurrentFrame() {
    return currentFrame;
  }
  public Frame<BasicValue> getNextFrame() {
    return nextFrame;
  }

  /**
   * True for a PUTFIELD whose object, second from the top, holds either marker, or a GETFIELD
   * whose object on top is THIS_VALUE. False when there is no current frame.
   */
  public boolean isUninitializedLoad(int opcode) {
    Frame f = getCurrentFrame();
    if (f != null) {
      if (opcode == Opcodes.PUTFIELD) {
        BasicValue v = (BasicValue) f.getStack(f.getStackSize() - 2);
        return v == THIS_VALUE || v == NULL_VALUE;    
      } else if (opcode == Opcodes.GETFIELD) {
        return (BasicValue) f.getStack(f.getStackSize() - 1) == THIS_VALUE;
      }
    }
    return false;
  }
  /**
   * Example: desc (ILjava/lang/String;)V has two arguments, so the receiver checked for NULL_VALUE
   * sits at stack size minus 3.
   */
  public boolean isSuperCtorCall(int opcode, String name, String desc) {
    Frame f = getCurrentFrame();
    if (opcode == Opcodes.INVOKESPECIAL && "<init>".equals(name) && f != null) {
      int argCount = TypeDescriptor.getArgumentTypes(desc).length;
      BasicValue v = (BasicValue) f.getStack(f.getStackSize() - 1 - argCount);
      if (v == NULL_VALUE) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void visitEnd() {
    super.visitEnd();
    // The flusher reads frames only per instruction, so an empty body may replay with frames
    // unset.
    if (sink.instructions.size() == 0) {
      // no analysis is needed
      sink.accept(delegate);
    } else {
      Analyzer<BasicValue> fa = new SuperCtorFrameAnalyzer();
      StopWatch sw = PerfTimer.start("superctor#analyze");
      try {
        // Analysis errors are rethrown unchecked, and the timer stops either way.
        fa.analyze(owner, sink);
      } catch (AnalysisException e) {
        throw new IllegalStateException(e);
      } finally {
        sw.stop();
      }
      // Frames must be stored before accept, because the flusher indexes them for each replayed
      // instruction.
      frames = fa.getFrames();
      sink.accept(delegate);
    }
  }
}
