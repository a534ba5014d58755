package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * The define hook of the JDK's own loaders: ClassLoader.defineClass defines through the added
 * jrDefineClass (which runs ClassTransformHooks) instead of calling defineClass1 directly.
 */
public class ClassLoaderDefineHookTest {

  @Test
  public void classLoaderDefineClassCallsTheDefineHook() throws Exception {
    ClassPool cp = new ClassPool(true);
    CtClass ct = cp.get("java.lang.ClassLoader");
    new DefineClassProcessor2().process(cp, null, ct);

    assertNotNull(ct.getDeclaredMethod("jrDefineClass"));
    final List<String> calls = new ArrayList<String>();
    ct.getDeclaredMethod("defineClass", cp.get(new String[] {"java.lang.String", "byte[]", "int", "int",
        "java.security.ProtectionDomain"})).instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall call) {
        if (call.getMethodName().startsWith("defineClass1") || call.getMethodName().equals("jrDefineClass")) {
          calls.add(call.getMethodName());
        }
      }
    });
    assertEquals("[jrDefineClass]", calls.toString());
  }

  /**
   * A class that the agent defines itself (ClassDefiner.defineClassGuarded holds its name in
   * ThreadNameRegistry while it defines) passes the define hook's transform without being loaded
   * again: its loader is not asked for it, so no nested define stops at the re-entry guard
   * (RebelClassLoadingError).
   */
  @Test
  public void classTheAgentDefinesIsNotLoadedAgainByTheDefineHook() throws Exception {
    CtClass ct = new ClassPool(true).makeClass("sample.guarded.Defined" + System.nanoTime());
    final String name = ct.getName();
    byte[] bytes = ct.toBytecode();
    final List<String> asked = new ArrayList<String>();
    ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
      @Override
      protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        if (className.equals(name)) {
          asked.add(className);
        }
        return super.loadClass(className, resolve);
      }
    };

    ThreadNameRegistry.register(name.replace('.', '/'));
    try {
      ClassTransformHooks.transform(loader, name, bytes, 0, bytes.length);
    } finally {
      ThreadNameRegistry.unregister(name.replace('.', '/'));
    }
    assertEquals("[]", asked.toString());
  }
}
