package com.talnolio.xrebel.reqint.vertx;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;

public class RoutingContextImplCBPTest {

  private static byte[] routingContext(String name, boolean implementsRunnable) throws Exception {
    ClassPool pool = new ClassPool(true);
    CtClass clazz = pool.makeClass(name);
    if (implementsRunnable) {
      clazz.addInterface(pool.get("java.lang.Runnable"));
      clazz.addMethod(CtNewMethod.make("public void run() {}", clazz));
    }
    clazz.addMethod(CtNewMethod.make("public void fail(Throwable t) {}", clazz));
    return clazz.toBytecode();
  }

  private static boolean failFillsTheStackTrace(byte[] bytes) {
    ClassNode node = new ClassNode();
    new ClassReader(bytes).accept(node, ClassReader.SKIP_DEBUG);
    for (MethodNode method : node.methods) {
      if (method.name.equals("fail")) {
        for (AbstractInsnNode insn : method.instructions) {
          if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).name.equals("getStackTrace")) {
            return true;
          }
        }
      }
    }
    return false;
  }

  @Test
  public void failComputesTheStackTraceOfWhatItIsGiven() throws Exception {
    byte[] original = routingContext("io.vertx.ext.web.impl.RoutingContextImpl", false);
    byte[] patched = new RoutingContextImplCBP().process(getClass().getClassLoader(), "io.vertx.ext.web.impl.RoutingContextImpl", original);
    assertTrue(failFillsTheStackTrace(patched));
  }

  @Test
  public void aProcessorForImplementationsLeavesOtherClassesAlone() throws Exception {
    RoutingContextImplCBP processor = new RoutingContextImplCBP();
    processor.setImplementedType("java.lang.Runnable");
    byte[] other = routingContext("example.Other", false);
    assertSame(other, processor.process(getClass().getClassLoader(), "example.Other", other));
    byte[] implementation = routingContext("example.Implementation", true);
    assertTrue(failFillsTheStackTrace(processor.process(getClass().getClassLoader(), "example.Implementation", implementation)));
  }
}
