package org.zeroturnaround.jrebel.weld1;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.zeroturnaround.jrebel.weld1.cbp.TypeInitializingAbstractBeanCBP;
import org.zeroturnaround.jrebel.weld2.Weld2PluginTest;

public class WeldPluginTest {

  private static final String ABSTRACT_CLASS_BEAN = "org.jboss.weld.bean.AbstractClassBean";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static byte[] classBytes(ClassLoader loader, String name) throws Exception {
    try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
      return in.readAllBytes();
    }
  }

  @Test
  public void aWeld1ContainerTurnsThePluginOnAndWeld2DoesNot() throws Exception {
    // Weld 1 has org.jboss.weld.Container but neither org.jboss.weld.Weld nor ConcurrentBeanDeployer.
    File container = new File(folder.getRoot(), "org/jboss/weld/Container.class");
    container.getParentFile().mkdirs();
    Files.write(container.toPath(), classBytes(getClass().getClassLoader(), "org.jboss.weld.Container"));
    ClassLoader weld1 = new URLClassLoader(new URL[] { folder.getRoot().toURI().toURL() }, null);
    assertTrue(new WeldPlugin().checkDependencies(weld1, Weld2PluginTest.resourcesOf(weld1)));

    // The served Weld 2.4 has ConcurrentBeanDeployer: it is left to the Weld 2 plugin.
    ClassLoader weld2 = getClass().getClassLoader();
    assertFalse(new WeldPlugin().checkDependencies(weld2, Weld2PluginTest.resourcesOf(weld2)));
  }

  @Test
  public void aClassBeanCanInitializeItsTypeAgain() throws Exception {
    ClassLoader loader = getClass().getClassLoader();
    byte[] original = classBytes(loader, ABSTRACT_CLASS_BEAN);
    byte[] patched = new TypeInitializingAbstractBeanCBP().process(loader, ABSTRACT_CLASS_BEAN, original);
    assertTrue("the class was not patched", patched != original);

    ClassNode node = new ClassNode();
    new ClassReader(patched).accept(node, ClassReader.SKIP_DEBUG);
    assertTrue(Weld2PluginTest.callsOf(node, "jrInitType").contains("initType"));
  }
}
