package org.zeroturnaround.javarebel.integration.virgo;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

public class KernelBundleClassLoaderCBPTest {

  private static final String LOADER = "org.eclipse.virgo.kernel.userregion.internal.equinox.KernelBundleClassLoader";

  @Test
  public void aNestedDefineOfTheSameNameLeavesTheOuterDefineActive() throws Exception {
    ClassPool pool = new ClassPool(true);
    CtClass loader = pool.makeClass(LOADER, pool.get("java.lang.ClassLoader"));
    loader.addField(CtField.make("java.util.List classFileTransformers = new java.util.ArrayList();", loader));
    loader.addField(CtField.make("java.security.ProtectionDomain domain;", loader));
    loader.addConstructor(CtNewConstructor.make("public KernelBundleClassLoader() { super(); }", loader));
    loader.addMethod(CtNewMethod.make("public Class defineClass(String n, byte[] b) {"
        + " try { return defineClass(n, b, 0, b.length); } catch (ClassFormatError e) { return null; } }", loader));
    loader.addMethod(CtNewMethod.make("boolean shouldInstrument(String n) { return false; }", loader));
    byte[] original = loader.toBytecode();

    final byte[] patched = new KernelBundleClassLoaderCBP().process(getClass().getClassLoader(), LOADER, original);
    assertTrue("the class was not patched", patched != original);
    Class<?> patchedClass = new ClassLoader(getClass().getClassLoader()) {
      Class<?> define() {
        return defineClass(LOADER, patched, 0, patched.length);
      }
    }.define();
    ClassLoader kernelLoader = (ClassLoader) patchedClass.getDeclaredConstructor().newInstance();
    Method define = patchedClass.getMethod("defineClass", String.class, byte[].class);

    // an outer define of a.B is in progress on this thread when a.B is defined again
    ClassLoaderBytecodeProcessorMonitor.enter(kernelLoader, "a.B");
    try {
      define.invoke(kernelLoader, "a.B", new byte[0]);
      assertTrue(ClassLoaderBytecodeProcessorMonitor.isActive(kernelLoader, "a.B"));
    } finally {
      ClassLoaderBytecodeProcessorMonitor.exit(kernelLoader, "a.B");
    }
  }
}
