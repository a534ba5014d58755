package org.zeroturnaround.jrebel.jersey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.jrebel.jersey.cbp.WebComponentCBP;

import com.sun.jersey.server.impl.application.JerseyUtil;
import com.sun.jersey.server.impl.application.WebApplicationImpl;

public class JerseyUtilTest {

  private static final String WEB_COMPONENT = "com.sun.jersey.spi.container.servlet.WebComponent";

  @Test
  public void theDestroyedApplicationsContextFollowsTheNewApplication() {
    WebApplicationImpl newApplication = new WebApplicationImpl();
    WebApplicationImpl oldApplication = new WebApplicationImpl();
    Object newStore = ReflectionUtil.getFieldValue(newApplication.getThreadLocalHttpContext(), "context");
    assertNotSame(newStore, ReflectionUtil.getFieldValue(oldApplication.getThreadLocalHttpContext(), "context"));

    JerseyUtil.transferContext(newApplication, oldApplication);

    assertSame(newStore, ReflectionUtil.getFieldValue(oldApplication.getThreadLocalHttpContext(), "context"));
    assertSame(newStore, ReflectionUtil.getFieldValue(newApplication.getThreadLocalHttpContext(), "context"));
  }

  @Test
  public void onReloadHandsTheContextOnAfterDestroyingTheOldApplication() throws Exception {
    ClassLoader loader = getClass().getClassLoader();
    byte[] original;
    try (InputStream in = loader.getResourceAsStream(WEB_COMPONENT.replace('.', '/') + ".class")) {
      original = in.readAllBytes();
    }
    byte[] patched = new WebComponentCBP().process(loader, WEB_COMPONENT, original);
    assertTrue("the class was not patched", patched != original);

    ClassNode node = new ClassNode();
    new ClassReader(patched).accept(node, ClassReader.SKIP_DEBUG);
    assertTrue(node.interfaces.contains("org/zeroturnaround/jrebel/jersey/JrWebComponent"));
    String calls = "";
    for (MethodNode method : node.methods) {
      if (method.name.equals("onReload")) {
        for (AbstractInsnNode insn : method.instructions) {
          if (insn instanceof MethodInsnNode) {
            calls += ((MethodInsnNode) insn).name + " ";
          }
        }
      }
    }
    assertEquals("destroy transferContext", calls.substring(calls.indexOf("destroy"), calls.indexOf("transferContext") + "transferContext".length()));
  }
}
