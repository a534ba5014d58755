/*
 * Emits the head of a method woven by SuperMethodWeaver: a delegating call, a conditional jump
 * and, when initFields is set, field initialization from an extra local.
 */
package com.talnolio.javarebel;

class SuperCallHook implements VisitorCallback {
   private final int access;
   private final String name;
   private final String desc;
   private final boolean initFields;
   private final int argSlots;
   private final SuperMethodWeaver weaver;

   SuperCallHook(SuperMethodWeaver weaver, int access, String name, String desc, boolean initFields, int argSlots) {
      this.weaver = weaver;
      this.access = access;
      this.name = name;
      this.desc = desc;
      this.initFields = initFields;
      this.argSlots = argSlots;
   }

   public void accept(MethodVisitor methodVisitor) {
      SuperMethodWeaver.visitorOf(this.weaver).emitDelegatingCall(methodVisitor, this.access, this.name, this.desc);
      SuperMethodWeaver.visitorOf(this.weaver).emitConditionalJump(methodVisitor, 65532);
      if(this.initFields) {
         // argSlots + 1 is the first local after this and the arguments; e.g. two int parameters
         // use slots 1 and 2, so the local is 3.
         BytecodeHelper2.emitFieldsInitWithLocal(methodVisitor, SuperMethodWeaver.visitorOf(this.weaver).className, this.argSlots + 1);
      }

   }
}
