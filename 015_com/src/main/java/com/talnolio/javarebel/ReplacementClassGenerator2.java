package com.talnolio.javarebel;

import com.talnolio.reload.ModuleRegistry;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Generates bytecode of empty replacement classes.
 */
public class ReplacementClassGenerator2 {

  /**
   * Defines the replacement class in the given loader and marks it as changed.
   * @param name
   * @param systemLoader
   * @return the defined class or null on failure
   */
  public static Class<?> defineReplacementClass(String name, ClassLoader systemLoader) {
    // Generated outside the try so the catch block can dump the same bytes after a failed define.
    byte[] bytes = generateReplacementBytes(name);

    try {
      Class<?> clazz = ClassLoaderUtil.defineClass(systemLoader, name, bytes);

      // the class is marked as changed only after it has been defined
      ModuleRegistry.markChanged(systemLoader, name.replace('.', '/'));

      return clazz;
    } catch (Throwable e) {
      Logger2 log = Logger2.getLogger("ReplacementClassGenerator");

      log.error("Failed generating replacement class for {} in {} with {}", name,
          MiscUtil.identityToString(systemLoader), e);
      log.dumpClassInternal(name, bytes);
      return null;
    }
  }

  /**
   * This method converts class name to bytecode.
   * 
   * @param name Name of class
   * @return Bytecode of replacement class.
   */
  public static byte[] generateReplacementBytes(String name) {

    String nameInternal = name.replace('.', '/');
    // The class is a public no-arg subclass of JREBEL_C_INTERNAL.
    ClassWriter cfw = new ClassWriter(1);
    // class file version 49, public synthetic
    cfw.visit(49, 4097, nameInternal, null, KnownNames.RELOADABLE_OBJECT_INTERNAL, null);

    if (ClassNames.isInnerClass(name)) {
      // Inner class entries are recorded as public (access 1) with the slash-separated outer name.
      cfw.visitInnerClass(nameInternal, ClassNames.getOuterClassName(name).replace('.', '/'), null, 1);
    }

    MethodVisitor cv = cfw.visitMethod(1, "<init>", "()V", null, null);

    cv.visitCode();
    ReflectionCallRewriter.visitJumpToLabel(cv, 50001);
    // aload 0, invokespecial super.<init>, return
    cv.visitVarInsn(25, 0);
    cv.visitMethodInsn(183, KnownNames.RELOADABLE_OBJECT_INTERNAL, "<init>", "()V", false);
    cv.visitInsn(177);
    cv.visitMaxs(1, 1);
    cv.visitEnd();

    cfw.visitEnd();

    return cfw.toByteArray();
  }

}
