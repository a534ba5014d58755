/*
 * Emits the tail of a woven constructor. At the label shared with InitSelectorHook, it passes this
 * and the constructor's arguments to the accessor's __init__ and then returns.
 */
package com.talnolio.javarebel;

class InitDispatchHook implements VisitorCallback {
   private final int access;
   private final String name;
   private final String desc;
   private final Label label;
   private final ConstructorWeaver weaver;

   InitDispatchHook(ConstructorWeaver weaver, int access, String name, String desc, Label label) {
      this.weaver = weaver;
      this.access = access;
      this.name = name;
      this.desc = desc;
      this.label = label;
   }

   public void accept(MethodVisitor methodVisitor) {
      // Placed before the label, so the jump from InitSelectorHook bypasses it.
      ConstructorWeaver.visitorOf(this.weaver).emitConditionalJump(methodVisitor, 65531);
      CodeEmitter emitter = new CodeEmitter(methodVisitor, this.access, this.name, this.desc);
      methodVisitor.visitLabel(this.label);
      emitter.loadThis();
      emitter.loadArgs();
      // the accessor's "__init__" takes the instance as an extra first parameter
      TypeDescriptor[] paramTypes = TypeDescriptor.getArgumentTypes(this.desc);
      // Example: desc (ILjava/lang/String;)V in class com/x/Foo yields
      // (Lcom/x/Foo;ILjava/lang/String;)V, because the copy starts at index 1 and slot 0 takes the
      // class type.
      TypeDescriptor[] accessorParamTypes = new TypeDescriptor[paramTypes.length + 1];
      System.arraycopy(paramTypes, 0, accessorParamTypes, 1, paramTypes.length);
      accessorParamTypes[0] = TypeDescriptor.getObjectType(ConstructorWeaver.visitorOf(this.weaver).className);
      String accessorDesc = TypeDescriptor.getMethodDescriptor(TypeDescriptor.getReturnType(this.desc), accessorParamTypes);
      emitter.visitMethodInsn(185, ConstructorWeaver.visitorOf(this.weaver).accessorName, "__init__", accessorDesc);
      emitter.visitInsn(Opcodes.RETURN);
   }
}
