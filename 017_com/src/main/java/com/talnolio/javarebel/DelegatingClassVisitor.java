/*
 * Fans method-visitor events out to two receivers: an AnalyzerVisitor and the downstream
 * MethodVisitor reached through the superclass or the inherited mv. Void events call the analyzer
 * first and then the superclass method with the same arguments. Events that return an annotation
 * sink ask both receivers for one, using null when mv is null, and return a DualAnnotationSink
 * over the pair so nested values reach both. Two invocation events instead choose their route by
 * comparing the inherited api against 327680, and on one branch each the analyzer is not called
 * from here.
 */
package com.talnolio.javarebel;

public final class DelegatingClassVisitor
  extends MethodVisitor
{
  /**
   * The same analyzer instance receives every directly forwarded event for the visitor's lifetime.
   */
  public final AnalyzerVisitor analyzer;
  
  public DelegatingClassVisitor(AnalyzerVisitor analyzer)
  {
    // Passes null as the downstream visitor. The annotation-returning events below test mv for
    // null and then give DualAnnotationSink a null first sink.
    this(null, analyzer);
  }
  
  public DelegatingClassVisitor(MethodVisitor cv, AnalyzerVisitor analyzer)
  {
    // The value 327680 passed to the superclass is the same threshold that the two api-dependent
    // invocation events compare this.api against.
    super(327680, cv);
    this.analyzer = analyzer;
  }
  
  public void visitNamedInt(String name, int value)
  {
    this.analyzer.visitNamedInt(name, value);
    super.visitNamedInt(name, value);
  }
  
  public AnnotationSink visitNamedFlag(String name, boolean desc)
  {
    // The analyzer is asked first, then mv, and DualAnnotationSink receives them as downstream
    // sink followed by analyzer.
    AnalyzerVisitor a = this.analyzer.visitNamedFlag(name, desc);
    
    AnnotationSink av = this.mv == null ? null : this.mv.visitNamedFlag(name, desc);
    
    return new DualAnnotationSink(av, a);
  }
  
  public AnnotationSink visitTypedFlag(int typeRef, TypeRef typePath, String desc, boolean visible)
  {
    AnalyzerVisitor a = this.analyzer.visitTypedFlag(typeRef, typePath, desc, visible);
    
    AnnotationSink av = this.mv == null ? null : this.mv.visitTypedFlag(typeRef, typePath, desc, visible);
    
    return new DualAnnotationSink(av, a);
  }
  
  public void visitAttribute(AttributeSink nonstandard)
  {
    this.analyzer.visitAttribute(nonstandard);
    super.visitAttribute(nonstandard);
  }
  
  public AnnotationSink visitDefaultValue()
  {
    AnalyzerVisitor a = this.analyzer.visitDefaultValue();
    
    AnnotationSink av = this.mv == null ? null : this.mv.visitDefaultValue();
    
    return new DualAnnotationSink(av, a);
  }
  
  public AnnotationSink visitIndexedFlag(int parameter, String desc, boolean visible)
  {
    AnalyzerVisitor a = this.analyzer.visitIndexedFlag(parameter, desc, visible);
    
    AnnotationSink av = this.mv == null ? null : this.mv.visitIndexedFlag(parameter, desc, visible);
    
    return new DualAnnotationSink(av, a);
  }
  
  public void visitEnd()
  {
    // The analyzer's visitEnd runs before the superclass's visitEnd, so the analyzer has seen the
    // whole method before the downstream end call.
    this.analyzer.visitEnd();
    super.visitEnd();
  }
  
  public void visitFrameData(int type, int nLocal, Object[] local, int nStack, Object[] stack)
  {
    // Both receivers get the same local and stack array references, not copies.
    this.analyzer.visitFrameData(type, nLocal, local, nStack, stack);
    super.visitFrameData(type, nLocal, local, nStack, stack);
  }
  
  public void visitSizeOp(int opcode)
  {
    this.analyzer.visitSizeOp(opcode);
    super.visitSizeOp(opcode);
  }
  
  public void visitIntPair(int opcode, int operand)
  {
    this.analyzer.visitIntPair(opcode, operand);
    super.visitIntPair(opcode, operand);
  }
  
  public void visitIntPairAlt(int opcode, int operand)
  {
    this.analyzer.visitIntPairAlt(opcode, operand);
    super.visitIntPairAlt(opcode, operand);
  }
  
  public void visitIntName(int opcode, String varOrType)
  {
    this.analyzer.visitIntName(opcode, varOrType);
    super.visitIntName(opcode, varOrType);
  }
  
  public void visitIntNameTypes(int opcode, String owner, String name, String desc)
  {
    this.analyzer.visitIntNameTypes(opcode, owner, name, desc);
    super.visitIntNameTypes(opcode, owner, name, desc);
  }
  
  public void visitIntNameTypesAlt(int opcode, String owner, String name, String desc)
  {
    // At api 327680 or above the call goes only to the superclass implementation, and the analyzer
    // is not called here. Below that level, the analyzer and then a non-null mv receive it
    // directly.
    if (this.api >= 327680) {
      super.visitIntNameTypesAlt(opcode, owner, name, desc);
      return;
    }
    this.analyzer.visitIntNameTypesAlt(opcode, owner, name, desc);
    if (this.mv != null) {
      this.mv.visitIntNameTypesAlt(opcode, owner, name, desc);
    }
  }
  
  public void visitIntNameTypesFlag(int opcode, String owner, String name, String desc, boolean itf)
  {
    // This is the mirror of the previous method. Below api 327680 the superclass handles the call
    // alone. At or above it, the analyzer and then a non-null mv receive it, including the itf
    // flag.
    if (this.api < 327680) {
      super.visitIntNameTypesFlag(opcode, owner, name, desc, itf);
      return;
    }
    this.analyzer.visitIntNameTypesFlag(opcode, owner, name, desc, itf);
    if (this.mv != null) {
      this.mv.visitIntNameTypesFlag(opcode, owner, name, desc, itf);
    }
  }
  
  public void visitBootstrap(String name, String desc, Handle bootstrap, Object[] bootstrapArgs)
  {
    this.analyzer.visitBootstrap(name, desc, bootstrap, bootstrapArgs);
    // The bootstrap argument array is shared by both receivers as the same reference.
    super.visitBootstrap(name, desc, bootstrap, bootstrapArgs);
  }
  
  public void visitLabelOp(int opcode, Label label)
  {
    this.analyzer.visitLabelOp(opcode, label);
    super.visitLabelOp(opcode, label);
  }
  
  public void visitLabel(Label label)
  {
    this.analyzer.visitLabel(label);
    super.visitLabel(label);
  }
  
  public void visitConstant(Object cst)
  {
    this.analyzer.visitConstant(cst);
    super.visitConstant(cst);
  }
  
  public void visitMultiDimIntOp(int opcode, int dims)
  {
    this.analyzer.visitMultiDimIntOp(opcode, dims);
    super.visitMultiDimIntOp(opcode, dims);
  }
  
  public void visitSwitchTable(int min, int max, Label dfl, Label[] labels)
  {
    this.analyzer.visitSwitchTable(min, max, dfl, labels);
    super.visitSwitchTable(min, max, dfl, labels);
  }
  
  public void visitLookupSwitch(Label dfl, int[] keys, Label[] labels)
  {
    this.analyzer.visitLookupSwitch(dfl, keys, labels);
    super.visitLookupSwitch(dfl, keys, labels);
  }
  
  public void visitStringInt(String name, int value)
  {
    this.analyzer.visitStringInt(name, value);
    super.visitStringInt(name, value);
  }
  
  public AnnotationSink visitTypedFlagAlt(int typeRef, TypeRef typePath, String desc, boolean visible)
  {
    AnalyzerVisitor a = this.analyzer.visitTypedFlagAlt(typeRef, typePath, desc, visible);
    
    AnnotationSink av = this.mv == null ? null : this.mv.visitTypedFlagAlt(typeRef, typePath, desc, visible);
    
    return new DualAnnotationSink(av, a);
  }
  
  public void visitTryCatch(Label start, Label end, Label handler, String type)
  {
    this.analyzer.visitTryCatch(start, end, handler, type);
    // Both receivers see the same Label objects for the range and handler.
    super.visitTryCatch(start, end, handler, type);
  }
  
  public AnnotationSink visitTypedFlagC(int typeRef, TypeRef typePath, String desc, boolean visible)
  {
    AnalyzerVisitor a = this.analyzer.visitTypedFlagC(typeRef, typePath, desc, visible);
    
    AnnotationSink av = this.mv == null ? null : this.mv.visitTypedFlagC(typeRef, typePath, desc, visible);
    
    return new DualAnnotationSink(av, a);
  }
  
  public void visitLocalVar(String name, String desc, String signature, Label start, Label end, int index)
  {
    this.analyzer.visitLocalVar(name, desc, signature, start, end, index);
    super.visitLocalVar(name, desc, signature, start, end, index);
  }
  
  public AnnotationSink visitTypedFull(int typeRef, TypeRef typePath, Label[] start, Label[] end, int[] index, String desc, boolean visible)
  {
    AnalyzerVisitor a = this.analyzer.visitTypedFull(typeRef, typePath, start, end, index, desc, visible);
    
    // Follows the same dual-sink pattern as the other annotation events, with the start, end and
    // index arrays shared by both receivers.
    AnnotationSink av = this.mv == null ? null : this.mv.visitTypedFull(typeRef, typePath, start, end, index, desc, visible);
    
    return new DualAnnotationSink(av, a);
  }
  

  public void visitLabelAlt(int opcode, Label label)
  {
    this.analyzer.visitLabelAlt(opcode, label);
    super.visitLabelAlt(opcode, label);
  }
  
  public void visitMaxIntPair(int maxStack, int maxLocals)
  {
    this.analyzer.visitMaxIntPair(maxStack, maxLocals);
    super.visitMaxIntPair(maxStack, maxLocals);
  }
  
  public void visitFinish()
  {
    this.analyzer.visitFinish();
    super.visitFinish();
  }
}
