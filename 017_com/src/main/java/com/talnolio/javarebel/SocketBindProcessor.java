/*
 * Instruments the class's bind(SocketAddress, int) method with SocketBindEditor, which adds
 * diagnostic logging around each inner bind call.
 */
package com.talnolio.javarebel;

import java.net.SocketAddress;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Detects socket binding problems
 */
public class SocketBindProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass ct) throws Exception {
    // These imports must be registered before instrument runs, because the editor's replacement
    // source uses unqualified names from java.io and the two JRebel packages.
    pool.importPackage("java.io");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    CtMethod m = ct.getDeclaredMethod("bind", pool.get(new String[]{SocketAddress.class.getName(), int.class.getName()}));
    m.instrument(new SocketBindEditor(this));
  }
}
