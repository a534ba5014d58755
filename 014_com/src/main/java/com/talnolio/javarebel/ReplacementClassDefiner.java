/*
 * Builds and defines a placeholder class: a public synthetic subclass of the rebel base type whose
 * only method is a no-arg constructor calling the super constructor. defineReplacementClass hands
 * the generated bytes to ClassDefiner and logs when the result is null.
 */
package com.talnolio.javarebel;

public class ReplacementClassDefiner
{
  public static final Class<?> defineReplacementClass(String className, ClassLoader loader)
  {
    Class clazz = ClassDefiner.defineClass(loader, className, generateReplacementBytes(className));
    
    if (clazz == null) {
      CoreLogger.getInstance("ReplacementClassGenerator").info("failed generating replacement class for " + className + " in " + loader);
    }

    return clazz;
  }

  public static byte[] generateReplacementBytes(String className)
  {
    ClassWriter cw = new ClassWriter(3);
    // 49 is the Java 5 class file version, and 4097 is ACC_PUBLIC | ACC_SYNTHETIC.
    cw.visit(49, 4097, className.replace('.', '/'), null, ClassNameConstants.rebelTypeName, null);
    if (ClassHierarchyUtil.isAnonymousInner(className)) {
      // For an anonymous inner name such as a.B$1, the outer class recorded is a/B.
      String outerClass = StringUtils.substringBeforeLast(className, "$").replace('.', '/');
      String inner = className.replace('.', '/');
      cw.visitInnerClass(inner, outerClass, null, 1);
    }

    MethodVisitor mv = cw.visitMethod(1, "<init>", "()V", null, null);
    mv.visitCode();
    mv.visitVarInsn(25, 0);
    mv.visitMethodInsn(183, ClassNameConstants.rebelTypeName, "<init>", "()V", false);
    mv.visitInsn(177);
    mv.visitMaxs(1, 1);
    mv.visitEnd();

    cw.visitEnd();
    return cw.toByteArray();
  }
}
