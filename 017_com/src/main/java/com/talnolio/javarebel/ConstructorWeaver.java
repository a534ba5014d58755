/*
 * Extends the default weaving with constructor support. prepare() adds a synthetic selector method
 * and a static factory method to the class. Each method passed to visitPlainMethod is wrapped so
 * that InitSelectorHook emits the accessor test and InitDispatchHook forwards the call to the
 * accessor's __init__. Both hooks share one label per method, so the selector's jump lands on the
 * dispatch code.
 */
package com.talnolio.javarebel;

public class ConstructorWeaver extends DefaultMethodWeaver {
   private final BaseProxyClassVisitor visitor;

   protected ConstructorWeaver(BaseProxyClassVisitor visitor) {
      super(visitor);
      this.visitor = visitor;
   }

   /**
    * The parent's preparation runs first; then each extra method is written to its own visitor
    * taken from BaseProxyClassVisitor.
    */
   void prepare() {
      super.prepare();
      this.emitSelectorMethod();
      this.emitNewMethod();
   }

   MethodVisitor visitPlainMethod(int access, String name, String desc, String signature, String[] exceptions) {
      Label label = new Label();
      return new ConditionalClassVisitor(BaseProxyClassVisitor.constructorVisitor(this.visitor).visitMethod(access, name, desc, signature, exceptions), ol.shouldFastBoot(), new InitSelectorHook(this, label), new InitDispatchHook(this, access, name, desc, label));
   }

   void emitSelectorMethod() {
      // 4097 is ACC_PUBLIC plus ACC_SYNTHETIC; the selector takes an int and an Object array and
      // returns void.
      CodeEmitter emitter = new CodeEmitter(4097, new MethodDescriptor(MemberNames.initSelectorName(this.visitor.className), "(I[Ljava/lang/Object;)V"), null, null, BaseProxyClassVisitor.selectorVisitor(this.visitor));
      emitter.visitCode();
      this.visitor.emitConditionalJump(emitter, 50001);
      BaseProxyClassVisitor.delegateEmitDispatch(this.visitor, emitter);
      this.visitor.emitConditionalJump(emitter, 65531);
      // Pushes the int argument, this and the array in the order of __jr_selector__'s descriptor;
      // the Object it returns is left on the stack at RETURN.
      emitter.loadArg(0);
      emitter.loadThis();
      emitter.loadArg(1);
      emitter.visitMethodInsn(185, this.visitor.accessorName, "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
      this.visitor.emitConditionalJump(emitter, 65533);
      emitter.visitInsn(Opcodes.RETURN);
      emitter.visitMaxs(0, 0);
      emitter.visitEnd();
   }

   void emitNewMethod() {
      // 4105 is ACC_PUBLIC, ACC_STATIC and ACC_SYNTHETIC; __jr_new__ takes no arguments and
      // returns the woven class type, built by emitNew.
      CodeEmitter emitter = new CodeEmitter(4105, new MethodDescriptor("__jr_new__", "()" + TypeDescriptor.getObjectType(this.visitor.className)), null, null, BaseProxyClassVisitor.newMethodVisitor(this.visitor));
      emitter.visitCode();
      this.visitor.emitConditionalJump(emitter, 50001);
      emitter.emitNew(TypeDescriptor.getObjectType(this.visitor.className));
      emitter.returnValue();
      emitter.visitMaxs(0, 0);
      emitter.visitEnd();
   }

   static BaseProxyClassVisitor visitorOf(ConstructorWeaver weaver) {
      return weaver.visitor;
   }
}
