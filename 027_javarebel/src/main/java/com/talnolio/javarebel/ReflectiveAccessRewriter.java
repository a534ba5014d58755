/*
 * Rewrites reflective accessor methods, chosen by the method name and descriptor given at
 * construction. Field get and set variants gain a prologue that passes the receiver to
 * az.isVersionedField and, when that returns true, hands the call to az and returns early.
 * getModifiers and getDeclaringClass have their return values adjusted just before returning
 * unless t.isLoading reports true. Annotation accessors call t.startLoading on entry and
 * t.stopLoading on each normal or exceptional exit, and visitCode, visitInsn and visitMaxs each
 * emit part of that bracket.
 */
package com.talnolio.javarebel;

public final class ReflectiveAccessRewriter extends MethodAdapter implements RebelAdapter {
   private String methodName;
   private String descriptor;
   /**
    * Start of the protected range for annotation accessors, placed at the end of the prologue in
    * visitCode.
    */
   private Label handlerLabel;
   /**
    * Serves both as the end of the protected range and as the handler entry emitted in visitMaxs.
    */
   private Label endLabel;
   /**
    * Emitter over the same visitor, used where a type-dependent box, unbox or return opcode is
    * needed.
    */
   private MethodVisitor builder;
   private static Class fieldHelperClass;
   private static Class loadingStateClass;

   public ReflectiveAccessRewriter(MethodVisitor mv, int access, String method, String desc) {
      super(mv);
      this.handlerLabel = new Label();
      this.endLabel = new Label();
      this.builder = new CodeEmitter(mv, access, null, desc);
      this.methodName = method;
      this.descriptor = desc;
   }

   // Field get/set calls on versioned fields are sent to the runtime helper;
   // annotation accessors are wrapped in startLoading/stopLoading.
   public final void visitCode() {
      super.visitCode();
      // Both the one-argument get and the variant with an extra int argument get the same
      // prologue.
      if(this.methodName.equals("get") && (this.descriptor.equals("(Ljava/lang/Object;)Ljava/lang/Object;") || this.descriptor.equals("(Ljava/lang/Object;I)Ljava/lang/Object;"))) {
         Label notVersioned = new Label();
         this.injectVersionCheck();
         // IFEQ on a false check jumps past the prologue so the original body runs unchanged.
         this.mv.visitJumpInsn(153, notVersioned);
         this.mv.visitVarInsn(25, 1);
         this.mv.visitVarInsn(25, 0);
         // The first argument and the receiver (local 0, passed where a java.lang.reflect.Field is
         // expected) go to az.getField, whose result is returned with ARETURN.
         this.mv.visitMethodInsn(184, TypeDescriptor.getInternalName(fieldHelperClass == null?(fieldHelperClass = classForName("com.talnolio.javarebel.az")):fieldHelperClass), "getField", "(Ljava/lang/Object;Ljava/lang/reflect/Field;)Ljava/lang/Object;");
         this.mv.visitInsn(176);
         this.mv.visitLabel(notVersioned);
      } else if(!this.methodName.equals("getBoolean") && !this.methodName.equals("getByte") && !this.methodName.equals("getChar") && !this.methodName.equals("getShort") && !this.methodName.equals("getInt") && !this.methodName.equals("getLong") && !this.methodName.equals("getFloat") && !this.methodName.equals("getDouble")) {
         if(this.methodName.equals("set") && (this.descriptor.equals("(Ljava/lang/Object;Ljava/lang/Object;)V") || this.descriptor.equals("(Ljava/lang/Object;Ljava/lang/Object;I)V"))) {
            Label notVersioned = new Label();
            this.injectVersionCheck();
            this.mv.visitJumpInsn(153, notVersioned);
            // Arguments go to az.setField in the order first argument, second argument, receiver,
            // and RETURN ends the void method early.
            this.mv.visitVarInsn(25, 1);
            this.mv.visitVarInsn(25, 2);
            this.mv.visitVarInsn(25, 0);
            this.mv.visitMethodInsn(184, TypeDescriptor.getInternalName(fieldHelperClass == null?(fieldHelperClass = classForName("com.talnolio.javarebel.az")):fieldHelperClass), "setField", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/reflect/Field;)V");
            this.mv.visitInsn(177);
            this.mv.visitLabel(notVersioned);
         } else if(this.methodName.equals("setBoolean") || this.methodName.equals("setByte") || this.methodName.equals("setChar") || this.methodName.equals("setShort") || this.methodName.equals("setInt") || this.methodName.equals("setLong") || this.methodName.equals("setFloat") || this.methodName.equals("setDouble")) {
            Label notVersioned = new Label();
            this.injectVersionCheck();
            this.mv.visitJumpInsn(153, notVersioned);
            this.mv.visitVarInsn(25, 1);
            this.mv.visitVarInsn(25, 2);
            // The declared type of the second argument, taken from the descriptor, is boxed so the
            // helper receives an Object.
            this.builder.box(TypeDescriptor.getArgumentTypes(this.descriptor)[1]);
            this.mv.visitVarInsn(25, 0);
            this.mv.visitMethodInsn(184, TypeDescriptor.getInternalName(fieldHelperClass == null?(fieldHelperClass = classForName("com.talnolio.javarebel.az")):fieldHelperClass), "setField", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/reflect/Field;)V");
            this.mv.visitInsn(177);
            this.mv.visitLabel(notVersioned);
         } else if(isAnnotationAccessor(this.methodName)) {
            // startLoading runs before handlerLabel, so the call itself lies outside the range
            // that the catch-all handler covers.
            this.mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingStateClass == null?(loadingStateClass = classForName("com.talnolio.javarebel.t")):loadingStateClass), "startLoading", "()V");
            this.mv.visitLabel(this.handlerLabel);
         }

      } else {
         Label notVersioned = new Label();
         this.injectVersionCheck();
         this.mv.visitJumpInsn(153, notVersioned);
         this.mv.visitVarInsn(25, 1);
         this.mv.visitVarInsn(25, 0);
         this.mv.visitMethodInsn(184, TypeDescriptor.getInternalName(fieldHelperClass == null?(fieldHelperClass = classForName("com.talnolio.javarebel.az")):fieldHelperClass), "getField", "(Ljava/lang/Object;Ljava/lang/reflect/Field;)Ljava/lang/Object;");
         // The Object from az.getField is unboxed to the method's return type and returned with
         // the matching opcode. For getInt, with descriptor (Ljava/lang/Object;)I, this means
         // unboxing to int and IRETURN.
         this.builder.unbox(TypeDescriptor.getReturnType(this.descriptor));
         this.builder.returnValue();
         this.mv.visitLabel(notVersioned);
      }
   }

   public final void visitInsn(int opcode) {
      // At IRETURN the original modifiers int is already on the stack, and the injected code may
      // replace it.
      if(opcode == 172 && this.methodName.equals("getModifiers") && this.descriptor.equals("()I")) {
         Label keepModifiers = new Label();
         this.mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingStateClass == null?(loadingStateClass = classForName("com.talnolio.javarebel.t")):loadingStateClass), "isLoading", "()Z");
         this.mv.visitJumpInsn(154, keepModifiers);
         this.injectVersionCheck();
         // A versioned field also keeps its original value. Only when t.isLoading is false and the
         // field is not versioned does az.getFieldModifiers receive the original int and the
         // receiver and leave the replacement for the IRETURN emitted last.
         this.mv.visitJumpInsn(154, keepModifiers);
         this.mv.visitVarInsn(25, 0);
         this.mv.visitMethodInsn(184, TypeDescriptor.getInternalName(fieldHelperClass == null?(fieldHelperClass = classForName("com.talnolio.javarebel.az")):fieldHelperClass), "getFieldModifiers", "(ILjava/lang/reflect/Field;)I");
         this.mv.visitLabel(keepModifiers);
      } else if(opcode == 176 && this.methodName.equals("getDeclaringClass") && this.descriptor.equals("()Ljava/lang/Class;")) {
         // Outside of loading, a declaring class whose name contains "$$M$" is replaced
         // by the class named by the part before that marker.
         Label done = new Label();
         Label plainClass = new Label();
         this.mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingStateClass == null?(loadingStateClass = classForName("com.talnolio.javarebel.t")):loadingStateClass), "isLoading", "()Z");
         this.mv.visitJumpInsn(154, done);
         // Locals 1, 2 and 3 are overwritten with the Class, its name and the marker index. For
         // "com.x.Foo$$M$1" the index is 9, so "com.x.Foo" is loaded.
         this.mv.visitVarInsn(58, 1);
         this.mv.visitVarInsn(25, 1);
         this.mv.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;");
         this.mv.visitVarInsn(58, 2);
         this.mv.visitVarInsn(25, 2);
         this.mv.visitLdcInsn("$$M$");
         this.mv.visitMethodInsn(182, "java/lang/String", "indexOf", "(Ljava/lang/String;)I");
         this.mv.visitVarInsn(54, 3);
         this.mv.visitVarInsn(21, 3);
         this.mv.visitInsn(2);
         this.mv.visitJumpInsn(159, plainClass);
         this.mv.visitVarInsn(25, 2);
         this.mv.visitInsn(3);
         this.mv.visitVarInsn(21, 3);
         this.mv.visitMethodInsn(182, "java/lang/String", "substring", "(II)Ljava/lang/String;");
         this.mv.visitVarInsn(25, 1);
         this.mv.visitMethodInsn(182, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;");
         // SWAP puts the loader beneath the name so it becomes the receiver of loadClass.
         this.mv.visitInsn(95);
         this.mv.visitMethodInsn(182, "java/lang/ClassLoader", "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
         this.mv.visitJumpInsn(167, done);
         this.mv.visitLabel(plainClass);
         // Names without the marker return the original Class, reloaded from local 1.
         this.mv.visitVarInsn(25, 1);
         this.mv.visitLabel(done);
      } else if(opcode == 176 && isAnnotationAccessor(this.methodName)) {
         // stopLoading runs before every ARETURN, closing the bracket on each normal exit.
         this.mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingStateClass == null?(loadingStateClass = classForName("com.talnolio.javarebel.t")):loadingStateClass), "stopLoading", "()V");
      }

      // The original opcode is emitted after any injected code, so it returns whatever the
      // injected code left on the stack.
      super.visitInsn(opcode);
   }

   // Adds the handler that stops loading and rethrows for annotation accessors.
   public final void visitMaxs(int maxStack, int maxLocals) {
      if(isAnnotationAccessor(this.methodName)) {
         // The handler finds the thrown exception on the stack, calls stopLoading, then rethrows
         // it with ATHROW.
         this.mv.visitLabel(this.endLabel);
         this.mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loadingStateClass == null?(loadingStateClass = classForName("com.talnolio.javarebel.t")):loadingStateClass), "stopLoading", "()V");
         this.mv.visitInsn(191);
         // A null type makes the handler catch any Throwable thrown between handlerLabel and
         // endLabel.
         this.mv.visitTryCatchBlock(this.handlerLabel, this.endLabel, this.endLabel, (String)null);
      }

      super.visitMaxs(maxStack, maxLocals);
   }

   /**
    * Leaves a boolean on the stack; each caller follows it with IFEQ or IFNE.
    */
   private void injectVersionCheck() {
      this.mv.visitVarInsn(25, 0);
      this.mv.visitMethodInsn(184, TypeDescriptor.getInternalName(fieldHelperClass == null?(fieldHelperClass = classForName("com.talnolio.javarebel.az")):fieldHelperClass), "isVersionedField", "(Ljava/lang/reflect/Field;)Z");
   }

   private static boolean isAnnotationAccessor(String methodName) {
      // Selection goes by name only; the descriptor is not checked for these four accessors.
      return methodName.equals("getAnnotation") || methodName.equals("getDeclaredAnnotations") || methodName.equals("getDefaultValue") || methodName.equals("getParameterAnnotations");
   }

   private static Class classForName(String name) {
      // Converts a failed lookup into NoClassDefFoundError, so callers see an Error rather than a
      // checked exception.
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
