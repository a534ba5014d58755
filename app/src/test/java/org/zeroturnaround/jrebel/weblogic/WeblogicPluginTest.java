package org.zeroturnaround.jrebel.weblogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assume;
import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.VersionHelperCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EJBDeployerCBP;

public class WeblogicPluginTest {

  private static final String VERSION_HELPER = "weblogic.ejb.container.ejbc.VersionHelperImpl";

  @Test
  public void theWeblogicMarkerOnTheSystemLoaderTurnsThePluginOn() {
    // The plugin reads its settings when its class is initialized.
    try {
      ConfigurationFactory.getInstance();
    } catch (Throwable t) {
      Assume.assumeNoException("the SDK configuration implementation is not in the build yet", t);
    }
    WeblogicPlugin plugin = new WeblogicPlugin();
    assertTrue(plugin.checkDependencies(MiscUtil.getSystemClassLoader(), null));
    // Only the system loader counts, whatever another loader sees.
    assertFalse(plugin.checkDependencies(new URLClassLoader(new URL[0], MiscUtil.getSystemClassLoader()), null));
  }

  @Test
  public void theVersionHelperAsksForARecompileWhenGenerationIsNeeded() throws Exception {
    CtClass helper = new ClassPool(true).makeClass(VERSION_HELPER);
    helper.addMethod(CtNewMethod.make("public boolean needsRecompile(java.util.Properties p) { return false; }", helper));
    byte[] original = helper.toBytecode();

    byte[] patched = new VersionHelperCBP().process(getClass().getClassLoader(), VERSION_HELPER, original);
    assertTrue("the class was not patched", patched != original);

    ClassNode node = new ClassNode();
    new ClassReader(patched).accept(node, ClassReader.SKIP_DEBUG);
    boolean asks = false;
    for (MethodNode method : node.methods) {
      if (method.name.equals("needsRecompile")) {
        for (AbstractInsnNode insn : method.instructions) {
          asks |= insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals("org/zeroturnaround/jrebel/weblogic/WeblogicUtil")
              && ((MethodInsnNode) insn).name.equals("isGenerationNeeded");
        }
      }
    }
    assertTrue(asks);
  }

  @Test
  public void aDeployerWithTwoConstructorsBecomesAReloadListener() throws Exception {
    try {
      ConfigurationFactory.getInstance();
    } catch (Throwable t) {
      Assume.assumeNoException("the SDK configuration implementation is not in the build yet", t);
    }
    ClassPool pool = new ClassPool(true);
    CtClass info = pool.makeClass("weblogic.ejb.container.deployer.DeploymentInfoImpl");
    info.addMethod(CtNewMethod.make("public ClassLoader getModuleClassLoader() { return null; }", info));
    CtClass deployer = pool.makeClass("weblogic.ejb.container.deployer.EJBDeployer");
    deployer.addField(CtField.make("weblogic.ejb.container.deployer.DeploymentInfoImpl dinfo;", deployer));
    deployer.addConstructor(CtNewConstructor.make("public EJBDeployer() { }", deployer));
    deployer.addConstructor(CtNewConstructor.make("public EJBDeployer(String name) { }", deployer));
    deployer.addMethod(CtNewMethod.make("void compileJar(java.io.File f, java.util.List l, Object a, Object b) { }", deployer));
    deployer.addMethod(CtNewMethod.make("void compileIfNecessary(Object a, Object b) { }", deployer));
    deployer.addMethod(CtNewMethod.make("java.io.File getEJBCompilerCache() { return null; }", deployer));
    deployer.addMethod(CtNewMethod.make("Object createEJBC() { return null; }", deployer));
    deployer.addMethod(CtNewMethod.make("void runEJBC() { createEJBC(); }", deployer));

    new EJBDeployerCBP().process(pool, getClass().getClassLoader(), deployer);
    assertEquals(1, deployer.getDeclaredMethods("onClassEvent").length);
  }

  static class InjectionBroker {
    final Map<Object, String> metadata = new HashMap<Object, String>();
  }

  static class ComponentCreator {
    final Map<Object, String> byClass = new HashMap<Object, String>();
    final InjectionBroker broker = new InjectionBroker();
  }

  @Test
  public void aReloadedClassLosesItsCachedEntriesDownToTheBroker() {
    ComponentCreator creator = new ComponentCreator();
    creator.byClass.put(String.class, "by class");
    creator.byClass.put(Integer.class, "other class");
    creator.broker.metadata.put(String.class.getName(), "by name");

    WeblogicUtil.evictFromMaps(creator, String.class);

    assertEquals(1, creator.byClass.size());
    assertTrue(creator.byClass.containsKey(Integer.class));
    assertTrue(creator.broker.metadata.isEmpty());
  }
}
