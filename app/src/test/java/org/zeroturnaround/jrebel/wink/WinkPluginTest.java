package org.zeroturnaround.jrebel.wink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource;
import org.zeroturnaround.jrebel.wink.cbp.RestServletCBP;

public class WinkPluginTest {

  private static final String REST_SERVLET = "org.apache.wink.server.internal.servlet.RestServlet";

  /** Class resources as the agent hands them to checkDependencies, read from a class loader. */
  public static BaseClassResourceSource resourcesOf(final ClassLoader loader) {
    return new BaseClassResourceSource() {
      public Resource getLocalResource(String name) {
        final URL url = loader.getResource(name);
        return url == null ? null : new Resource() {
          public byte[] getBytes() {
            try (InputStream in = url.openStream()) {
              return in.readAllBytes();
            } catch (Exception e) {
              throw new IllegalStateException(e);
            }
          }

          public long lastModified() {
            return 0;
          }

          public URL toURL() {
            return url;
          }
        };
      }

      public Resource[] getLocalResources(String name) {
        Resource r = getLocalResource(name);
        return r == null ? new Resource[0] : new Resource[] {r};
      }
    };
  }

  @Test
  public void theServedWinkServerTurnsThePluginOn() {
    ClassLoader loader = getClass().getClassLoader();
    assertTrue(new WinkPlugin().checkDependencies(loader, resourcesOf(loader)));
    ClassLoader bare = new URLClassLoader(new URL[0], null);
    assertFalse(new WinkPlugin().checkDependencies(bare, resourcesOf(bare)));
  }

  @Test
  public void theRestServletChecksForAReloadBeforeEachRequest() throws Exception {
    ClassLoader loader = getClass().getClassLoader();
    byte[] original;
    try (InputStream in = loader.getResourceAsStream(REST_SERVLET.replace('.', '/') + ".class")) {
      original = in.readAllBytes();
    }
    byte[] patched = new RestServletCBP().process(loader, REST_SERVLET, original);
    assertTrue("the class was not patched", patched != original);

    ClassNode node = new ClassNode();
    new ClassReader(patched).accept(node, ClassReader.SKIP_DEBUG);
    assertTrue(node.interfaces.contains("org/apache/wink/server/internal/JrRestServlet"));
    Set<String> serviceCalls = new HashSet<String>();
    boolean checkAndReload = false;
    for (MethodNode method : node.methods) {
      checkAndReload |= (method.name + method.desc).equals("checkAndReload()V");
      if (method.name.equals("service")) {
        for (AbstractInsnNode insn : method.instructions) {
          if (insn instanceof MethodInsnNode) {
            serviceCalls.add(((MethodInsnNode) insn).name);
          }
        }
      }
    }
    assertTrue(checkAndReload);
    assertTrue(serviceCalls.contains("checkAndReload"));
  }
}
