/*
 * Makes a class's toString, hashCode and equals each delegate to a static method of the helper
 * class loaded by name as xQ, passing the receiver where the helper's descriptor expects a
 * java.lang.reflect.Constructor. Every other method is wrapped in a ConstructorMethodAdapter that
 * shares the ClassMetadata given at construction.
 */
package com.talnolio.javarebel;

public class ConstructorObjectRewriter extends ClassAdapter implements Opcodes {

  private final ClassMetadata memberLookup;
    
  public ConstructorObjectRewriter(ClassVisitor input, ClassMetadata provider) {
    super(input);
    this.memberLookup = provider;
  }
  
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // Every method is declared on the next visitor first, so its signature and exceptions stay in
    // the output even when its body is replaced.
    MethodVisitor mw = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("toString") && desc.equals("()Ljava/lang/String;")) {
      mw.visitCode();
      
      mw.visitVarInsn(ALOAD, 0);
      
      mw.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(constructorHelperClass = (constructorHelperClass != null ? constructorHelperClass : loadClass("com.talnolio.javarebel.xQ"))), "toString", "(Ljava/lang/reflect/Constructor;)Ljava/lang/String;");

      mw.visitInsn(ARETURN);
      mw.visitMaxs(0, 0);
      mw.visitEnd();
      // Returning null after visitEnd means no visitor receives the original body, so the emitted
      // delegation becomes the whole method.
      return null;
    } else if (name.equals("hashCode") && desc.equals("()I")) {
      mw.visitCode();
      
      mw.visitVarInsn(ALOAD, 0);
      
      mw.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(constructorHelperClass = (constructorHelperClass != null ? constructorHelperClass : loadClass("com.talnolio.javarebel.xQ"))), "hashCode", "(Ljava/lang/reflect/Constructor;)I");

      mw.visitInsn(IRETURN);
      mw.visitMaxs(0, 0);
      mw.visitEnd();
      return null;
    } else if (name.equals("equals") && desc.equals("(Ljava/lang/Object;)Z")) {
      mw.visitCode();
      
      mw.visitVarInsn(ALOAD, 0);
      // equals also loads its Object argument from slot 1, which matches the helper's two-argument
      // descriptor.
      mw.visitVarInsn(ALOAD, 1);
      
      mw.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(constructorHelperClass = (constructorHelperClass != null ? constructorHelperClass : loadClass("com.talnolio.javarebel.xQ"))), "equals", "(Ljava/lang/reflect/Constructor;Ljava/lang/Object;)Z");

      mw.visitInsn(IRETURN);
      mw.visitMaxs(0, 0);
      mw.visitEnd();
      return null;
    }
    return new ConstructorMethodAdapter(mw, name, desc, memberLookup);
  }
  
  /**
   * The helper Class is resolved on first use and kept in the static field. A
   * ClassNotFoundException becomes a NoClassDefFoundError with it as cause, and rethrow lets any
   * Throwable escape without a throws clause.
   */
  static Class constructorHelperClass;static Class loadClass(String s) {try{ try {return Class.forName(s);}catch (ClassNotFoundException e){ throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);}}catch(Throwable x){throw rethrow(x);}}private static<T extends Throwable> RuntimeException rethrow(Throwable e)throws T {throw(T)e;}}
