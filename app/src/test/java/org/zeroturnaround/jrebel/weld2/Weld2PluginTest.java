package org.zeroturnaround.jrebel.weld2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.jboss.weld.bootstrap.JbossJrDirScanner;
import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.support.BaseClassResourceSource;
import org.zeroturnaround.jrebel.core.weld.BdaClasspathManager;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeploymentCBP;

public class Weld2PluginTest {

  private static final String BEAN_DEPLOYMENT = "org.jboss.weld.bootstrap.BeanDeployment";

  @Test
  public void theServedWeld2TurnsThePluginOn() {
    ClassLoader loader = getClass().getClassLoader();
    assertTrue(new Weld2Plugin().checkDependencies(loader, resourcesOf(loader)));
    ClassLoader bare = new URLClassLoader(new URL[0], null);
    assertFalse(new Weld2Plugin().checkDependencies(bare, resourcesOf(bare)));
  }

  @Test
  public void aBeanDeploymentGetsTheRescanSteps() throws Exception {
    ClassLoader loader = getClass().getClassLoader();
    byte[] original;
    try (InputStream in = loader.getResourceAsStream(BEAN_DEPLOYMENT.replace('.', '/') + ".class")) {
      original = in.readAllBytes();
    }
    byte[] patched = new BeanDeploymentCBP().process(loader, BEAN_DEPLOYMENT, original);
    assertTrue("the class was not patched", patched != original);

    ClassNode node = new ClassNode();
    new ClassReader(patched).accept(node, ClassReader.SKIP_DEBUG);
    assertTrue(node.interfaces.contains("org/jboss/weld/bootstrap/JrBeanDeployment"));
    assertTrue(callsOf(node, "jrDeploySpecialized").contains("deploySpecialized"));
    assertTrue(callsOf(node, "jrUpdateBeansXml").contains("createEnablement"));
    assertTrue(callsOf(node, "jrFireBeanEvents").contains("fireProcessBean"));
  }

  @Test
  public void onlyOneRescanHoldsTheLock() {
    Weld2ReloadLock lock = new Weld2ReloadLock();
    assertTrue(lock.acquireReloadingLock());
    assertFalse(lock.acquireReloadingLock());
    assertTrue(lock.isReloading());
    lock.releaseReloadingLock();
    assertFalse(lock.isReloading());
    assertTrue(lock.acquireReloadingLock());
  }

  @Test
  public void aRootWithRebelXmlMappingsHasRebelSources() throws Exception {
    File classes = Files.createTempDirectory("classes").toFile();
    File app = Files.createTempDirectory("app").toFile();
    Files.write(new File(app, "rebel.xml").toPath(), ("<application><classpath><dir name=\"" + classes.getPath()
        + "\"/></classpath></application>").getBytes(StandardCharsets.UTF_8));

    JbossJrDirScanner scanner = new JbossJrDirScanner();
    scanner.scan(app.toURI().toURL(), app, new BdaClasspathManager(), true);
    assertTrue(scanner.hasRebelSources());
  }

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

  public static Set<String> callsOf(ClassNode node, String methodName) {
    Set<String> calls = new HashSet<String>();
    for (MethodNode method : node.methods) {
      if (method.name.equals(methodName)) {
        for (AbstractInsnNode insn : method.instructions) {
          if (insn instanceof MethodInsnNode) {
            calls.add(((MethodInsnNode) insn).name);
          }
        }
      }
    }
    return calls;
  }
}
