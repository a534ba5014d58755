/*
 * BasicMethodProxy variant chosen when unverifiable bytecode is available. delegateMethod guards
 * each delegate with SelectorGuardEmitter and InitDelegateEmitter, which forwards to the
 * accessor's __init__. reset adds a selector method and a static __jr_new__ factory to the class.
 */
package com.talnolio.javarebel;

public class SelectorProxyStrategy
extends BasicMethodProxy
{
  final AbstractClassInstrumenter instrumenter;
  
  protected SelectorProxyStrategy(AbstractClassInstrumenter transformer)
  {
    super(transformer);
    this.instrumenter = transformer;
  }
  
  void reset()
  {
    super.reset();
    // Each call emits both methods again into the current class visitor.
    emitSelector();
    emitNewMethod();
  }
  
  MethodVisitor delegateMethod(int access, String name, String desc, String sig, String[] exceptions)
  {
    Label next = new Label();
    MethodVisitor guarded = this.instrumenter.cv.visitMethod(access, name, desc, sig, exceptions);
    
    boolean redefineable = JvmCapabilities.isRedefinitionAllowed();
    return wrapWithGuard(guarded, redefineable, new SelectorGuardEmitter(this, next), new InitDelegateEmitter(this, access, name, desc, next));
  }
  
  void emitSelector()
  {
    String initSelector = RebelNames.makeInitSelector(this.instrumenter.internalName);
    // 4097 is ACC_PUBLIC with ACC_SYNTHETIC. The selector passes its int, this and its Object
    // array to the accessor's __jr_selector__.
    CodeEmitter mv = new CodeEmitter(4097, new MethodDescriptor(initSelector, "(I[Ljava/lang/Object;)V"), null, null, this.instrumenter.cv);
    
    mv.visitCode();
    this.instrumenter.emitLabelJump(mv, 50001);
    this.instrumenter.emitSelectorCall(mv, 0);
    this.instrumenter.emitLabelJump(mv, 65531);
    
    mv.loadArg(0);
    mv.loadThis();
    mv.loadArg(1);
    mv.visitMethodInsn(185, this.instrumenter.accessorName, "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", true);
    
    this.instrumenter.emitLabelJump(mv, 65533);
    mv.returnValue();
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }
  
  void emitNewMethod()
  {
    // 4105 is ACC_PUBLIC, ACC_STATIC and ACC_SYNTHETIC, and the return type is the instrumented
    // class itself.
    CodeEmitter mv = new CodeEmitter(4105, new MethodDescriptor("__jr_new__", "()" + TypeDescriptor.getObjectType(this.instrumenter.internalName)), null, null, this.instrumenter.cv);
    
    mv.visitCode();
    this.instrumenter.emitLabelJump(mv, 50001);
    mv.newInstance(TypeDescriptor.getObjectType(this.instrumenter.internalName));
    mv.returnValue();
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }
}
