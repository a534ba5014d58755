/*
 * Decides once, while the class initializes, whether the JVM lets a generated subclass of
 * MagicAccessorStub call a package-private method in another package. On Java 9 and later,
 * checkMagicAccessor first defines an internal accessor class. It then loads and instantiates the
 * generated class through its own class loader. That class's constructor calls
 * TestClass.privateMethod, so the result is true only if the counter moved. The Class fields are
 * lazily filled caches of class literals shared by these steps.
 */
package com.talnolio.javarebel.capability;

import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.MagicAccessorStub;
import com.talnolio.javarebel.MethodVisitor;
import com.talnolio.javarebel.ModuleAccess;
import com.talnolio.javarebel.Opcodes;
import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.UnsafeHelper;

import java.io.InputStream;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class MagicAccessorTest implements Opcodes {
  private static final RebelLogger logger = RebelLogger.getInstance("Core");
  /**
   * Computed before the later static fields and block; those fields have no initializers, so the
   * values cached during this call are not reset afterwards.
   */
  private static final boolean magicAccessorAvailable = checkMagicAccessor();

  public static boolean isMagicAccessorAvailable() {
    return magicAccessorAvailable;
  }

  private static byte[] generateTestClassBytes() {
    ClassWriter cw = new ClassWriter(1);

    // The generated class lives in com.talnolio.javarebel, while privateMethod is
    // package-private in the capability package.
    String className = "com.talnolio.javarebel.MagicAccessorTestClass".replace('.', '/');
    if (mnClass == null) mnClass = (new MagicAccessorStub[0]).getClass().getComponentType();
    String superClass = mnClass.getName().replace('.', '/');
    // Per the JVM specification, 47 is the class file version and 33 sets ACC_PUBLIC and
    // ACC_SUPER.
    cw.visit(47, 33, className, null, superClass, null);

    MethodVisitor mv = cw.visitMethod(1, "<init>", "()V", null, null);
    mv.visitCode();
    // Constructor body: ALOAD 0 and INVOKESPECIAL on Object's constructor, then INVOKESTATIC of
    // privateMethod and RETURN.
    mv.visitVarInsn(25, 0);
    mv.visitMethodInsn(183, "java/lang/Object", "<init>", "()V", false);

    if (testClass == null) MagicAccessorTest.testClass = new MagicAccessorTest$TestClass[0].getClass().getComponentType();

    String cref = testClass.getName().replace('.', '/');
    // The cross-package call under test; if the JVM rejects it, the counter stays at zero.
    mv.visitMethodInsn(184, cref, "privateMethod", "()V", false);

    mv.visitInsn(177);
    mv.visitMaxs(0, 0);
    mv.visitEnd();
    cw.visitEnd();

    return cw.toByteArray();
  }

  private static void defineRebelInternalMagicAccessor() {
    // Any exception while reading, defining or exporting is logged and swallowed, so the access
    // probe still runs.
    try {
      if (magicAccessorClass == null) magicAccessorClass = (new MagicAccessorTest[0]).getClass().getComponentType();
      InputStream is = magicAccessorClass.getResourceAsStream("/sun/reflect/RebelInternalMagicAccessor.class");
      byte[] bytes = IoUtil.getBytesAndClose(is);
      UnsafeHelper.defineClass("sun/reflect/RebelInternalMagicAccessor", bytes, 0, bytes.length, null, null);
      if (objectClass == null) objectClass = (new Object[0]).getClass().getComponentType();
      if (magicAccessorClass == null) magicAccessorClass = (new MagicAccessorTest[0]).getClass().getComponentType();
      ModuleAccess.exportPackageToClass(objectClass, "sun.reflect", magicAccessorClass);
    } catch (Exception ex) {
      RebelLogger.getInstance("JDK9").error("Error adding sun.reflect support", ex);
    }
  }

  private static boolean checkMagicAccessor() {
    if (EnvironmentUtil.hasJava9()) {
      defineRebelInternalMagicAccessor();
    }
    // Any Throwable from loading or instantiating is ignored and only the counter decides, so a
    // call that ran before a later failure still counts.
    try {
      testClassLoader = new MagicAccessorTestClassLoader(MiscUtil.getSystemClassLoader());
      Class generatedTestClass = Class.forName("com.talnolio.javarebel.MagicAccessorTestClass", true, testClassLoader);
      generatedTestClass.newInstance();
    } catch (Throwable e) {
      // a failure here just means the magic accessor cannot be used
    }
    return MagicAccessorTest$TestClass.getCount() > 0;
  }

  static Class mnClass;
  static Class magicAccessorClass;
  static Class objectClass;

  static {
    // Runs after the check in textual order, so it logs the computed result.
    logger.info("Can use magic accessor: {}", new Object[] { Boolean.valueOf(magicAccessorAvailable) });
  }
  static Class testClass;
  private static volatile ClassLoader testClassLoader;

  static byte[] getTestClassBytes() {
    return generateTestClassBytes();
  }
}
