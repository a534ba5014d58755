package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.zeroturnaround.jrebel.weld2.Weld2PluginTest;

public class IntegrationPluginTest {

  @Test
  public void theWeldEjbProxyHandlerHandsOnTheCurrentBusinessObject() throws Exception {
    String handler = "org.jboss.weld.bean.proxy.EnterpriseBeanProxyMethodHandler";
    byte[] patched = new InvokeProcessor().process(getClass().getClassLoader(), handler, bytesOf(handler));

    ClassNode node = new ClassNode();
    new ClassReader(patched).accept(node, ClassReader.SKIP_DEBUG);
    assertTrue(Weld2PluginTest.callsOf(node, "invoke").contains("getCurrentInstance"));
  }

  @Test
  public void aSwingComponentBecomesACacheCleaner() throws Exception {
    String component = "javax.swing.JComponent";
    byte[] patched = new CacheClearingClassProcessor().process(getClass().getClassLoader(), component, bytesOf(component));

    ClassNode node = new ClassNode();
    new ClassReader(patched).accept(node, ClassReader.SKIP_DEBUG);
    assertTrue(node.interfaces.contains("org/zeroturnaround/javarebel/CacheCleaner"));
    assertTrue(Weld2PluginTest.callsOf(node, "<init>").contains("addCacheCleaner"));
    assertTrue(Weld2PluginTest.callsOf(node, "jrClearCache").contains("handle"));
  }

  private byte[] bytesOf(String className) throws Exception {
    try (InputStream in = getClass().getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
      return in.readAllBytes();
    }
  }
}
