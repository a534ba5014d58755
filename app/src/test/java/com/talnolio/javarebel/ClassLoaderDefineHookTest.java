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
}
