/*
 * Wraps the method visitors of the class being rewritten: constructors get
 * ConstructorAttachVisitor, static initialisers pass through unchanged, and every other method
 * gets ResourceLoadVisitor. Both wrappers emit static calls into one helper class, which is looked
 * up by name once and cached in bundleSupportClass.
 */
package com.talnolio.javarebel;

public class ClassTransformer extends ClassVisitorBase implements Instrumented {
   private final ClassMetadata metadata;
   static Class bundleSupportClass;

   public ClassTransformer(ClassVisitor input, ClassMetadata metadata) {
      super(input);
      this.metadata = metadata;
   }

   public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
      if (name.startsWith("<")) {
         if ("<init>".equals(name)) {
            visitor = new ConstructorAttachVisitor(visitor);
         }
      } else {
         visitor = new ResourceLoadVisitor(visitor, this.metadata);
      }

      return visitor;
   }

   /**
    * Turns a missing helper class into a NoClassDefFoundError that keeps the
    * ClassNotFoundException as its cause.
    */
   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
      }
   }
}
