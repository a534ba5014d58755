/*
 * Defines the steps a weaving strategy supplies: stubs, method bodies, plain methods, static
 * initializers and a generated class-init method. DefaultMethodWeaver and SuperMethodWeaver
 * implement them.
 */
package com.talnolio.javarebel;

public abstract class MethodWeaverBase {
   private final BaseProxyClassVisitor visitor;

   protected MethodWeaverBase(BaseProxyClassVisitor visitor) {
      this.visitor = visitor;
   }

   /**
    * Empty here; ConstructorWeaver calls it before adding its own methods.
    */
   void prepare() {
   }

   abstract void emitStub(int access, String name, String desc);

   abstract MethodVisitor visitMethodBody(int originalAccess, int access, String name, String desc, String signature, String[] exceptions);

   abstract MethodVisitor visitPlainMethod(int access, String name, String desc, String signature, String[] exceptions);

   abstract MethodVisitor visitClinitMethod(int access, String name, String desc, String signature, String[] exceptions);

   abstract void emitClinit();
}
