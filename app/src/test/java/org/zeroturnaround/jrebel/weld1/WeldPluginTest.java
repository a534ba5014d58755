package org.zeroturnaround.jrebel.weld1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.jrebel.weld1.cbp.TypeInitializingAbstractBeanCBP;
import org.zeroturnaround.jrebel.weld1.cbp.WeldBootstrapCBP;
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

  @Test
  public void theBootstrapMarksItsArchivesProcessedOnceItsBeansAreDeployed() throws Exception {
    // Weld 1 as the build serves it (target/weld1) and WeldHelper, compiled against it, in one loader.
    List<URL> urls = new ArrayList<URL>();
    for (File jar : new File("target/weld1").listFiles()) {
      urls.add(jar.toURI().toURL());
    }
    urls.add(new File("target/classes").toURI().toURL());
    ClassLoader weld1 = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith("org.jboss.weld.") && !name.startsWith("javax.enterprise.")) {
          return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
          Class<?> loaded = findLoadedClass(name);
          return loaded != null ? loaded : findClass(name);
        }
      }

      public URL getResource(String name) {
        URL own = name.startsWith("org/jboss/weld/") ? findResource(name) : null;
        return own != null ? own : super.getResource(name);
      }
    };
    String bootstrap = "org.jboss.weld.bootstrap.WeldBootstrap";
    byte[] patched = new WeldBootstrapCBP().process(weld1, bootstrap, classBytes(weld1, bootstrap));
    ClassNode node = new ClassNode();
    new ClassReader(patched).accept(node, ClassReader.SKIP_DEBUG);
    assertTrue(Weld2PluginTest.callsOf(node, "deployBeans").contains("markBdasAsProcessed"));

    // an archive that the plugin's processors made a JrBeanDeploymentArchive is marked, another is not
    final List<String> calls = new ArrayList<String>();
    Class<?> archiveType = weld1.loadClass("org.jboss.weld.bootstrap.spi.BeanDeploymentArchive");
    Map<Object, Object> deployments = new IdentityHashMap<Object, Object>();
    deployments.put(Proxy.newProxyInstance(weld1, new Class<?>[] { archiveType, JrBeanDeploymentArchive.class },
        (proxy, method, args) -> {
          calls.add(method.getName());
          return null;
        }), null);
    deployments.put(Proxy.newProxyInstance(weld1, new Class<?>[] { archiveType },
        (proxy, method, args) -> {
          calls.add("other " + method.getName());
          return null;
        }), null);
    weld1.loadClass("org.jboss.weld.bootstrap.WeldHelper").getMethod("markBdasAsProcessed", Map.class).invoke(null, deployments);
    assertEquals(Collections.singletonList("__processed"), calls);
  }
}
