/*
 * Builds a minimal class that extends RuntimeNames.BASE_CLASS and has only a public no-argument
 * constructor calling the superclass constructor. It can also define that class in a given loader,
 * where a null result from the definer is logged and returned.
 */
package com.talnolio.javarebel;

public class ReplacementClassFactory {
  public static final Class defineReplacement(String className, ClassLoader loader) {
    byte[] content = generateReplacementBytes(className);
    Class result = ClassDefiner2.defineClass(loader, className, content);
    
    if (result == null) {
      RebelLogger.getInstance("ReplacementClassGenerator").info("failed generating replacement class for " + className + " in " + loader);
    }
    return result;
  }

  public static byte[] generateReplacementBytes(String className) {
    ClassAssembler cv = new ClassAssembler(3);
    
    // Class file version 49 with access 4097, which is ACC_PUBLIC | ACC_SYNTHETIC.
    cv.visit(49, 4097, className, null, RuntimeNames.BASE_CLASS, null);

    
    MethodVisitor mv = cv.visitMethod(1, "<init>", "()V", null, null);
    mv.visitCode();
    mv.visitVarInsn(25, 0);
    mv.visitMethodInsn(183, RuntimeNames.BASE_CLASS, "<init>", "()V");
    mv.visitInsn(177);
    mv.visitMaxs(1, 1);
    mv.visitEnd();
    
    cv.visitEnd();
    return cv.toByteArray();
  }
}
