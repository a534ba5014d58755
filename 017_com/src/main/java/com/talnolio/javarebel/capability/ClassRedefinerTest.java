package com.talnolio.javarebel.capability;

import com.talnolio.javarebel.ClassAdapter;
import com.talnolio.javarebel.ClassReader;
import com.talnolio.javarebel.ClassRedefiner;
import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.MethodVisitor;
import com.talnolio.javarebel.Opcodes;
import com.talnolio.javarebel.RebelFileUtil;
import com.talnolio.javarebel.RebelLogger;

import java.io.InputStream;

/**
 * Probes the redefiner that ClassRedefiner.setInstance installs, on the probe class
 * ClassRedefinerTest$TestClass. canRedefine: the class can be redefined with its own bytes.
 * canRetransform: a redefinition may also change the class's set of methods (without it the
 * caching visitors keep the methods of the cached descriptor).
 */
public class ClassRedefinerTest {
  private static final RebelLogger logger = RebelLogger.getInstance("Core");

  private static volatile boolean canRedefine = false;
  private static volatile boolean canRetransform = false;

  public static synchronized void runTests() {
    canRedefine = false;
    canRetransform = false;
    if (!ClassRedefiner.isInstalled()) {
      return;
    }
    Class testClass = ClassRedefinerTest$TestClass.class;
    byte[] bytes;
    try {
      InputStream in = testClass.getResourceAsStream("/" + testClass.getName().replace('.', '/') + ".class");
      bytes = in == null ? null : RebelFileUtil.readBytesAndClose(in);
    } catch (Throwable t) {
      bytes = null;
    }
    if (bytes == null) {
      return;
    }
    try {
      ClassRedefiner.redefineWithChecks(testClass, bytes);
      canRedefine = true;
      ClassRedefiner.redefineWithChecks(testClass, addProbeMethod(bytes));
      canRetransform = true;
    } catch (Throwable t) {
      // a failure here only means the capability is not there
    }
    logger.info("Can redefine classes: {}, can change methods on redefine: {}",
        new Object[] { Boolean.valueOf(canRedefine), Boolean.valueOf(canRetransform) });
  }

  public static boolean canRedefine() {
    return canRedefine;
  }

  public static boolean canRetransform() {
    return canRetransform;
  }

  /**
   * The same class with one more private static no-op method.
   */
  private static byte[] addProbeMethod(byte[] bytes) {
    ClassWriter cw = new ClassWriter(0);
    new ClassReader(bytes).accept(new ClassAdapter(cw) {
      public void visitEnd() {
        MethodVisitor mv = super.visitMethod(0x000A, "__jr_redefine_probe", "()V", null, null);
        mv.visitCode();
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        super.visitEnd();
      }
    }, 0);
    return cw.toByteArray();
  }
}
