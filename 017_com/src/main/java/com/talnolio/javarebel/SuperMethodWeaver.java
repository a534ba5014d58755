/*
 * Weaves methods along the super-class path. Stubs get a delegating call, an optional
 * package-private override check and a fallback, and method bodies get AbstractMethodHook's
 * prologue. Plain methods get SuperCallHook's prologue, plus local-index shifting and call-site
 * rewriting when fields are initialized. Static initializers pass through unchanged, and
 * __rebel_clinit is an empty static method. The selector checks emit code only when
 * isReloadTriggered() returns true.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public class SuperMethodWeaver extends MethodWeaverBase {
   private final BaseProxyClassVisitor visitor;

   protected SuperMethodWeaver(BaseProxyClassVisitor visitor) {
      super(visitor);
      this.visitor = visitor;
   }

   void emitStub(int access, String name, String desc) {
      // The stub is declared with a null signature and null exceptions.
      MethodVisitor methodVisitor = BaseProxyClassVisitor.superStubVisitor(this.visitor).visitMethod(access, name, desc, (String)null, (String[])null);
      CodeEmitter emitter = new CodeEmitter(methodVisitor, access, name, desc);
      emitter.visitCode();
      // Order matters: the delegating call comes first, the override check may return early, and
      // the fallback handles the remaining path.
      this.visitor.emitDelegatingCall((MethodVisitor)emitter, access, name, desc);
      this.emitOverrideCheck(emitter, access, name, desc);
      this.visitor.emitFallback(emitter, access, name, desc);
      emitter.visitMaxs(0, 0);
      emitter.visitEnd();
   }

   MethodVisitor visitMethodBody(int originalAccess, int access, String name, String desc, String signature, String[] exceptions) {
      // No label and no second callback here, unlike the default weaver; AbstractMethodHook
      // receives both accesses.
      return new ConditionalClassVisitor(BaseProxyClassVisitor.superMethodBodyVisitor(this.visitor).visitMethod(access, name, desc, signature, exceptions), ol.shouldFastBoot(), new AbstractMethodHook(this, originalAccess, name, desc, access), (VisitorCallback)null);
   }

   MethodVisitor visitPlainMethod(int access, String name, String desc, String signature, String[] exceptions) {
      return this.visitMethodWithFlag(access, name, desc, signature, exceptions, false);
   }

   MethodVisitor visitMethodWithFlag(int access, String name, String desc, String signature, String[] exceptions, boolean initFields) {
      int argSlots = SignatureUtils.getParameterSlots(TypeDescriptor.getArgumentTypes(desc));
      // Unlike the default weaver, the conditional visitor gets true rather than shouldFastBoot().
      ConditionalClassVisitor conditional = new ConditionalClassVisitor(BaseProxyClassVisitor.superPlainMethodVisitor(this.visitor).visitMethod(access, name, desc, signature, exceptions), true, new SuperCallHook(this, access, name, desc, initFields, argSlots), (VisitorCallback)null);
      if(!initFields) {
         return conditional;
      }

      // the extra local after the arguments holds the instance whose fields get copied
      return new LocalIndexShifter(new CallSiteRewriter(conditional, this.visitor.className, argSlots + 1), argSlots + 1, 1);
   }

   MethodVisitor visitClinitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      return BaseProxyClassVisitor.superClinitMethodVisitor(this.visitor).visitMethod(access, name, desc, signature, exceptions);
   }

   void emitClinit() {
      // 9 is ACC_PUBLIC plus ACC_STATIC; the body is a single RETURN.
      CodeEmitter emitter = new CodeEmitter(9, new MethodDescriptor("__rebel_clinit", "()V"), null, null, BaseProxyClassVisitor.superRebelClinitVisitor(this.visitor));
      emitter.visitCode();
      emitter.visitInsn(Opcodes.RETURN);
      emitter.visitMaxs(0, 0);
      emitter.visitEnd();
   }

   /**
    * Looks the member up in loadedClass and passes its access to emitSelectorCheck; a null lookup
    * emits nothing.
    */
   private void emitOverrideCheck(MethodVisitor methodVisitor, int access, String name, String desc) {
      if(ol.isReloadTriggered()) {
         if(!Modifier.isStatic(access) && BytecodeHelper2.isPackagePrivate(access)) {
            MemberDescriptor member = MemberLookup.lookup(this.visitor.loadedClass, name, desc);
            if(member != null) {
               this.emitSelectorCheck(methodVisitor, member.getAccess(), access, name, desc);
            }
         }

      }
   }

   /**
    * Emits code only for a non-static package-private method whose looked-up member access is not
    * package-private. At run time, a matching package-top class reference routes the call through
    * emitVirtualSelectorCall and returns; otherwise IF_ACMPNE (166) skips to the label.
    */
   private void emitSelectorCheck(MethodVisitor methodVisitor, int memberAccess, int access, String name, String desc) {
      if(ol.isReloadTriggered()) {
         if(!Modifier.isStatic(access) && BytecodeHelper2.isPackagePrivate(access)) {
            if(!BytecodeHelper2.isPackagePrivate(memberAccess)) {
               CodeEmitter emitter = new CodeEmitter(methodVisitor, access, name, desc);
               Label label = new Label();
               emitter.loadThis();
               emitter.visitMethodInsn(182, this.visitor.className, "__jr_get_package_top__", "()Ljava/lang/Class;");
               BytecodeHelper2.emitJrClassCall((MethodVisitor)emitter, this.visitor.className);
               emitter.visitJumpInsn(166, label);
               emitter.loadThis();
               emitter.emitLoadArgsAndCall();
               BytecodeHelper2.emitVirtualSelectorCall(emitter, (String)null, this.visitor.className, name, desc);
               emitter.returnValue();
               emitter.visitLabel(label);
            }
         }
      }
   }

   static BaseProxyClassVisitor visitorOf(SuperMethodWeaver weaver) {
      return weaver.visitor;
   }

   /**
    * Static bridge that lets AbstractMethodHook reach the private emitSelectorCheck.
    */
   static void callSelectorCheck(SuperMethodWeaver weaver, MethodVisitor methodVisitor, int memberAccess, int access, String name, String desc) {
      weaver.emitSelectorCheck(methodVisitor, memberAccess, access, name, desc);
   }
}
