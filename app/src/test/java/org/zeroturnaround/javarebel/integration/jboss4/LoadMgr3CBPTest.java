package org.zeroturnaround.javarebel.integration.jboss4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;

public class LoadMgr3CBPTest {

  private static final String MGR = "org.jboss.mx.loading.LoadMgr3";

  @Test
  public void aWarningOtherThanTheReschedulingNoticeIsStillLogged() throws Exception {
    ClassPool pool = new ClassPool(true);
    CtClass mgr = pool.makeClass(MGR);
    mgr.addField(CtField.make("public static java.util.List logged = new java.util.ArrayList();", mgr));
    // unique bytes, so a transformation cached on disk by an earlier run is not reused
    mgr.addField(CtField.make("static long run = " + System.nanoTime() + "L;", mgr));
    mgr.addMethod(CtNewMethod.make("static void warn(Object msg) { logged.add(msg); }", mgr));
    mgr.addMethod(CtNewMethod.make("static void setLoadError(Throwable t) { }", mgr));
    mgr.addMethod(CtNewMethod.make("public static void nextTask(Throwable t, String msg) { setLoadError(t); warn(msg); }", mgr));
    byte[] original = mgr.toBytecode();

    final byte[] patched = new LoadMgr3CBP().process(getClass().getClassLoader(), MGR, original);
    assertTrue("the class was not patched", patched != original);
    Class<?> patchedClass = new ClassLoader(getClass().getClassLoader()) {
      Class<?> define() {
        return defineClass(MGR, patched, 0, patched.length);
      }
    }.define();
    Method nextTask = patchedClass.getMethod("nextTask", Throwable.class, String.class);
    nextTask.invoke(null, new IllegalStateException(), "Failed to load class a.B");
    nextTask.invoke(null, new IllegalStateException(), "Not resheduling failed loading task, a.B");

    List<?> logged = (List<?>) patchedClass.getField("logged").get(null);
    assertEquals(Arrays.asList("Failed to load class a.B", "Not resheduling failed loading task, a.B"), logged);
  }
}
