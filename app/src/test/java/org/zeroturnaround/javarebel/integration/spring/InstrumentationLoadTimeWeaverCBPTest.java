package org.zeroturnaround.javarebel.integration.spring;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class InstrumentationLoadTimeWeaverCBPTest {

  private static final String WEAVER = "org.springframework.instrument.classloading.InstrumentationLoadTimeWeaver";

  @Test
  public void addTransformerNoLongerRegistersWithTheJvm() throws Exception {
    byte[] original;
    try (InputStream in = getClass().getClassLoader().getResourceAsStream(WEAVER.replace('.', '/') + ".class")) {
      original = in.readAllBytes();
    }

    byte[] patched = new InstrumentationLoadTimeWeaverCBP().process(getClass().getClassLoader(), WEAVER, original);
    assertTrue("the class was not patched", patched != original);

    ClassNode node = new ClassNode();
    new ClassReader(patched).accept(node, ClassReader.SKIP_DEBUG);
    for (MethodNode method : node.methods) {
      if (method.name.equals("addTransformer")) {
        for (AbstractInsnNode insn : method.instructions) {
          if (insn instanceof MethodInsnNode) {
            MethodInsnNode call = (MethodInsnNode) insn;
            assertFalse(call.owner.equals("java/lang/instrument/Instrumentation") && call.name.equals("addTransformer"));
          }
        }
      }
    }
  }
}
