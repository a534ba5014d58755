/*
 * Weaves a class's methods so that calls can be routed to an accessor object. Stubs and existing
 * bodies get code that fetches the accessor and asks it, through a has-member method, whether it
 * provides the member. If it does, the code invokes the member through an interface call; if not,
 * it falls back. Static initializers are split the same way, with ClassInitHook and ClinitCallHook
 * sharing a label, and emitClinit adds a static __rebel_clinit that forwards to the accessor. The
 * hook classes reach the class visitor through visitorOf.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public class DefaultMethodWeaver extends MethodWeaverBase {
   private final BaseProxyClassVisitor visitor;

   protected DefaultMethodWeaver(BaseProxyClassVisitor visitor) {
      super(visitor);
      this.visitor = visitor;
   }

   /**
    * Builds a whole method: it pushes the accessor and then emits the shared body logic, with null
    * checking on only when shouldFastBoot() returns true.
    */
   void emitStub(int access, String name, String desc) {
      CodeEmitter emitter = new CodeEmitter(access, new MethodDescriptor(name, desc), null, null, BaseProxyClassVisitor.stubVisitor(this.visitor));
      emitter.visitCode();
      BaseProxyClassVisitor.delegateEmitAccessor(this.visitor, emitter);
      this.emitMethodBody(emitter, access, name, desc, null, null, ol.shouldFastBoot());
      emitter.visitMaxs(0, 0);
      emitter.visitEnd();
   }

   /**
    * StaticFlagHook gets the original access so it can test the abstract flag; MethodBodyHook gets
    * the current access. The two share a new label.
    */
   MethodVisitor visitMethodBody(int originalAccess, int access, String name, String desc, String signature, String[] exceptions) {
      Label label = new Label();
      return new ConditionalClassVisitor(BaseProxyClassVisitor.methodBodyVisitor(this.visitor).visitMethod(access, name, desc, signature, exceptions), ol.shouldFastBoot(), new StaticFlagHook(this, originalAccess, label), new MethodBodyHook(this, access, name, desc, label, signature, exceptions));
   }

   /**
    * Expects the accessor on top of the stack. An instance method is invoked on the accessor under
    * its own name, with the class type prepended to the descriptor. A static method keeps its
    * descriptor and uses the name from withRsSuffix.
    */
   void emitMethodBody(CodeEmitter emitter, int access, String name, String desc, String signature, String[] exceptions, boolean nullCheck) {
      this.emitDefaultMethodCheck(emitter, access, name, desc, nullCheck);
      String targetDesc = desc;
      String targetName = name;
      if((access & 8) == 0) {
         targetDesc = SignatureUtils.prependClassToDescriptor(this.visitor.className, desc);
      } else {
         targetName = MemberNames.withRsSuffix(name);
      }

      this.visitor.emitConditionalJump(emitter, 65532);
      Label label = new Label();
      // With nullCheck, DUP and IFNULL (198) send a null accessor to the label, where the POP
      // removes it before the fallback.
      if(nullCheck) {
         emitter.visitInsn(89);
         emitter.visitJumpInsn(198, label);
      }

      // delegate to the accessor only when it reports the member as present
      emitter.dup();
      // 185 is INVOKEINTERFACE on the copy made by dup(). IFEQ (153) then jumps to the fallback on
      // false, leaving the original accessor for the POP at the label.
      emitter.visitMethodInsn(185, this.visitor.accessorName, MemberNames.hasMemberName(targetName, targetDesc), "()Z");
      this.visitor.emitConditionalJump(emitter, 65531);
      emitter.visitJumpInsn(153, label);
      if((access & 8) == 0) {
         // Instance targets receive this as their first argument, matching the class type
         // prepended to the descriptor.
         emitter.loadThis();
      }

      emitter.loadArgs();
      emitter.visitMethodInsn(185, this.visitor.accessorName, targetName, targetDesc);
      // Returning here ends the delegated path, so the code after the label runs only on the two
      // jumps to it.
      emitter.returnValue();
      emitter.visitLabel(label);
      emitter.pop();
      this.visitor.emitFallback(emitter, access, name, desc);
   }

   /**
    * Emits code only for non-static package-private methods. The route through
    * emitVirtualSelectorCall is taken only when this.__jr_get_package_top__() is the same
    * reference that emitJrClassCall pushes (IF_ACMPNE, 166) and the accessor's
    * __jr_is_default_method_override__ returns 1 for this method's index (ICONST_1 with IF_ICMPNE,
    * 160). Every failed test reaches the label with only the accessor left on the stack.
    */
   private void emitDefaultMethodCheck(CodeEmitter emitter, int access, String name, String desc, boolean nullCheck) {
      if(!Modifier.isStatic(access) && BytecodeHelper2.isPackagePrivate(access)) {
         Label label = new Label();
         if(nullCheck) {
            emitter.visitInsn(89);
            emitter.visitJumpInsn(198, label);
         }

         emitter.loadThis();
         emitter.visitMethodInsn(182, this.visitor.className, "__jr_get_package_top__", "()Ljava/lang/Class;");
         BytecodeHelper2.emitJrClassCall((MethodVisitor)emitter, this.visitor.className);
         emitter.visitJumpInsn(166, label);
         emitter.dup();
         emitter.emitPush(MethodIndex.indexOf(name, desc));
         emitter.visitMethodInsn(185, this.visitor.accessorName, "__jr_is_default_method_override__", "(I)Z");
         emitter.visitInsn(4);
         emitter.visitJumpInsn(160, label);
         emitter.loadThis();
         emitter.emitLoadArgsAndCall();
         BytecodeHelper2.emitVirtualSelectorCall(emitter, null, this.visitor.className, name, desc);
         emitter.returnValue();
         emitter.visitLabel(label);
      }
   }

   /**
    * Adds no hooks; the class visitor's method visitor is returned directly.
    */
   MethodVisitor visitPlainMethod(int access, String name, String desc, String signature, String[] exceptions) {
      return BaseProxyClassVisitor.plainMethodVisitor(this.visitor).visitMethod(access, name, desc, signature, exceptions);
   }

   MethodVisitor visitClinitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      Label label = new Label();
      return new ConditionalClassVisitor(BaseProxyClassVisitor.clinitMethodVisitor(this.visitor).visitMethod(access, name, desc, signature, exceptions), ol.shouldFastBoot(), new ClassInitHook(this, label), new ClinitCallHook(this, access, name, desc, label));
   }

   /**
    * 9 is ACC_PUBLIC plus ACC_STATIC. When shouldFastBoot() returns true, a null accessor skips
    * the interface call, is popped and the method returns.
    */
   void emitClinit() {
      CodeEmitter emitter = new CodeEmitter(9, new MethodDescriptor("__rebel_clinit", "()V"), null, null, BaseProxyClassVisitor.rebelClinitVisitor(this.visitor));
      emitter.visitCode();
      Label label = new Label();
      BaseProxyClassVisitor.delegateEmitAccessor(this.visitor, emitter);
      if(ol.shouldFastBoot()) {
         emitter.dup();
         emitter.visitJumpInsn(198, label);
      }

      emitter.visitMethodInsn(185, this.visitor.accessorName, "__rebel_clinit", "()V");
      emitter.visitInsn(Opcodes.RETURN);
      emitter.visitLabel(label);
      emitter.pop();
      emitter.visitInsn(Opcodes.RETURN);
      emitter.visitMaxs(0, 0);
      emitter.visitEnd();
   }

   static BaseProxyClassVisitor visitorOf(DefaultMethodWeaver weaver) {
      return weaver.visitor;
   }
}
